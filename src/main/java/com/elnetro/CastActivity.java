/*
 * Shows a filtered stream directory page inside a full-screen WebView. onCreate fetches the
 * directory with Jsoup on a background task. onPostExecute, on the UI thread, toasts the outcome
 * and hands a fetched document to WebEdit. WebEdit rewrites the links inside the video blocks,
 * sanitizes that markup, wraps it with a stylesheet link and loads it into mWebView. It then shows
 * a dialog whose extra buttons open store pages. The back key and link taps stay within the
 * WebView.
 */
package com.elnetro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class CastActivity extends MyActivity {

	public static final String START_INTENT = "com.elnetro.intents.ShowCastView";

	WebView mWebView;

	static final String STYLE_SHEET ="http://cast-styles.example/Style.css";

	static final String VIDEO_URL="http://www.twitch.tv/directory/Heroes%20of%20Newerth";


	@Override
	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen flags and the no-title feature are set before super.onCreate so they apply
		// when content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		// All settings and the client are in place before any content reaches the view.
		mWebView.setWebViewClient(new HelloWebViewClient());


		// Check connection to the internet, off the UI thread, which may not make network calls

		new AsyncTask<Integer, Integer, Document>() {

			@Override
			protected Document doInBackground(Integer... params) {
				try {
					// Returns null on an IOException so onPostExecute can tell a failed fetch from
					// a page.
					return Jsoup.connect(VIDEO_URL).get();
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Document doc) {
				// A page left before the fetch ended can show no dialog.
				if (isFinishing())
					return;
				if (doc != null) {

					Toast.makeText(CastActivity.this, "Connection OK", Toast.LENGTH_SHORT).show();

					WebEdit(doc);
				} else {

					Toast.makeText(CastActivity.this,"No connection",Toast.LENGTH_SHORT).show();

				}
			}
		}.execute(1);
	}

	//Removes Unnessecary Stuff and Adds cass AND edit div tag

	private void WebEdit(Document doc){

		// Only elements with class video are kept. Their anchors are rewritten in place before the
		// markup is serialized.
		Elements div = doc.getElementsByClass("video");

		Elements links = div.select("a");

		for(Element link : links){

			// abs:href resolves the link against the document's base URL, so the checks below see
			// a full URL.
			String linkHref = link.attr("abs:href");

			if(!(linkHref.contains("videos"))){

				// Non-video links are pointed at their popout form, so a channel link ending in
				// /name becomes /name/popout.
				linkHref = linkHref + "/popout";
				link.attr("href",linkHref);

			}	

			// Directory links lose all their children, so nothing inside them is shown.
			if(linkHref.contains("directory")){

				link.empty();

			}

			if(link.attr("class").contains("thumb")){

				// For thumb links the second child is dropped and the first is kept.
				Element thumb = link.child(1);

				thumb.remove();

			}

			//Removes some more links

			if(linkHref.contains("videos")){
				// Video links keep their content but lose href, so they no longer navigate.
				link.removeAttr("href");
			}

		}



		// The page is assembled by hand: a stylesheet link, then the video markup cleaned with the
		// relaxed whitelist plus class on every tag. Keeping class lets the stylesheet's class
		// rules still match.
		String text = "<html> <body>";

		//inserts Css link

		text += "<link rel='stylesheet' type='text/css' href='" + STYLE_SHEET + "' />";

		//Inserts the <div> element into html

		text += Jsoup.clean(div.html(), VIDEO_URL, Whitelist.relaxed().addAttributes(":all", "class"));

		//Ends Html

		text += "</body></html>";

		// Loaded as data with no base URL, so links rely on the absolute hrefs produced above.
		mWebView.loadData(text, "text/html", "utf-8");

		// Shown after each successful load. OK only dismisses, and the other two buttons open
		// store pages.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Stream Cast Feature");
		alertDialog.setMessage("If you don't like these pop ups get the PRO version ;)\n\n"
				+ "Also, this streaming feature SHOULD work, but in testing sometimes" +
				"it doesn't load, rate me 5 ***** STARS and I'll keep working to improve it : )" +
				"\n\nThanks again, Nova");

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.setButton2("Rate", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				launchMarket();

			}
		});
		alertDialog.setButton3("PRO ME", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				launchMarket2();

			}
		});


		alertDialog.show();	


	}



	// Back Key Method

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back steps through WebView history while there is any, and otherwise falls to the
		// default handling.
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
			// Returning true after loading the URL here keeps navigation in this view instead of
			// handing it to another app.
			view.loadUrl(url);  
			return true;  
		}  
	}  

	@Override
	protected int getLayoutId() {
		return R.layout.cast;
	}

	@Override
	protected MainMenu.MenuButton getCurrentPage() {
		// Marks CAST as the current page for MainMenu.
		return MainMenu.MenuButton.CAST;
	}

	private void launchMarket() {

		// Opens the store page for this app's own package. If no app handles the market scheme, a
		// toast is shown instead.
		Uri uri = Uri.parse("market://details?id="+getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Problem?", Toast.LENGTH_LONG).show();
		}

	}

	private void launchMarket2() {

		// Same handling as launchMarket, but for a fixed developer listing.
		Uri uri = Uri.parse("market://details?id=com.hony&feature=more_from_developer#?t=W251bGwsMSwyLDEwMiwiY29tLmhvbnkiXQ..");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Problem?", Toast.LENGTH_LONG).show();
		}

	}





}
