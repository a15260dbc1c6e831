package com.elnetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnetro.db.HoNContentProviderMetaData.VidsTableMetaData;
import com.elnetro.exceptions.HoNTimeoutException;
import com.elnetro.service.HoNCacheService;
import com.elnetro.youtube.VideoEntry;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class VideoTest extends AppTestCase {
    private static final String HON = "heroesofnewerth";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private YouTubeFeedManager videos;

    @Before
    public void waitForTheFirstRefresh() throws Exception {
        videos = afterFirstRun(cacheService::getYoutubeFeedManager);
    }

    private Cursor vids(String selection, String... args) {
        return resolver.query(VidsTableMetaData.CONTENT_URI, new String[] { "_id", "title", "thumbnail_img" },
                selection, args, "uploaded_time DESC");
    }

    @Test
    public void theMenuShowsEachFeedWithItsThreeNewestVideos() throws Exception {
        VideoFeedMenuActivity page = Robolectric.setupActivity(VideoFeedMenuActivity.class);
        ViewGroup feeds = page.findViewById(R.id.vid_feed_inner_layout);
        waitFor("feeds", () -> feeds.getChildCount() == 2);

        View hon = feeds.getChildAt(0);
        assertEquals("Heroes of Newerth", text(hon, R.id.vid_feed_title));
        assertEquals(HON, text(hon, R.id.vid_feed_channel));
        int[] slots = { R.id.vid_feed_item_1, R.id.vid_feed_item_2, R.id.vid_feed_item_3 };
        String[] newest = { "Developers answer", "Tournament highlights", "Hero spotlight: Aluna" };
        for (int i = 0; i < 3; i++)
            assertEquals(newest[i], text(hon.findViewById(slots[i]), R.id.vid_abbr_title));
        assertEquals("", text(feeds.getChildAt(1).findViewById(slots[1]), R.id.vid_abbr_title));

        hon.findViewById(slots[0]).findViewById(R.id.vid_abbr_title).performClick();
        assertEquals("http://www.youtube.com/watch?v=hon004&feature=youtube_gdata",
                shadowOf(page).getNextStartedActivity().getDataString());
        ImageView thumbnail = hon.findViewById(slots[1]).findViewById(R.id.vid_abbr_image);
        thumbnail.performClick();
        assertEquals("http://www.youtube.com/watch?v=hon003&feature=youtube_gdata",
                shadowOf(page).getNextStartedActivity().getDataString());
        waitFor("thumbnail", () -> thumbnail.getDrawable() != null);

        hon.findViewById(R.id.vid_feed_see_more).performClick();
        Intent seeMore = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoFeedActivity.START_INTENT, seeMore.getAction());
        assertEquals(HON, seeMore.getStringExtra("channel"));
        assertEquals("Heroes of Newerth", seeMore.getStringExtra("name"));
    }

    /** The channel list of HON as See more opens it, once its videos are shown. */
    private static VideoFeedActivity channelList() throws Exception {
        Intent start = new Intent(VideoFeedActivity.START_INTENT).putExtra("channel", HON).putExtra("name", "Heroes of Newerth");
        VideoFeedActivity page = Robolectric.buildActivity(VideoFeedActivity.class, start).setup().get();
        waitFor("videos", () -> page.getListView().getAdapter() != null);
        return page;
    }

    @Test
    public void theChannelListShowsItsVideosOpensThemAndRefreshes() throws Exception {
        VideoFeedActivity page = channelList();
        ListView list = page.getListView();
        assertEquals(4, list.getAdapter().getCount());

        View highlights = list.getAdapter().getView(1, null, list);
        assertEquals("Tournament highlights", text(highlights, R.id.vid_title));
        String description = text(highlights, R.id.vid_description);
        assertEquals(203, description.length());
        assertTrue(description.startsWith("The best plays of the summer") && description.endsWith("..."));
        View preview = list.getAdapter().getView(3, null, list);
        assertEquals("A first look at the new heroes. ", text(preview, R.id.vid_description));
        assertEquals(DateFormat.format("MMMM dd, yyyy", 1782900000000L).toString(), text(preview, R.id.vid_uploaded));

        list.performItemClick(highlights, 1, list.getAdapter().getItemId(1));
        assertEquals("http://www.youtube.com/watch?v=hon003&feature=youtube_gdata",
                shadowOf(page).getNextStartedActivity().getDataString());

        resolver.delete(VidsTableMetaData.CONTENT_URI, "channel=?", new String[] { HON });
        waitFor("emptied list", () -> list.getAdapter().getCount() == 0);
        RoboMenu menu = optionsMenu(page);
        page.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        waitFor("refreshed list", () -> list.getAdapter().getCount() == 4);
    }

    /** A cache whose first wait for the video feeds times out, as on a slow network. */
    public static class SlowCache extends HoNCacheService {
        private boolean timedOut;

        @Override
        public YouTubeFeedManager getYoutubeFeedManager() throws HoNTimeoutException {
            if (!timedOut) {
                timedOut = true;
                throw new HoNTimeoutException();
            }
            return super.getYoutubeFeedManager();
        }
    }

    @Test
    public void theChannelListWaitsForTheCacheAndAgainWhenItTimesOut() throws Exception {
        bindCache(Robolectric.setupService(SlowCache.class));
        ListView list = channelList().getListView();
        ImageView thumbnail = list.getAdapter().getView(0, null, list).findViewById(R.id.vid_thumbnail);
        waitFor("thumbnail", () -> thumbnail.getDrawable() != null);

        // Not created yet: the page gets the cache only once the UI thread delivers the binding.
        HoNCacheService.INSTANCE = null;
        assertEquals(4, channelList().getListView().getAdapter().getCount());
    }

    @Test
    public void aStoredThumbnailIsShownAndAMissingOneIsDownloadedAndStored() throws Exception {
        Cursor cursor = vids("channel=?", HON);
        cursor.moveToFirst();
        int downloaded = cursor.getInt(0);
        cursor.moveToNext();
        int stored = cursor.getInt(0);
        cursor.moveToNext();
        int missing = cursor.getInt(0);
        cursor.close();
        byte[] png = Files.readAllBytes(Paths.get("stubs/thumb.png"));

        ContentValues values = new ContentValues();
        values.put("thumbnail_uri", "http://i.ytimg.com/vi/unknown/0.jpg");
        values.put("thumbnail_img", png);
        resolver.update(Uri.withAppendedPath(VidsTableMetaData.CONTENT_URI, String.valueOf(stored)), values, null, null);
        ImageView fromDb = new ImageView(RuntimeEnvironment.getApplication());
        videos.setVideoThumbnail(stored, fromDb);
        waitFor("stored thumbnail", () -> fromDb.getDrawable() != null);

        // The server's "Not found" page is no thumbnail: nothing is shown or stored. The loaders
        // run one after another, so it is done once the next one has shown its image.
        values = new ContentValues();
        values.put("thumbnail_uri", "http://i.ytimg.com/vi/unknown/0.jpg");
        resolver.update(Uri.withAppendedPath(VidsTableMetaData.CONTENT_URI, String.valueOf(missing)), values, null, null);
        ImageView notFound = new ImageView(RuntimeEnvironment.getApplication());
        videos.setVideoThumbnail(missing, notFound);
        ImageView fromServer = new ImageView(RuntimeEnvironment.getApplication());
        videos.setVideoThumbnail(downloaded, fromServer);
        waitFor("downloaded thumbnail", () -> fromServer.getDrawable() != null);
        assertEquals(null, notFound.getDrawable());
        Cursor unstored = vids("_id=?", String.valueOf(missing));
        unstored.moveToFirst();
        assertEquals(null, unstored.getBlob(2));
        unstored.close();
        Cursor row = vids("_id=?", String.valueOf(downloaded));
        row.moveToFirst();
        assertArrayEquals(png, row.getBlob(2));
        row.close();
    }

    @Test
    public void theChosenPlayerIsTheOneTheMenuReadsOnReturn() throws Exception {
        VideoFeedMenuActivity page = Robolectric.setupActivity(VideoFeedMenuActivity.class);
        ViewGroup feeds = page.findViewById(R.id.vid_feed_inner_layout);
        waitFor("feeds", () -> feeds.getChildCount() == 2);
        RoboMenu menu = optionsMenu(page);
        assertEquals("Video Options", menu.getItem(2).getTitle().toString());
        page.onOptionsItemSelected(menu.getItem(2));
        Intent options = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(VideoPreferencesActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(options, shadowOf(page).getNextStartedActivity());

        VideoPreferencesActivity preferences = Robolectric.buildActivity(VideoPreferencesActivity.class, options).setup().get();
        ListPreference player = (ListPreference) preferences.findPreference("video_player_preference");
        assertArrayEquals(new CharSequence[] { "YouTube", "RTSP stream" }, player.getEntries());
        player.setValue("1");
        shadowOf(page).receiveResult(options, Activity.RESULT_CANCELED, null);

        feeds.getChildAt(0).findViewById(R.id.vid_abbr_title).performClick();
        Intent stream = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stream.getAction());
        assertEquals("rtsp://v1.cache.youtube.com/hon004/0/0/0/video.3gp", stream.getDataString());
    }

    @Test
    public void purgeKeepsEachChannelsTwentyNewest() {
        for (int i = 0; i < 25; i++) {
            ContentValues values = new ContentValues();
            values.put("title", "old " + i);
            values.put("url", "http://www.youtube.com/watch?v=old" + i);
            values.put("uploaded_time", 1600000000000L + i);
            values.put("channel", HON);
            resolver.insert(VidsTableMetaData.CONTENT_URI, values);
        }
        videos.purge();
        assertEquals(20, count(VidsTableMetaData.CONTENT_URI, "channel=?", HON));
        assertEquals(0, count(VidsTableMetaData.CONTENT_URI, "title=?", "old 8"));
        assertEquals(1, count(VidsTableMetaData.CONTENT_URI, "title=?", "old 9"));
        assertEquals(1, count(VidsTableMetaData.CONTENT_URI, "channel=?", "honcasts"));
    }

    @Test
    public void updateReadsTheNewestUploadsAndStoresEachVideoOnce() {
        List<VideoEntry> fetched = videos.update(HON, 2);
        assertEquals(2, fetched.size());
        assertEquals("Developers answer", fetched.get(0).getTitle());
        assertEquals("http://www.youtube.com/watch?v=hon004&feature=youtube_gdata", fetched.get(0).getHttpUrl());
        assertEquals("rtsp://v1.cache.youtube.com/hon004/0/0/0/video.3gp", fetched.get(0).getRtspH263Url());
        assertEquals(4, count(VidsTableMetaData.CONTENT_URI, "channel=?", HON));

        Cursor row = resolver.query(VidsTableMetaData.CONTENT_URI, new String[] { "uploaded_time", "thumbnail_uri", "description" },
                "url=?", new String[] { fetched.get(1).getHttpUrl() }, null);
        row.moveToFirst();
        assertEquals(1784109600000L, row.getLong(0));
        assertEquals("http://i.ytimg.com/vi/hon003/0.jpg", row.getString(1));
        assertTrue(row.getString(2).startsWith("The best plays"));
        row.close();

        assertEquals(0, videos.update("nosuchchannel", 20).size());
    }
}
