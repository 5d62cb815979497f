/*
 * Shows the About screen: the app version, a background chosen by the saved skin, and a
 * privacy-policy link that opens a web page picked by the build channel. Tapping the main icon
 * spins it; a long press in the "smartledNew" channel sends three device commands through
 * BluetoothUtil to the selected connected addresses, spaced out on a main-looper Handler.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.colorful.BuildConfig;
import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private Animation rotateAnimation;
    private Handler handler;

    private void resetModeSpeed() {
        BluetoothUtil.getInstance().sendModeChangeSpeed(this, CommonControl.getInstance().getSelectConnectedAddressList(), 0, false);
    }

    private void sendExternalMicSwitch() {
        BluetoothUtil.getInstance().sendExternalMicOnOff(this, CommonControl.getInstance().getSelectConnectedAddressList(), true, false);
    }

    /**
     * Only the "smartledNew" channel reacts. Brightness 0 is sent at once, mode speed 0 after 300
     * ms and the external-mic switch after 600 ms, so the three commands reach the devices one
     * after another instead of back to back.
     */
    private boolean onAboutIconLongClick(View v) {
        if(TextUtils.equals(BuildConfig.CHANNEL, "smartledNew")) {
            BluetoothUtil.getInstance().sendBrightnessChange(this, CommonControl.getInstance().getSelectConnectedAddressList(), 0, false);
            //复位mode speed
            handler.postDelayed(this::resetModeSpeed, 300L);
            //发送外接mic开关
            handler.postDelayed(this::sendExternalMicSwitch, 600L);

        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void onPrivacyPolicyClick(View v) {
        jumpWeb();
    }

    @Override
    public void onClick(View v) {
       // Only the icon and the back arrow register this listener, so any other id is ignored.
       if (v.getId() == R.id.id_iv_about_main) {
            v.startAnimation(rotateAnimation);
       } else if(v.getId() == R.id.id_iv_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        handler = new Handler(Looper.getMainLooper());
        ImageView imageView = findViewById(R.id.id_iv_about_main);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this::onAboutIconLongClick);
        //返回按键设置
        ImageView back = findViewById(R.id.id_iv_back);
        back.setOnClickListener(this);
        TextView versionTextView = findViewById(R.id.tv_version);
        LinearLayout contentLayout = findViewById(R.id.id_ll_con);
        // Spins one full turn around the view's centre (0.5 of its own width and height) in 1000
        // ms, with a bounce at the end.
        rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new BounceInterpolator());
        //隐私政策点击事件
        TextView mTv_pp = findViewById(R.id.tv_privacy_policy);
        mTv_pp.setOnClickListener(this::onPrivacyPolicyClick);
        //设置背景图
        int skinResId = 0;
        // Skins 0 to 3 map to four backgrounds. Any other value leaves skinResId at 0, so the
        // layout keeps its own background.
        switch (CurrentModeBean.getSkin(this)) {
            case 0:
                skinResId = R.drawable.ic_bg;
                break;
            case 1:
                skinResId = R.drawable.ic_bright;
                break;
            case 2:
                skinResId = R.drawable.ic_girl;
                break;
            case 3:
                skinResId = R.drawable.ic_boys;
                break;
            default:
                break;
        }
        if (skinResId != 0) {
            contentLayout.setBackgroundResource(skinResId);
        }
        // The first format argument comes from the installed package info, not from BuildConfig;
        // the second is a constant string.
        versionTextView.setText(getString(R.string.string_about_version, versionName(), "20230221"));
    }

    @Override
    protected void onDestroy() {
        // Stops a spin that may still be running when the screen closes.
        rotateAnimation.cancel();
        super.onDestroy();
    }

    /**
     * Returns the empty string if the package lookup fails, so the version text still formats.
     */
    public String versionName() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return version;
    }

    private void jumpWeb() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The nested ternaries compare BuildConfig.CHANNEL with five known channel names and fall
        // back to a default page. With CHANNEL set to "astronautLamp" in this build, the fourth
        // branch is used.
        Uri content_url = Uri.parse(TextUtils.equals(BuildConfig.CHANNEL, "smartled") ?
                "http://www.vendor.example/download/customer-a/app-a/PrivacyPolicy" :
                TextUtils.equals(BuildConfig.CHANNEL, "nowyey") ?
                        "http://www.vendor.example/download/customer-b/app-b/PrivacyPolicy/" :
                        (TextUtils.equals(BuildConfig.CHANNEL, "duoCoStrip") ?
                                "http://www.vendor.example/download/customer-c/app-c/PrivacyPolicy" :
                                (TextUtils.equals(BuildConfig.CHANNEL, "astronautLamp") ?
                                        "http://www.vendor.example/download_custom/customer-d/app-d/PrivacyPolicy/" :
                                        (TextUtils.equals(BuildConfig.CHANNEL, "rgbPlay")?"http://www.vendor.example/download_app-e/PrivacyPolicy/":
                                                "http://www.vendor.example/download/app-f/PrivacyPolicy"))));
        intent.setData(content_url);
        startActivity(intent);
    }
}
