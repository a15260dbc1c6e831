/*
 * Builds a menu of video feeds, each showing up to three of its videos with thumbnails and a "see
 * more" button that opens VideoFeedActivity for that channel. A background task polls the cache
 * once per second until it yields a non-empty feed list; back on the UI thread it dismisses the
 * progress dialog and inflates one block per feed. Video clicks open either the HTTP or the RTSP
 * URL according to the player preference read from shared preferences, which is reloaded when the
 * video options change.
 */
package com.elnetro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;
import com.elnetro.exceptions.HoNTimeoutException;
import com.elnetro.youtube.VideoEntry;
import com.elnetro.youtube.VideoFeed;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedMenuActivity extends MyActivity {

	private static final int PLAYER_PREF_YOUTUBE = 0;
	
	public static final String START_INTENT = "com.elnetro.intents.ShowVideoFeedMenuView";

	/**
	 * The main menu's dialog, shown while feeds load and shown again by the click listeners before
	 * they start another activity.
	 */
	private ProgressDialog progressDialog;
	
	boolean initialized = false;
	
	private int playerPreference = PLAYER_PREF_YOUTUBE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
				
		this.setVidOptionsMenuEnabled(true);
		
		// Loaded before any listener exists, since ItemClickListener reads it at click time.
		this.loadPlayerPreference();
		
		this.progressDialog = this.getMainMenu().getProgressDialog();
		
		this.progressDialog.show();
		
		new AsyncTask<Integer, Integer, List<VideoFeed>>() {

			@Override
			protected List<VideoFeed> doInBackground(Integer... params) {
				List<VideoFeed> feedList = null;
				boolean isFetching = false;
				do {
					if (getTYTCache() != null)  {
						try {
							feedList = getTYTCache().getYoutubeFeedList();
							
							// make sure the youtube feed manager is available as well
							getTYTCache().getYoutubeFeedManager();
							isFetching = false;
						} catch (HoNTimeoutException ex) {}
					} 
					
					// retry until the cache and a non-empty feed list are available
					if (getTYTCache() == null || feedList == null || feedList.size() == 0) {						
						try { Thread.sleep(1000); } 
						catch (InterruptedException ex) {}						
						isFetching = true;
					}
					
				} while(isFetching);
				
				return feedList;
			}
			
			@Override
			protected void onPostExecute(List<VideoFeed> result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so the dialog can be dismissed and views
				// built here.
				getMainMenu().getProgressDialog().dismiss();
				
				initializeFeedLists(result);
			}
			
		}.execute(1);
		
		// Set right after the task is started, not when loading finishes.
		this.initialized = true;
	}
	
	@Override
	protected MainMenu.MenuButton getCurrentPage() {
		return MainMenu.MenuButton.VIDS;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.vid_feed_menu;
	}
	
	/**
	 * Runs on the UI thread, one block per feed in list order. If readVideos times out, the block
	 * is still added with its video slots unfilled; slots beyond the number of videos returned are
	 * left as inflated.
	 */
	private void initializeFeedLists(List<VideoFeed> feedList) {
		
		ViewGroup innerLayout = (ViewGroup) this.findViewById(R.id.vid_feed_inner_layout);
		
		for (VideoFeed feed : feedList) {
			ViewGroup videoFeedMenu = (ViewGroup) this.getLayoutInflater()
					.inflate(R.layout.vid_feed_menu_item, null, false);
			
			TextView vidTitle = (TextView) videoFeedMenu.findViewById(R.id.vid_feed_title);
			TextView vidChannel = (TextView) videoFeedMenu.findViewById(R.id.vid_feed_channel);
			
			vidTitle.setText(feed.getDescription());
			
			vidChannel.setText(feed.getChannel());
			
			Button seeMoreBtn = 
				(Button) videoFeedMenu.findViewById(R.id.vid_feed_see_more);
			
			seeMoreBtn.setOnClickListener(
					new SeeMoreClickListener(
							this, progressDialog, feed.getChannel(), feed.getDescription()));
			
			// readVideos is asked for 3 videos, matching these three slots indexed by i.
			View[] items = new View[3];
			
			items[0] = videoFeedMenu.findViewById(R.id.vid_feed_item_1);
			items[1] = videoFeedMenu.findViewById(R.id.vid_feed_item_2);
			items[2] = videoFeedMenu.findViewById(R.id.vid_feed_item_3);
			
			List<VideoEntry> videos = new ArrayList<VideoEntry>();
			
			try {
				videos.addAll(
						getTYTCache().getYoutubeFeedManager()
						.readVideos(feed.getChannel(), 3));
			} catch (HoNTimeoutException ex) {
				ex.printStackTrace();
			}
			
			for (int i = 0; i < videos.size(); i++) {
				ItemClickListener itemClickListener = new ItemClickListener(
						this,
						progressDialog, 
						videos.get(i).getTitle(), 
						videos.get(i).getHttpUrl(), 
						videos.get(i).getRtspH263Url());
				
					TextView titleView = (TextView)items[i].findViewById(R.id.vid_abbr_title);
					
					titleView.setText(videos.get(i).getTitle());
					titleView.setOnClickListener(itemClickListener);
					
					ImageView imageView = (ImageView)items[i].findViewById(R.id.vid_abbr_image);
										
					imageView.setOnClickListener(itemClickListener);					
					
					try {
						// The thumbnail is looked up by the video's database key and loaded into
						// the slot's image view.
						this.getTYTCache().getYoutubeFeedManager().setVideoThumbnail(videos.get(i)
								.getDbKey(), imageView); 
					} catch (HoNTimeoutException ex) {}									
			}
			
			innerLayout.addView(videoFeedMenu, new TableLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Inner, not static, so it reads the activity's current playerPreference on each click; a
	 * preference changed after the menu was built still applies.
	 */
	public class ItemClickListener implements View.OnClickListener {
		private String httpUrl;
		private String title;
		private String rtspUrl;
		private Activity activity;
		private ProgressDialog progressDialog;
		
		public ItemClickListener(Activity activity, ProgressDialog progressDialog, 
				String title, String httpUrl, String rtspUrl) {
			this.httpUrl = httpUrl;
			this.title = title;
			this.rtspUrl = rtspUrl;
			this.activity = activity;
			this.progressDialog = progressDialog;
		}
		
		public void onClick(View v) {
			this.progressDialog.show();

			// Preference 0 opens the HTTP URL; any other value opens the RTSP H.263 URL.
			if (playerPreference == PLAYER_PREF_YOUTUBE) {
				activity.startActivity(
						new Intent(Intent.ACTION_VIEW, 
								Uri.parse(httpUrl)));
				
			} else {
				activity.startActivity(
						new Intent(Intent.ACTION_VIEW, 
								Uri.parse(rtspUrl)));
			}
						
		}		
	}
	
	public static class SeeMoreClickListener implements View.OnClickListener {
		
		private Activity activity;
		private String channel;
		private String name;
		private ProgressDialog progressDialog;
		
		public SeeMoreClickListener(Activity activity, ProgressDialog progressDialog,
				String channel, String name) {
			this.activity = activity;
			this.channel = channel;
			this.name = name;
			this.progressDialog = progressDialog;
		}		
		
		public void onClick(View v) {
			this.progressDialog.show();
			
			Intent videoListIntent = 
					new Intent(VideoFeedActivity.START_INTENT);
			// VideoFeedActivity reads "channel" from these extras to select its rows.
			videoListIntent.putExtra("channel", channel);
			videoListIntent.putExtra("name", name);
			activity.startActivity(videoListIntent);			
		}
		
	};	
	
	@Override
	protected void onVidOptionsChanged(int status, Intent data) {
		super.onVidOptionsChanged(status, data);
		// Picks up a player choice changed through the video options.
		this.loadPlayerPreference();				
	}	
	
	private void loadPlayerPreference() {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.elnetro_preferences", MODE_PRIVATE);
		
		// The preference is stored as a string and parsed, defaulting to "0"; a stored value that
		// is not a decimal integer makes Integer.valueOf throw NumberFormatException.
		this.playerPreference = Integer.valueOf(
				prefs.getString("video_player_preference",
						String.valueOf(PLAYER_PREF_YOUTUBE))).intValue();
	}
}
