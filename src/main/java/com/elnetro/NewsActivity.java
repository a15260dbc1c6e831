/*
 * Shows one web page in a full-screen WebView with JavaScript on, keeps every followed link inside
 * that view, and sends the Back key to the view's own page history before falling back to normal
 * activity handling.
 */
package com.elnetro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;

public class NewsActivity extends MyActivity {
    public static final String START_INTENT = "com.elnetro.intents.ShowNewsView";

    static final String BLOG_URL = "http://newsblog.example/";

    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Has to run before super.onCreate, since a window feature can't be requested once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Assigned here and read by onKeyDown, so Back key handling assumes onCreate has already
        // completed.
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setWebViewClient(new HelloWebViewClient());

        mWebView.loadUrl(BLOG_URL);
    }

    // Keeps followed links inside this WebView
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the url in this same view and returning true stops the default handling,
            // which would pass the link to another app.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.honnews;
    }

    @Override
    protected MainMenu.MenuButton getCurrentPage() {
        return MainMenu.MenuButton.NEWS;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
}
