/*
 * Shows a fixed web page in a WebView with JavaScript and plugins enabled. Link taps load in the
 * same view, and the back key walks its history before leaving the screen.
 */
package com.elnetro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;

public class FacebookActivity extends MyActivity {

	public static final String START_INTENT = "com.elnetro.intents.ShowFacebookView";
	
	WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.setWebViewClient(new HelloWebViewClient());
		// Loading starts right after setup, and nothing here checks the connection first.
		mWebView.loadUrl("http://www.facebook.com/heroesofnewerth");   
		
	}
	  
	// Back Key Method
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {  
	        mWebView.goBack();  
	        return true;  
	    }  
	    return super.onKeyDown(keyCode, event);  
	}
	
	
	// Keeps link navigation inside the WebView
	
	private class HelloWebViewClient extends WebViewClient {  
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        // Returning true keeps the URL in this view rather than opening another app.
	        view.loadUrl(url);  
	        return true;  
	    }  
	}  
	
	@Override
	protected int getLayoutId() {
		return R.layout.facebook;
	}

	@Override
	protected MainMenu.MenuButton getCurrentPage() {
		// Marks FACEBOOK as the current page for MainMenu.
		return MainMenu.MenuButton.FACEBOOK;
	}
	
}
