/*
 * Shows a paged guide of nine full-screen image views in a ViewPager, with a row of dots under it
 * that marks the current page. initViewPager builds the page list and adapter, and initPoint then
 * makes one dot per page. The page-change callback moves the white dot to the selected page. The
 * back arrow closes the screen.
 */
package com.calderio.colorful.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * 底部小点
     */
    private ImageView[] ivPointArray;
    private ImageView iv_point;
    private ViewPager vp;
    /**
     * 需要显示的视图列表
     */
    private List<View> viewList;
    /**
     * 装底部小点的容器
     */
    private ViewGroup vg;

    /**
     * 初始化底部小点
     */
    private void initPoint() {
        // 获取父容器,为每个页面创建一个小点
        vg = findViewById(R.id.guide_ll_point);
        // Sized from viewList, so initViewPager must run first; onCreate calls them in that order.
        ivPointArray = new ImageView[viewList.size()];
        int size = viewList.size();
        LinearLayout.LayoutParams params;
        // 遍历创建小点
        for (int i = 0; i < size; i++) {
            // iv_point only holds the most recently created dot; the array keeps all of them.
            iv_point = new ImageView(this);
            params = new LinearLayout.LayoutParams(20,
                    20);
            params.setMarginStart(10);
            params.setMarginEnd(10);
            iv_point.setLayoutParams(params);
            ivPointArray[i] = iv_point;
            // Page 0 is shown first, so its dot starts white and the rest start black.
            if (i == 0) {
                // 将第一个背景颜色设为白色
                ivPointArray[i].setBackgroundResource(R.drawable.guide_dot_white);
            } else {
                // 将其他的背景颜色设为灰色
                ivPointArray[i].setBackgroundResource(R.drawable.guide_dot_black);
            }
            // 给这个linerlayout添加子元素
            vg.addView(ivPointArray[i]);
        }
    }

    /**
     * 初始化导航栏
     */
    private void initViewPager() {
        // Nine plain ImageViews are created with FIT_CENTER scaling, which matches
        // GUIDE_IMAGE_COUNT.
        vp = findViewById(R.id.guide_vp);
        viewList = new ArrayList<View>();
        // 新建视图
        ImageView iv0 = new ImageView(this);
        iv0.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv0);
        ImageView iv1 = new ImageView(this);
        iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv1);
        ImageView iv2 = new ImageView(this);
        iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv2);
        ImageView iv3 = new ImageView(this);
        iv3.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv3);
        ImageView iv4 = new ImageView(this);
        iv4.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv4);
        ImageView iv5 = new ImageView(this);
        iv5.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv5);
        ImageView iv6 = new ImageView(this);
        iv6.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv6);
        ImageView iv7 = new ImageView(this);
        iv7.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv7);
        ImageView iv8 = new ImageView(this);
        iv8.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewList.add(iv8);

        // 设置值
        GuidePageAdapter pagerAdapter = new GuidePageAdapter(viewList, this);
        vp.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current page attached.
        vp.setOffscreenPageLimit(1);
        vp.setOnPageChangeListener(this);
    }

    private static final int GUIDE_IMAGE_COUNT = 9;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 设置为没有标题栏
         */
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        initViewPager();
        // Must follow initViewPager, because it reads viewList to know how many dots to create.
        initPoint();
        ivBack = findViewById(R.id.id_iv_back);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 页面切换后调用 position是新的页面的位置
     */
    @Override
    public void onPageSelected(int position) {
        // 遍历播放位置的页面的点,设置为白色
        for (int i = 0; i < GUIDE_IMAGE_COUNT; i++) {
            // The loop runs GUIDE_IMAGE_COUNT times, so ivPointArray must hold nine dots. The
            // selected dot ends white and every other dot black, for example position 2 leaves
            // only index 2 white.
            ivPointArray[position]
                    .setBackgroundResource(R.drawable.guide_dot_white);
            if (position != i) {
                ivPointArray[i].setBackgroundResource(R.drawable.guide_dot_black);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener.
        if (v.getId() == R.id.id_iv_back) {
            finish();
        }
    }
}
