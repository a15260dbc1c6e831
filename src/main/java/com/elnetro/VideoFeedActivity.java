/*
 * Lists the videos of one channel, named by the "channel" intent extra, from the content provider.
 * The cursor and adapter are built at once, but the adapter is attached only after a background
 * task gets the feed manager from the cache, because VideoViewBinder needs that manager to load
 * thumbnails. Tapping a row opens the URL shown in its hidden url view.
 */
package com.elnetro;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyListActivity;
import com.elnetro.db.HoNContentProviderMetaData;
import com.elnetro.exceptions.HoNTimeoutException;

public class VideoFeedActivity extends MyListActivity {

	/**
	 * Descriptions longer than this many characters are shown as their first 200 characters plus
	 * "...".
	 */
	private static final int MAX_DESC_LENGTH = 200;
	private static final int PLAYER_PREF_YOUTUBE = 0;
	
	public static final String START_INTENT = "com.elnetro.intents.ShowVideoFeedView";

	private String channel;
	private int playerPreference = PLAYER_PREF_YOUTUBE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Requires the starting intent to carry extras with a "channel" entry, as
		// SeeMoreClickListener supplies.
		this.channel = (String)this.getIntent().getExtras().get("channel");
		
		this.setRefreshable(true);
		this.setVidOptionsMenuEnabled(true);
		
		// VideoViewBinder switches on these positions (1 to 6); _id at 0 and channel at 7 fall
		// through to its default.
		String[] cols = new String[] { 
				"_id", 
				"title",
				"description",
				"uploaded_time",
				"url",
				"stream_url",
				"thumbnail_uri",
				"channel"};

		Cursor cursor = getContentResolver().query(HoNContentProviderMetaData
				.VidsTableMetaData.CONTENT_URI, cols, 
				"channel=?", new String[] { channel }, null);
		
		startManagingCursor(cursor);
		
		// Pairs with cols one to one; _id and channel get 0 instead of a view id.
		int[] names = new int[] { 0, R.id.vid_title,
				R.id.vid_description, R.id.vid_uploaded, R.id.vid_url,
				R.id.vid_stream_url, R.id.vid_thumbnail, 0 };		
		
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
				R.layout.video_item, cursor, cols, names);		

		new AsyncTask<Integer, Integer, YouTubeFeedManager>() {

			@Override
			protected YouTubeFeedManager doInBackground(Integer... params) {
				YouTubeFeedManager youtubeMgr = null;
				// Wait until the cache is available, then fetch the feed manager
				boolean isFetching = false;
				// Runs off the UI thread: sleeps 500 ms per pass while the cache is absent, and
				// tries again when fetching the feed manager times out.
				do {
					if (getTYTCache() == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {}
						isFetching = true;
					} else {
						try {
							youtubeMgr = getTYTCache().getYoutubeFeedManager();
							isFetching = false;
						} catch (HoNTimeoutException ex) {
							isFetching = true;
						}
					}
				} while(isFetching);
				// Reached only after getYoutubeFeedManager returned without timing out.
				return youtubeMgr;
			}

			@Override
			protected void onPostExecute(YouTubeFeedManager youtubeMgr) {
				// The binder is set before the adapter is attached, so no row gets bound without
				// it.
				adapter.setViewBinder(new VideoViewBinder(youtubeMgr));

				setListAdapter(adapter);
			}
		}.execute(1);
		
		
		
	}
	
	@Override
	protected MainMenu.MenuButton getCurrentPage() {
		return MainMenu.MenuButton.VIDS;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_list;
	}
	
	@Override
	protected void doRefresh() {
		this.getTYTCache().refreshYoutubeFeedData(channel);
	}
	
	  /** Called when an item in the list is selected. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// vid_url is filled by the binder's case 4, so this is the row's stored url column.
		TextView et = (TextView)v.findViewById(R.id.vid_url);
		String url = et.getText().toString();

		Intent intent = new Intent(Intent.ACTION_VIEW,  
				Uri.parse(url)); 

		startActivity(intent);
	}	
	
	private static class VideoViewBinder implements SimpleCursorAdapter.ViewBinder {
		
		private YouTubeFeedManager youtubeMgr;
		
		public VideoViewBinder(YouTubeFeedManager youtubeMgr) {
			this.youtubeMgr = youtubeMgr;
		}
		

		
		/**
		 * col is the position in the projection; case 6 passes the _id from column 0 as the
		 * thumbnail key.
		 */
		public boolean setViewValue(View v, Cursor c, int col) {
			boolean handled = true;
			switch(col) {
			case 1:
				((TextView)v).setText(c.getString(col));
				break;
			case 2:
				String vidDescription = c.getString(col);
				// A 250-character description with no "Subscribe:" becomes its first 200
				// characters plus "..."; with "Subscribe:" at index 50 it is cut to 50 characters
				// and not shortened further.
				if (vidDescription.contains("Subscribe:")) {
					int s = vidDescription.indexOf("Subscribe:");
					
					vidDescription = vidDescription.substring(0, s);
				}
				
				if (vidDescription.length() > MAX_DESC_LENGTH)
					vidDescription = vidDescription
						.substring(0, MAX_DESC_LENGTH) + "...";
				
				((TextView)v).setText(vidDescription);
				break;
			case 3:
				// Upload time is read as epoch milliseconds and shown as a date without a time.
				CharSequence when = DateFormat.format("MMMM dd, yyyy",
						c.getLong(col));
				((TextView) v).setText(when);
				break;
			case 4:
				((TextView)v).setText(c.getString(col));
				break;
			case 5:
				((TextView)v).setText(c.getString(col));
				break;
			case 6:
				this.youtubeMgr.setVideoThumbnail(c.getInt(0), (ImageView)v);
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}		
	}	


}
