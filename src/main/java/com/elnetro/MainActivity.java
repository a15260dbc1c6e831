/*
 * Runs the home screen: a player stats lookup, a theme-music toggle and a promotional dialog shown
 * on each creation. initialize prepares an HTTP client and a DOM builder and sets the flag that
 * readStats checks. activateButton strips the typed nickname, stores the stats URL in the static
 * FEED_LIST_URL and starts a background task. That task's readStats call fetches and parses the
 * stats XML into a HoNStats, which the UI thread then copies into fourteen text views. The
 * MediaPlayer is created per play, paused and resumed with the activity, and released on stop or
 * destroy.
 */
package com.elnetro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;
import com.elnetro.db.HoNStats;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The "home" activity.
 *
 */

public class MainActivity extends MyActivity
{
	// Player stats feed URLs

	private static String FEED_LIST_URL;

	/**
	 * The nickname is appended to this prefix. FEED_LIST_URL is written by activateButton and read
	 * by readStats, so readStats fetches whichever name was submitted last.
	 */
	private static String STOCK_URL = "http://xml.heroesofnewerth.com/xml_requester.php?f=player_stats&opt=nick&nick[]=";

	public static final String START_INTENT = "com.elnetro.intents.Home";

	/**
	 * Set only once initialize has built both the client and the document builder. readStats
	 * refuses to run without it.
	 */
	private boolean initialized;

	private EditText player_name_input;

	private Button goButton;

	/**
	 * Button backgrounds for the song toggle, loaded in onCreate before any click can use them.
	 */
	private Drawable PLAY_DRAWABLE, PAUSE_DRAWABLE;

	/**
	 * Null when nothing is loaded. killMediaPlayer releases and clears it, so every null check
	 * here means no player exists.
	 */
	private MediaPlayer mediaPlayer;

	private DocumentBuilder docBuilder;

	private DefaultHttpClient httpClient;

	private TextView games_played;
	private TextView wins;
	private TextView losses; 
	private TextView mmr;

	private TextView rnk_level;
	private TextView herokills; 
	private TextView deathStats; 
	private TextView rnk_ks10; 
	private TextView rnk_ks15; 
	private TextView rnk_bloodlust; 
	private TextView rnk_doublekill; 
	private TextView rnk_triplekill; 
	private TextView rnk_quadkill;
	private TextView rnk_annihilation; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Disable the home option, since we are already on the home page.
		setHomeOptionDisabled(true);

		// Runs before any lookup, so the flag is set by the time the go button can be pressed.
		initialize();

		games_played = (TextView) this.findViewById(R.id.gamesPlayed);
		wins = (TextView) this.findViewById(R.id.gamesWon);
		losses = (TextView) this.findViewById(R.id.gamesLost);
		mmr = (TextView) this.findViewById(R.id.mmr);

		rnk_level = (TextView) this.findViewById(R.id.rnk_level);
		herokills = (TextView) this.findViewById(R.id.rnk_herokills);   
		deathStats = (TextView) this.findViewById(R.id.rnk_deaths);
		rnk_ks10 = (TextView) this.findViewById(R.id.rnk_ks10);
		rnk_ks15 = (TextView) this.findViewById(R.id.rnk_ks15);
		rnk_bloodlust = (TextView) this.findViewById(R.id.rnk_bloodlust);
		rnk_doublekill = (TextView) this.findViewById(R.id.rnk_doublekill);
		rnk_triplekill = (TextView) this.findViewById(R.id.rnk_triplekill);
		rnk_quadkill = (TextView) this.findViewById(R.id.rnk_quadkill);
		rnk_annihilation = (TextView) this.findViewById(R.id.rnk_annihilation);

		player_name_input = (EditText)findViewById(R.id.player_name);
		// The field starts unfocusable so the keyboard does not open on entry. The first tap makes
		// it focusable in touch mode.
		player_name_input.setFocusable(false);
		player_name_input.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				//open keyboard

				player_name_input.setFocusableInTouchMode(true);
			}});
		
		goButton = (Button)findViewById(R.id.go);

		Button songBtn = (Button)findViewById(R.id.main_song_btn);
		songBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// A playing track is released and the icon set to play. Otherwise the track
				// restarts from the beginning and the icon is set to pause. A paused player counts
				// as not playing, so tapping starts it afresh.
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					killMediaPlayer();
					v.setBackgroundDrawable(PLAY_DRAWABLE);
				}else{
					playAudio(R.raw.hon_main);
					v.setBackgroundDrawable(PAUSE_DRAWABLE);
				}
			}
		});

		// Assigned after the listener is set but before onCreate returns, so any click sees them.
		PLAY_DRAWABLE = getResources().getDrawable(R.drawable.theme_play);
		PAUSE_DRAWABLE = getResources().getDrawable(R.drawable.theme_pause);

		// Shown on every creation of this activity, including recreation. OK only dismisses.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Free Version");
		alertDialog.setMessage("< -- HoN MultiFunction Media Stream Application -- >" +
				"\n\nHello, if you'd like me to maintain this app, and to create others " +
				"please rate this app ***** 5 STARS and buy the PRO version if you can afford it. " +
				"Thanks in advance! - Nova" 
				+"\n\n-Pro Version NOW RELEASED!!-");

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.setButton2("Rate", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				launchMarket();

			}
		});	
		alertDialog.setButton3("BUY", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				launchMarket2();

			} 
		});	

		alertDialog.show();


	}

	/** Initializes the components needed to retrieve player stats. */
	public void initialize()
	{
		httpClient = new DefaultHttpClient();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try
		{
			// Namespaces are ignored and entity references are not expanded, so stat elements are
			// found by plain tag name.
			dbf.setNamespaceAware(false);
			dbf.setExpandEntityReferences(false);
			docBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// Rethrown unchecked, so initialized never becomes true without a builder.
			throw new IllegalStateException("While creating XML document builder", e);
		}

		initialized = true;
	}

	/** Retrieves the player stats.
	 * @return The player stats, empty on failure
	 */
	public HoNStats readStats()
	{
		// Called from a background task, so the toast is posted to the UI thread. It appears on
		// every lookup before the request is sent.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, "HoN XML database down, this is S2Game's fault not mine, this feature will work " +
						"when S2 fix the issue : )", Toast.LENGTH_LONG).show();    
			}
		});
		if (!initialized)
			throw new IllegalArgumentException("Main has not been initialized!");

		// Get the player stats from the URL
		HttpGet request = new HttpGet(FEED_LIST_URL);

		// Socket timeout of 5000 ms, so a stalled read ends in an IOException instead of blocking
		// the task indefinitely.
		request.getParams().setParameter("http.socket.timeout", new Integer(5000));
		// Created before the request so every failure path still returns an object, with only the
		// fields parsed before the error set.
		HoNStats hStats = new HoNStats();
		try
		{
			// Parse the XML from WWW
			HttpResponse response = httpClient.execute(request);
			// The whole response body is parsed into a DOM, and every stat element in it is
			// scanned regardless of depth.
			Document doc = docBuilder.parse(response.getEntity().getContent());
			Element childNode;   
			NodeList player_stats = doc.getElementsByTagName("stat");

			for (int feedIdx = 0; feedIdx < player_stats.getLength(); ++feedIdx)
			{
				childNode = (Element) player_stats.item(feedIdx);
				// Each stat is routed by its name attribute. For example, a stat named rnk_wins
				// with text 12 calls setAcc_wins("12"). Names not listed here are ignored.
				if(childNode.getAttribute("name").equals("rnk_games_played"))
				{
					hStats.setAcc_games(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_wins"))
				{
					hStats.setAcc_wins(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_losses"))
				{
					hStats.setAcc_losses(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_amm_team_rating"))
				{
					hStats.setAcc_mmr(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_level"))
				{
					hStats.setRnk_level(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_herokills"))
				{
					hStats.setRnk_herokills(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_deaths"))
				{
					hStats.setRnk_deaths(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_ks10"))
				{
					hStats.setRnk_ks10(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_ks15"))
				{
					hStats.setRnk_ks15(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_bloodlust"))
				{
					hStats.setRnk_bloodlust(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_doublekill"))
				{
					hStats.setRnk_doublekill(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_triplekill"))
				{
					hStats.setRnk_triplekill(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_quadkill"))
				{
					hStats.setRnk_quadkill(childNode.getTextContent());
				}
				if(childNode.getAttribute("name").equals("rnk_annihilation"))
				{
					hStats.setRnk_annihilation(childNode.getTextContent());
				}
			}
		}
		catch (ClientProtocolException e)
		{
			// Network and parse errors are logged and the partly filled stats are returned.
			Log.e("HoN", "While reading HoN feed list", e);
		}
		catch (IOException e)
		{
			Log.e("HoN", "While reading HoN feed list", e);
		}
		catch (SAXException e)
		{
			Log.e("HoN", "While parsing HoN feed list", e);
		}
		return hStats;
	}

	public void activateButton(View view){
		// Spaces, double quotes and percent signs are removed before the name is appended, so Some
		// Player% becomes SomePlayer. Other characters pass into the URL as typed.
		player_name_input.setText(player_name_input.getText().toString().replace(" ", ""));
		player_name_input.setText(player_name_input.getText().toString().replace("\"", ""));
		player_name_input.setText(player_name_input.getText().toString().replace("%", ""));
		// Stored in a static field that the background readStats reads.
		FEED_LIST_URL = STOCK_URL + player_name_input.getText();
		// The stats are read off the UI thread, which may not make network calls.
		new AsyncTask<Integer, Integer, HoNStats>() {

			@Override
			protected HoNStats doInBackground(Integer... params) {
				return readStats();
			}

			@Override
			protected void onPostExecute(HoNStats honstats) {
				// onPostExecute runs on the UI thread, so views can be updated here. Every lookup
				// overwrites all fourteen values.
				games_played.setText(honstats.getAcc_games());
				wins.setText(honstats.getAcc_wins());
				losses.setText(honstats.getAcc_losses());
				mmr.setText(honstats.getAcc_mmr());
				rnk_level.setText(honstats.getRnk_level());
				herokills.setText(honstats.getRnk_herokills()); 
				deathStats.setText(honstats.getRnk_deaths());
				rnk_ks10.setText(honstats.getRnk_ks10());
				rnk_ks15.setText(honstats.getRnk_ks15());
				rnk_bloodlust.setText(honstats.getRnk_bloodlust());
				rnk_doublekill.setText(honstats.getRnk_doublekill());
				rnk_triplekill.setText(honstats.getRnk_triplekill());
				rnk_quadkill.setText(honstats.getRnk_quadkill());
				rnk_annihilation.setText(honstats.getRnk_annihilation());
			}
		}.execute(1);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.main;
	}

	@Override
	protected MainMenu.MenuButton getCurrentPage()
	{
		// No MainMenu.MenuButton is tied to the home screen.
		return null;
	}

	private void playAudio(int audioResource){
		// Any earlier player is released first, so at most one exists.
		killMediaPlayer();
		mediaPlayer = new MediaPlayer();
		Log.v("HoN", String.format("Playing audio resource Id=[%s] name=[%s]", audioResource, getResources().getResourceName(audioResource)));
		// The raw resource is opened as a descriptor with an offset and length, since it lives
		// inside the package file.
		AssetFileDescriptor afd = getResources().openRawResourceFd(audioResource);
		try
		{
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor can be closed once setDataSource holds it.
			afd.close();
			// prepare blocks until the player is ready, so start can follow directly.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}catch(IOException ex){
			// On failure the new player stays assigned but unstarted.
			Log.e("HoN", "Error opening audio resource", ex);
		}
	}

	private void killMediaPlayer(){
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void pauseMediaPlayerIfPlaying(){
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			// Pausing keeps the player and its position so onPostResume can continue it.
			mediaPlayer.pause();
		}
	}

	private void unpauseMediaPlayerIfPlaying(){
		if(mediaPlayer != null){
			// Starts the player whenever one exists, so a player paused by onPause resumes here.
			mediaPlayer.start();
		}

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Released on destroy so no player outlives the activity.
		killMediaPlayer();
	}    

	@Override
	protected void onPause(){
		super.onPause();
		pauseMediaPlayerIfPlaying();
	}    

	@Override
	protected void onPostResume() {
		super.onPostResume();
		unpauseMediaPlayerIfPlaying();
	}   

	private void launchMarket2() {
		// Opens a fixed store listing, and shows a toast if no app handles the market scheme.
		Uri uri = Uri.parse("market://details?id=com.hony&feature=more_from_developer#?t=W251bGwsMSwyLDEwMiwiY29tLmhvbnkiXQ..");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Problem?", Toast.LENGTH_LONG).show();
		}

	}

	private void launchMarket() {

		// Same handling as launchMarket2, but for this app's listing.
		Uri uri = Uri.parse("market://details?id=com.elnetro&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5ob254Il0.");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Problem?", Toast.LENGTH_LONG).show();
		}
	}

}
