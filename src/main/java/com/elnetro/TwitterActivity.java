/*
 * Lists stored tweets from the content provider and lets the user re-tweet one or open a link in
 * it. onCreate wires the filter toggle and calls onCheckedChanged once, which builds the cursor
 * and adapter; every later toggle change closes that cursor and builds a new one. A long press
 * reads the row's shown text, extracts URLs with URL_PATTERN and opens a dialog whose first item
 * re-tweets and whose other items each open one URL. Re-tweeting goes through findTwitterIntent,
 * and an error dialog appears when it yields null.
 */
package com.elnetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyListActivity;
import com.elnetro.db.HoNContentProviderMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterActivity extends MyListActivity implements AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {
	public static final String START_INTENT = "com.elnetro.intents.ShowTwitterView";

	private static final Pattern URL_PATTERN = 
		Pattern.compile(
			"(http|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
	
	/**
	 * The cursor that currently backs the list; onCheckedChanged is its only writer and closes the
	 * old one before replacing it.
	 */
	private Cursor cursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content view is set, so this comes ahead
		// of the superclass setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		this.setRefreshable(true);
		ToggleButton toggle = (ToggleButton) findViewById(R.id.twitter_filterToggle);
		toggle.setOnCheckedChangeListener(this);
		// Setting a listener does not fire it for the current state, so the first query and
		// adapter are built by calling the handler directly.
		this.onCheckedChanged(
				toggle, toggle.isChecked());
		
		this.getListView().setOnItemLongClickListener(this);
	}

	@Override
	protected MainMenu.MenuButton getCurrentPage() {
		return MainMenu.MenuButton.TWITTER;
	}

	@Override
	protected void doRefresh() {
		this.getTYTCache().refreshTwitterData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.twitter;
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Column order is significant: TweetViewBinder switches on these positions, so sender is
		// 1, text is 2 and time_sent is 3.
		String[] cols = new String[] { 
				"_id", 
				"sender",
				"text",
				"time_sent"};
		
		// Stop managing and close the previous cursor before it is replaced. On the first call
		// there is none.
		if (cursor != null) {
			this.stopManagingCursor(cursor);
			cursor.close();
		}
		
		// When checked, only rows from the one sender named in the selection are shown; when
		// unchecked, every row is queried.
		if (isChecked) {
			cursor = getContentResolver().query(HoNContentProviderMetaData
					.TweetTableMetaData.CONTENT_URI, cols, 
					"sender='HeroesOfNewerth'", null, null);
		} else {
			cursor = getContentResolver().query(HoNContentProviderMetaData
				.TweetTableMetaData.CONTENT_URI,cols,null,null,null);
		}
		
		// The activity now manages this cursor's lifecycle until the next toggle change stops
		// managing it.
		startManagingCursor(cursor);
		
		// Pairs one to one with cols; _id gets 0 instead of a view id.
		int[] names = new int[] { 0, R.id.tweet_sender,
				R.id.tweet_text, R.id.tweet_time_sent };		
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
				R.layout.twitter_item, cursor, cols, names);		
		
		adapter.setViewBinder(new TweetViewBinder());
		
		this.setListAdapter(adapter);
	}
	
	public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
		Log.v("TYT", "onItemLongClick: " + pos + "/" + id);
		
		// The text comes from the row's view rather than the cursor, so it is what TweetViewBinder
		// displayed, already cut at "Subscribe:".
		String text = ((TextView)view.findViewById(R.id.tweet_text)).getText().toString();
		String[] urls = this.findUrlsInText(text);
		
		this.createTweetOptionsDialog(text, urls);
		
		// Returning true consumes the long press.
		return true;
	}
	
	private void createTweetOptionsDialog(String tweetText, String[] urls) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setTitle("Select an option");
		
		// One slot for "Re-Tweet" plus one per URL; with two URLs the items are "Re-Tweet", "Go to
		// " + urls[0] and "Go to " + urls[1].
		String[] items = new String[urls == null ? 1 : urls.length +1];
		
		items[0] = "Re-Tweet";
		
		if (urls != null) {
			for (int i = 0; i < urls.length; i++) {
				items[i+1] = "Go to " + urls[i];
			}
		}
		
		// The listener receives the same urls array, so the dialog index minus one points back to
		// the URL it showed.
		dialogBuilder.setItems(items, new TwitterOptionOnClickListener(
				this, tweetText, urls));
		
		AlertDialog dialog = dialogBuilder.create();
		
		dialog.show();		
	}
	
	/**
	 * Collects each non-overlapping match in order of appearance and returns an empty array, not
	 * null, when nothing matches.
	 */
	private String[] findUrlsInText(String text) {		
		
		List<String> urls = new ArrayList<String>();
		Matcher m = URL_PATTERN.matcher(text);
		
		while (m.find()) {
			Log.v("HON", "found URL: " + m.group());
			urls.add(m.group());
		}
		
		return urls.toArray(new String[urls.size()]);
	}
	
	/**
	 * Static nested class, so it holds the activity explicitly to start intents and build dialogs.
	 */
	private static class TwitterOptionOnClickListener implements DialogInterface.OnClickListener {

		private String tweetText;
		private Activity activity;
		private String[] urls;
		
		public TwitterOptionOnClickListener(Activity activity, String tweetText, String[] urls) {
			this.tweetText = tweetText;
			this.activity = activity;
			this.urls = urls;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			
			if (which == 0) {
				Intent i = findTwitterIntent(activity, tweetText);
				
				if (i != null) {
					activity.startActivity(i);
				} else {
					this.createNoTwitterErrorDialog();
				}
			} else if (which >= 1) {
				// Item indexes are shifted by the "Re-Tweet" entry: which 2 opens urls[1].
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which-1])));
			}	
		
		}
		
		private void createNoTwitterErrorDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle("No twitter application could be found on this device!");		
			
			AlertDialog dlg = builder.create();
			
			dlg.show();
		}
		
	}
	
	/**
	 * col is the position in the cursor projection; returning false for other columns such as _id
	 * leaves them to the adapter's default binding.
	 */
	private static class TweetViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View v, Cursor c, int col) {
			boolean handled = true;
			switch(col) {
			case 1:
				((TextView)v).setText(c.getString(col));
				break;
			case 2:
				String tweetText = c.getString(col);
				// Drops everything from the first "Subscribe:" on: "New patch Subscribe: x"
				// displays as "New patch ".
				if (tweetText.contains("Subscribe:")) {
					int s = tweetText.indexOf("Subscribe:");
					
					tweetText = tweetText.substring(0, s);
				}
				
				((TextView)v).setText(tweetText);
				
				break;
			case 3:
				// time_sent is read as epoch milliseconds and shown with the full month name, day,
				// year and 12-hour time with an AM/PM marker.
				CharSequence when = DateFormat.format("MMMM dd, yyyy h:mmaa",
						c.getLong(col));
				((TextView) v).setText(when);
				
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}		
	}
	
	/**
	 * Queries every activity able to take a plain-text SEND carrying preText, then swaps in an
	 * explicit intent aimed at the first one whose class name equals the Twitter post activity. If
	 * no activity has that name, the first, generic SEND intent is what is returned.
	 */
	public static Intent findTwitterIntent(Activity activity, String preText) {
		Intent i = null;
        try
        {
            i = new Intent("android.intent.action.SEND");
            i.putExtra("android.intent.extra.TEXT", preText);
            i.setType("text/plain");
            List<ResolveInfo> resInfo = activity.getPackageManager()
            		.queryIntentActivities(i, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                	
                    if (!"com.twitter.android.PostActivity".equals(info.activityInfo.name)) {
                    	continue;
                    }
                    
                    ComponentName cn = new ComponentName(
                    		info.activityInfo.applicationInfo.packageName,
                            info.activityInfo.name);

                    i = new Intent("android.intent.action.SEND");
                    i.addCategory("android.intent.category.LAUNCHER");
                    // The target activity starts in a new task, or brings an existing one to the
                    // front reset to its root.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(cn);

                    i.putExtra("android.intent.extra.TEXT", preText);
                    
                    break;
                }
            }
        } catch (ActivityNotFoundException e) {
            i = null;
        }

		return i;
	}
	
	/**
	 * Prefixes are tried in array order, so an earlier entry wins even when a later app comes
	 * first in resInfo; inside each pass the first resolved package starting with that prefix is
	 * taken. Returns null when no prefix matches.
	 */
	public static Intent findTwitterIntentAgain(Activity activity) {
		// Use an array to search for twitter apps by their package name
		// com.twitter.android is the package name
		// for the "twitter" app by twitter, Inc.
		String[] knownTwitterApps = {
		 		"com.twitter.android",
		 		"com.twidroid",
		 		"com.handmark.tweetcaster",
		 		"com.thedeck.android"
		 	};
		
		 	// Create a basic sharing Intent
		 	// To be shared with the selected app later
		 	Intent share = new Intent();
		 	share.setType ("text/plain");
		
		 	// Find apps that can handle the basic sharing Intent
		 	PackageManager packageManager = activity.getPackageManager ();
		 	List<ResolveInfo> resInfo = packageManager.queryIntentActivities (share, PackageManager.MATCH_DEFAULT_ONLY);
		
		 	// 	Iterate the supported twitter apps
		 	// 	Check if they are installed
		 	// 	If they are, then target them with the share intent
		 	for (int i = 0; i < knownTwitterApps.length; i++) {
		 		// The break below leaves only this inner loop; the package check after it ends the
		 		// search.
		 		for (ResolveInfo resolveInfo : resInfo) {
		 			// Extract the package name of the resolved activity 
		 			String packageName = resolveInfo.activityInfo.packageName;
		
		 			// Test if the resolved activity can handle twitter 
		 			// using the package name
		 			if (packageName != null && packageName.startsWith (knownTwitterApps[i])) {
		 				// The resolved activity can handle twitter
		 				// Set this specific app to handle the intent
		 				share.setPackage (packageName);
		
		 				// No need to test more
		 				break;
		 			}
		 		}
		
		 		// If the share intent has encountered a twitter app
		 		// return it
		 		if (share.getPackage() != null)
		 			return share;
		 	}

		// 	If no twitter app is found
		 	return null;
	}
}
