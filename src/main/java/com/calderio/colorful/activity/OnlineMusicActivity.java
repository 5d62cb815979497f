/*
 * Shows a web page, named by an intent extra, in a WebView with four floating buttons for back,
 * forward, home and close, and mirrors microphone loudness to connected lights. On each resume it
 * binds to AudioRecorderService if no service reference is held yet. Once connected, the service
 * calls onUpdateAmplitude, which scales the level to 0–100, pairs it with a random color and sends
 * both through BluetoothUtil to the addresses CommonControl reports as selected. onPause detaches
 * the listener, onResume reattaches it, and onDestroy unbinds and destroys the WebView.
 */
package com.calderio.colorful.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.colorful.R;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.floatingactionbutton.FloatingActionButton;

import java.util.Random;

public class OnlineMusicActivity extends BaseActivity implements View.OnClickListener, AudioRecorderService.MicStatusListener {
    
    private WebView webView;
    private String url;
    private boolean isServiceBind;
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or startRecorder(false);
     * isServiceBind separately records whether unbindService is owed.
     */
    private AudioRecorderService recorderService;
    private FloatingActionButton floatingActionButtonBack, floatingActionButtonNext, floatingActionButtonHome, floatingActionButtonClose;
    
    // 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
    private final WebViewClient webViewClient = new WebViewClient() {
        
        //页面开始加载
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }
        
        //页面加载完成
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }
        
        //复写WebViewClient的shouldOverrideUrlLoading方法，直接加载url
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 返回值为true的时候控制网页在WebView中去打开，
            // 如果为false调用系统浏览器或第三方浏览器去打开
            view.loadUrl(url);
            // Returning true after loading the URL here keeps every link navigation inside this
            // WebView instead of handing it to a browser.
            return true;
        }
    };
    
    
    // 用于处理JavaScript的对话框、网站图标、网站标题、网页加载进度等
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        
        // 复写WebChromeClient类中的alert函数
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
        
        // 复写WebChromeClient类中的confirm函数
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
        
        // 复写WebChromeClient类中的prompt函数
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        
        /**
         * 根据WebView的加载情况获取返回Title值
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recorderService = ((AudioRecorderService.RecorderServiceBinder) service).getService();
            // Binding completes asynchronously, so on the first resume the null check in onResume
            // misses, and this is where the listener is first attached.
            recorderService.setMicStatusListener(OnlineMusicActivity.this);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorderService = null;
        }
    };
    
    private void startRecorder(boolean isStart) {
        if (isStart) {
            // Binds only when no service is held, so resumes after a connection reuse the existing
            // binding.
            if (recorderService == null) {
                Intent recorderIntent = new Intent("wl.action.service.RecorderService");
                // setPackage limits the action-only intent to this app, since bindService rejects
                // implicit service intents.
                recorderIntent.setPackage(getPackageName());
                isServiceBind = bindService(recorderIntent, serviceConnection, Service.BIND_AUTO_CREATE);
            }
        } else {
            // Unbinding only after bindService reported success avoids the
            // IllegalArgumentException thrown for a connection that is not registered.
            if (isServiceBind) {
                unbindService(serviceConnection);
                isServiceBind = false;
            }
            recorderService = null;
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_fab_navigation_back: {
                if (webView.canGoBack())
                    webView.goBack();
                break;
            }
            case R.id.id_fab_navigation_next: {
                if (webView.canGoForward())
                    webView.goForward();
                break;
            }
            case R.id.id_fab_navigation_home: {
                // Home reloads the URL from the launching intent, not the current page.
                webView.loadUrl(url);
                break;
            }
            case R.id.id_fab_navigation_close:
                // finish() then falls into default, which only breaks.
                finish();
            default: {
                break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_web_view);
        
        floatingActionButtonBack = findViewById(R.id.id_fab_navigation_back);
        floatingActionButtonNext = findViewById(R.id.id_fab_navigation_next);
        floatingActionButtonHome = findViewById(R.id.id_fab_navigation_home);
        floatingActionButtonClose = findViewById(R.id.id_fab_navigation_close);
        
        floatingActionButtonBack.setOnClickListener(this);
        floatingActionButtonNext.setOnClickListener(this);
        floatingActionButtonHome.setOnClickListener(this);
        floatingActionButtonClose.setOnClickListener(this);
        
        webView = findViewById(R.id.id_wb_music_website);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        // JavaScript, automatic window opening and DOM storage are on for page scripts;
        // LOAD_NO_CACHE makes every load fetch from the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
    
        // The page address comes only from this extra; it is loaded once here and reused by the
        // home button.
        url = getIntent().getStringExtra("wl.extra.online.music.url");
        webView.loadUrl(url);
    }
    
    @Override
    protected void onDestroy() {
        // Unbinds before the WebView is destroyed; the recorder binding lasts from the first
        // onResume until here, not only while resumed.
        startRecorder(false);
        webView.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听Back键
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // While the WebView has history, Back steps through pages; with none left, default
            // handling closes the activity.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        if (recorderService != null) {
            // Detaching the listener stops amplitude callbacks, and with them Bluetooth sends,
            // while paused, though the binding remains.
            recorderService.setMicStatusListener(null);
        }
        // Pauses page timers and media in this WebView along with the activity.
        webView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        startRecorder(true);
        if (recorderService != null) {
            recorderService.setMicStatusListener(this);
        }
        webView.onResume();
        super.onResume();
    }
    
    @Override
    public void onUpdateAmplitude(double amplitude) {
        int valueRange = 63;
        int baseValue = 20;
        // Maps the level linearly from a 20–83 window onto 0–100 with truncation, e.g. 51.5 gives
        // 31.5*100/63 = 50; inputs below 20 go negative and above 83 exceed 100, and both are
        // clamped next.
        int amp = (int) ((amplitude - baseValue) * 100 / valueRange);
        
        if (amp < 0)
            amp = 0;
        if (amp > 100)
            amp = 100;
    
        // A fresh Random draws any 32-bit int on each update, so the color changes with every
        // amplitude callback.
        int color = new Random().nextInt();
        BluetoothUtil.getInstance().sendMusicAmplitude(this, CommonControl.getInstance().getSelectConnectedAddressList(), color, amp, true);
    }
}
