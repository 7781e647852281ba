/*
 * Shows a web page in a CustomWebView. The URL and an optional title come from the launching
 * intent, and onNewIntent reuses the same view when a new intent arrives. A title passed by the
 * caller is fixed; without one, the bar follows the page title, or the URL when the page title is
 * empty. A loading dialog stays up from the start of a load until onPageFinished, and the
 * AndroidJS bridge is registered on the view after the first load begins.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.Control.CustomWebView;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Control.TitleBar;

public class WebActivity extends AppCompatActivity {

    @BindView(R.id.web_view)
    CustomWebView mWebView;

    @BindView(R.id.title_bar)
    TitleBar mTitleBar;

    int mTitleDefaultHeight = 80;
    /**
     * An empty value means the title bar follows the page title. Any non-empty value overrides it.
     */
    String mUserTitle;

    LoadingDialog loadingDialog;

    AndroidJS mAndroidJs = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);
        loadingDialog = new LoadingDialog(this, "", null);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // This is reset before each read, so an intent without "title" lets page titles take over
        // again. getStringExtra may return null, which TextUtils.isEmpty treats as empty.
        mUserTitle = "";
        if(intent.hasExtra("title")){
            mUserTitle = intent.getStringExtra("title");
        }
        if(!TextUtils.isEmpty(mUserTitle)){
            mTitleBar.setTitle(mUserTitle);
        }
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled, while pages loaded from file URLs cannot read
        // other files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        loadingDialog.show();
        mWebView.setOnScrollChangedListener(new CustomWebView.IWebViewScrollChanged() {
            @Override
            public void onScrolled(int left, int top) {
                Log.i("jefcat", String.format("onScrolled:left:%d,top:%d ", left, top));
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once per navigation, so the dialog is only
                // dismissed when it is still showing.
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // The callback's title is ignored while a caller title is set.
                if(TextUtils.isEmpty(mUserTitle)){
                    if(!TextUtils.isEmpty(title)){
                        mTitleBar.setTitle(title);
                    }else{
                        mTitleBar.setTitle(view.getUrl());
                    }
                }

            }
        });
        if(url!=null){
            mWebView.loadUrl(url);
        }
        // The bridge is registered after loadUrl under the name "webactivity", and the returned
        // object is kept in mAndroidJs.
        mAndroidJs = AndroidJS.registerJS(mWebView, this, "webactivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the WebView is destroyed, so it does not outlive the
        // activity's window.
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        mWebView.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null){
            if(mWebView!=null){
                String url = intent.getStringExtra("url");
                mUserTitle = "";
                if(intent.hasExtra("title")){
                    mUserTitle = intent.getStringExtra("title");
                }
                // A null loadingDialog or a null url skips the dialog, and a null url also skips
                // the load. In those cases the current page remains.
                if (loadingDialog != null && url != null) {
                    loadingDialog.show();
                }
                if(!TextUtils.isEmpty(mUserTitle)){
                    mTitleBar.setTitle(mUserTitle);
                }
                if(url!=null){
                    mWebView.loadUrl(url);
                }
            }
        }
    }
}
