/*
 * Feeds a ViewPager with help pages. Each page view from viewList must be an ImageView; it gets a
 * help bitmap decoded from drawables when instantiated and has that bitmap recycled when
 * destroyed. Which of the three nine-image sets is used depends on LanguageUtil's mode, which is
 * checked each time a page is built, so a page shows the language that was active when it was
 * created.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.calderio.colorful.R;
import com.calderio.colorful.utils.LanguageUtil;

import java.util.List;

public class GuidePageAdapter extends PagerAdapter {

    private final List<View> viewList;
    private final Context context;

    /**
     * The three sets are indexed by page position, so at most nine pages can get an image.
     */
    private static final int[] imageIdArrayEN = {
            R.drawable.ic_help_en1_s8,
            R.drawable.ic_help_en2_s8,
            R.drawable.ic_help_en3_s8,
            R.drawable.ic_help_en4_s8,
            R.drawable.ic_help_en5_s8,
            R.drawable.ic_help_en6_s8,
            R.drawable.ic_help_en7_s8,
            R.drawable.ic_help_en8_s8,
            R.drawable.ic_help_en9_s8
    };

    private static final int[] imageIdArrayCN = {
            R.drawable.ic_help_cn1_s8,
            R.drawable.ic_help_cn2_s8,
            R.drawable.ic_help_cn3_s8,
            R.drawable.ic_help_cn4_s8,
            R.drawable.ic_help_cn5_s8,
            R.drawable.ic_help_cn6_s8,
            R.drawable.ic_help_cn7_s8,
            R.drawable.ic_help_cn8_s8,
            R.drawable.ic_help_cn9_s8
    };
    private static final int[] imageIdArrayJP = {
            R.drawable.ic_help_jp1_s8,
            R.drawable.ic_help_jp2_s8,
            R.drawable.ic_help_jp3_s8,
            R.drawable.ic_help_jp4_s8,
            R.drawable.ic_help_jp5_s8,
            R.drawable.ic_help_jp6_s8,
            R.drawable.ic_help_jp7_s8,
            R.drawable.ic_help_jp8_s8,
            R.drawable.ic_help_jp9_s8
    };

    /**
     * 构造函数，将显示图片添加至页面集合。
     *
     * @param viewList 显示页面集合
     */
    public GuidePageAdapter(List<View> viewList, Context context) {
        this.viewList = viewList;
        this.context = context;
    }

    /**
     * English is used for any mode other than CN_MODE and JP_MODE.
     */
    private int getHelpImageId(int position) {
        int mode = LanguageUtil.getMode();
        int id = imageIdArrayEN[position];
        if (mode == LanguageUtil.CN_MODE) {
            id = imageIdArrayCN[position];
        } else if (mode == LanguageUtil.JP_MODE) {
            id = imageIdArrayJP[position];
        }
        return id;
    }

    private void releaseImageViewResourse(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        // Only bitmap drawables are released, and a bitmap that is already recycled is skipped.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // The drawable is cleared before recycling so the view no longer refers to the
                // recycled bitmap.
                imageView.setImageDrawable(null);
                bitmap.recycle();
            }
        }
        System.gc();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        if (v == null) return;
        // The page object must be an ImageView, as returned by instantiateItem.
        releaseImageViewResourse((ImageView) v);
        container.removeView(v);
    }

    @Override
    public int getCount() {
        if (viewList != null) {
            return viewList.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison is enough.
        return view == object;
    }

    /**
     * 进行数据初始化
     *
     * @param container 页显示集合容器
     * @param position  当前页面索引
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView v = (ImageView) viewList.get(position);
        int pages = getCount();
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A fresh bitmap is decoded on every instantiation. With position below the page count,
        // the modulo leaves it unchanged; e.g. position 4 of 9 pages uses image 4.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), getHelpImageId(position % pages));
        v.setImageBitmap(bitmap);
        v.setLayoutParams(mParams);
        container.addView(v, 0);
        return v;
    }
}
