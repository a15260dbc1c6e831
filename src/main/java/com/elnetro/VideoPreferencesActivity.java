/*
 * Shows the preference screen defined in the video_options XML resource; PreferenceActivity saves
 * changes to the default shared preferences.
 */
package com.elnetro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class VideoPreferencesActivity extends PreferenceActivity {

	public static final String START_INTENT = "com.elnetro.intents.ShowVideoPreferencesActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.video_options);
	}
}
