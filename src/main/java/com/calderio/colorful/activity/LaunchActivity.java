/*
 * Shows a full-screen launch screen, then opens MainActivity after a one-second delay. On first
 * run, judged by a flag read through CurrentModeBean, a non-cancelable privacy dialog comes first.
 * Agreeing stores the flag and starts the same delayed hand-off; exiting just finishes this
 * activity. A colored, clickable span in the dialog message opens a privacy-policy web page
 * through an ACTION_VIEW intent. The delayed hand-off is posted to a main-looper Handler whose
 * pending callbacks are cleared when the activity is destroyed.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.utils.LanguageUtil;

public class LaunchActivity extends AppCompatActivity {
    
    /**
     * Bound to the main looper so the delayed openMainActivity runs on the UI thread; its queue is
     * emptied in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to be requested before setContentView, since window features cannot be
        // added once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch);
        
        // A false flag means the user has not agreed yet, so the dialog blocks entry; once
        // onAgreeClick saves true, later launches go straight to the delay.
        if (!CurrentModeBean.getFirstEnter(this))
            showPrivacyPolicy();
        else
            enterMain();
    }
    
    @Override
    protected void onDestroy() {
        // Drops the pending openMainActivity so a launch screen closed during the one-second wait
        // does not still start MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the launch screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
    
    // 隐私政策对话框
    private void showPrivacyPolicy() {
        View ppView = View.inflate(this, R.layout.privacy_policy_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setView(ppView);
        // With cancel disabled, Back and outside touches do nothing; the dialog closes only
        // through the agree or exit handlers.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        //获取视图控件
        TextView cofTv = ppView.findViewById(R.id.tv_cof);
        TextView exitTv = ppView.findViewById(R.id.tv_exit);
        TextView conTv = ppView.findViewById(R.id.tv_con);
        
        //设置隐私政策点击事件
        int mode = LanguageUtil.getMode();
        String content = getString(R.string.string_dialog_privacy_policy_msg);
        int startPos;
        // The span covers characters startPos up to endPos exclusive, e.g. 27 to 43 in English, 16
        // characters; in other modes it runs to the end of the message. The localized string must
        // reach startPos, and 43 in English, or setSpan throws.
        if (mode == LanguageUtil.EN_MODE || mode == LanguageUtil.JP_MODE) {
            startPos = 27;
        } else {
            startPos = 14;
        }
    
        int endPos;
        if (mode == LanguageUtil.EN_MODE) {
            endPos = 43;
        } else {
            endPos = content.length();
        }
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                jumpWeb();
            }
        }, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorBlue)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        conTv.setText(style);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is colored but
        // does nothing.
        conTv.setMovementMethod(LinkMovementMethod.getInstance());
        
        //对话框的点击事件
        cofTv.setOnClickListener(view -> onAgreeClick(dialog, view));
    
        exitTv.setOnClickListener(view -> onExitClick(dialog, view));
    }
    
    // 隐私政策对话框～点击同意
    private void onAgreeClick(AlertDialog dialog, View view) {
        CurrentModeBean.saveFirstEnter(this, true);
        dialog.dismiss();
        enterMain();
    }
    
    // 隐私政策对话框～点击退出
    private void onExitClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        // Exit does not save the flag, so the dialog appears again on the next launch.
        finish();
    }
    
    //延迟1秒，进入主界面.
    private void enterMain() {
        handler.postDelayed(this::openMainActivity, 1000L);
    }
    
    //跳转网页
    private void jumpWeb() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        String url;
        // The first argument of every comparison is the same literal, and only the fourth pair is
        // equal, so the fourth URL is always the one chosen.
        if (TextUtils.equals("astronautLamp", "smartled"))
            url = "http://www.vendor.example/download/brand-a/PrivacyPolicy";
        else if (TextUtils.equals("astronautLamp", "nowyey"))
            url = "http://www.vendor.example/download/brand-b/PrivacyPolicy/";
        else if (TextUtils.equals("astronautLamp", "duoCoStrip"))
            url = "http://www.vendor.example/download/brand-c/PrivacyPolicy";
        else if (TextUtils.equals("astronautLamp", "astronautLamp"))
            url = "http://www.vendor.example/download_Custom/brand-d/PrivacyPolicy/";
        else if (TextUtils.equals("astronautLamp", "rgbPlay"))
            url = "http://www.vendor.example/download_brand-e/PrivacyPolicy/";
        else
            url = "http://www.vendor.example/download/brand-f/PrivacyPolicy";
        
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
}
