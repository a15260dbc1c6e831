/*
 * Drives the home page end to end. It covers the launcher intent taken from the manifest, the
 * dialog that intent opens with its three buttons, the Go button that loads player stats off the
 * UI thread, and the theme button's media player across pause and resume.
 */
package com.elnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class HomeTest extends AppTestCase {
    /**
     * Stat views listed in the same order as the expected values in the Go test.
     */
    private static final int[] STAT_FIELDS = { R.id.gamesPlayed, R.id.gamesWon, R.id.gamesLost, R.id.mmr,
            R.id.rnk_level, R.id.rnk_herokills, R.id.rnk_deaths, R.id.rnk_ks10, R.id.rnk_ks15, R.id.rnk_bloodlust,
            R.id.rnk_doublekill, R.id.rnk_triplekill, R.id.rnk_quadkill, R.id.rnk_annihilation };

    @Test
    public void launcherOpensHomeWithFreeVersionDialog() throws Exception {
        // The activity class comes from the launcher intent rather than being named, so this test
        // checks the manifest's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elnetro");
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(home instanceof MainActivity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Free Version", shadowOf(dialog).getTitle().toString());
        // The positive button only closes the dialog; the negative and neutral buttons each start
        // a market intent, which is checked through the next started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("market://details?id=com.elnetro"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void goFillsTheStatsOfAKnownNickAndLeavesAnUnknownOneEmpty() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        EditText name = home.findViewById(R.id.player_name);

        name.setText("Nova");
        home.findViewById(R.id.go).performClick();
        // The UI thread does not wait for the network: the stats come later.
        assertEquals("", text(home, R.id.gamesPlayed));
        waitFor("stats", () -> !text(home, R.id.gamesPlayed).isEmpty());
        String[] expected = { "412", "230", "182", "1650", "19", "3120", "2764", "41", "9", "77", "301", "52", "8", "2" };
        for (int i = 0; i < STAT_FIELDS.length; i++)
            assertEquals(expected[i], text(home, STAT_FIELDS[i]));

        // A nick the stats source does not know must clear every field, not leave the earlier
        // values in place.
        name.setText("Nobody");
        home.findViewById(R.id.go).performClick();
        waitFor("no stats", () -> text(home, R.id.gamesPlayed).isEmpty());
        for (int field : STAT_FIELDS)
            assertEquals("", text(home, field));
    }

    @Test
    public void themeButtonPlaysAndStopsTheThemeAcrossPauseAndResume() {
        // Gives every source a 1000 ms duration and no prepare delay, so the shadow player can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button song = controller.get().findViewById(R.id.main_song_btn);
        // The button's background shows the player state: theme_play while stopped and theme_pause
        // while playing.
        assertEquals(R.drawable.theme_play, shadowOf(song.getBackground()).getCreatedFromResId());

        song.performClick();
        assertEquals(R.drawable.theme_pause, shadowOf(song.getBackground()).getCreatedFromResId());
        // The log under tag HoN names the raw/hon_main resource being played.
        assertTrue(ShadowLog.getLogsForTag("HoN").stream().anyMatch(log -> log.msg.contains("raw/hon_main")));

        // Paused with the page and started again on resume, so the next tap stops it.
        controller.pause().resume();
        song.performClick();
        assertEquals(R.drawable.theme_play, shadowOf(song.getBackground()).getCreatedFromResId());
    }
}
