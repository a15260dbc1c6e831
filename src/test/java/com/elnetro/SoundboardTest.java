/*
 * Checks the soundboard grid: the adapter's cell count and backgrounds, that a tap plays the
 * cell's clip until the page pauses, and that a cell naming no sound resource logs the failure and
 * plays nothing.
 */
package com.elnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class SoundboardTest extends AppTestCase {
    private ActivityController<SoundboardActivity> controller;
    private GridView grid;

    @Before
    public void openSoundboard() {
        // Every source gets a 1000 ms duration, so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(SoundboardActivity.class).setup();
        grid = controller.get().findViewById(R.id.soundboard_grid);
    }

    private State playerState() throws Exception {
        // Reads the page's private mediaplayer field by reflection; when no player exists, the
        // state is null.
        Field player = SoundboardActivity.class.getDeclaredField("mediaplayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(controller.get());
        return mediaPlayer == null ? null : shadowOf(mediaPlayer).getState();
    }

    @Test
    public void aTappedCellPlaysItsClipUntilThePagePauses() throws Exception {
        assertEquals(82, grid.getAdapter().getCount());
        // The binder hands the three backgrounds out in turn, each row of three holding all of them.
        Set<Integer> backgrounds = new HashSet<>();
        View cell = null;
        for (int i = 0; i < 6; i++) {
            // Visits positions 0, 1 and 2 twice, so the loop leaves cell at position 2, which the
            // tap below uses.
            cell = grid.getAdapter().getView(i % 3, null, grid);
            backgrounds.add(shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.button_blue, R.drawable.button_red, R.drawable.button_white)),
                backgrounds);
        assertEquals("Aluna", text(cell, R.id.snd_description));

        grid.performItemClick(cell, 2, 2);
        assertEquals(State.STARTED, playerState());
        // The log under tag HON, upper case unlike the home page's tag, names the raw resource
        // that was played.
        assertTrue(ShadowLog.getLogsForTag("HON").stream().anyMatch(log -> log.msg.contains("name=[com.elnetro:raw/aluna]")));

        controller.pause();
        // END is the state after release, so pausing the page releases the player.
        assertEquals(State.END, playerState());
    }

    @Test
    public void aClipWithoutASoundIsLoggedAndNothingPlays() throws Exception {
        View cell = grid.getAdapter().getView(0, null, grid);
        ((TextView) cell.findViewById(R.id.snd_id)).setText("no_such_clip");

        grid.performItemClick(cell, 0, 0);
        // No player is created when the resource lookup fails.
        assertEquals(null, playerState());
        assertTrue(ShadowLog.getLogsForTag("HON").stream()
                .anyMatch(log -> log.msg.equals("Unable to locate resource identifier for [no_such_clip]")));
    }
}
