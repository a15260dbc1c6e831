package com.elnetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.elnetro.db.HoNContentProviderMetaData.TweetTableMetaData;
import com.elnetro.service.HoNCacheService;
import com.elnetro.twitter.TweetFeedParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Tweet;

public class TwitterTest extends AppTestCase {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void theServiceStoresTheTimelineAndSearchOnceAndToastsWhileAPageIsInFront() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        ServiceController<HoNCacheService> controller = Robolectric.buildService(HoNCacheService.class).create();
        HoNCacheService service = controller.get();
        afterFirstRun(service::getTwitterManager);
        waitFor("toast", () -> ShadowToast.showedToast("Updated Twitter feed"));

        // The timeline's 1001 and 1002, the search's 1002 and 2001: 1002 is stored once.
        Cursor cursor = resolver.query(TweetTableMetaData.CONTENT_URI, new String[] { "tweet_id" }, null, null, "tweet_id");
        long[] ids = new long[cursor.getCount()];
        while (cursor.moveToNext())
            ids[cursor.getPosition()] = cursor.getLong(0);
        cursor.close();
        assertArrayEquals(new long[] { 1001, 1002, 2001 }, ids);

        // Destroyed, the service runs no more tasks and takes no new ones.
        controller.destroy();
        assertThrows(IllegalStateException.class, service::refreshTwitterData);
    }

    @Test
    public void theTwitterPageListsFiltersRefreshesAndOffersOptions() throws Exception {
        afterFirstRun(cacheService::getTwitterManager);
        TwitterActivity page = Robolectric.setupActivity(TwitterActivity.class);
        ListView list = page.getListView();
        assertEquals(3, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HeroesOfNewerth", text(row, R.id.tweet_sender));
        assertEquals("Patch 2.6 is live, notes at http://www.heroesofnewerth.com/notes ",
                text(row, R.id.tweet_text));
        assertEquals(DateFormat.format("MMMM dd, yyyy h:mmaa", 1785578400000L).toString(),
                text(row, R.id.tweet_time_sent));

        page.onItemLongClick(list, row, 0, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select an option", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new CharSequence[] { "Re-Tweet", "Go to http://www.heroesofnewerth.com/notes" },
                shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("http://www.heroesofnewerth.com/notes", shadowOf(page).getNextStartedActivity().getDataString());
        page.onItemLongClick(list, row, 0, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent retweet = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, retweet.getAction());
        assertEquals("Patch 2.6 is live, notes at http://www.heroesofnewerth.com/notes ", retweet.getStringExtra(Intent.EXTRA_TEXT));

        ((ToggleButton) page.findViewById(R.id.twitter_filterToggle)).performClick();
        assertEquals(2, list.getAdapter().getCount());
        ((ToggleButton) page.findViewById(R.id.twitter_filterToggle)).performClick();

        resolver.delete(TweetTableMetaData.CONTENT_URI, null, null);
        waitFor("emptied list", () -> list.getAdapter().getCount() == 0);
        RoboMenu menu = optionsMenu(page);
        page.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        waitFor("refreshed list", () -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void purgeKeepsTheHundredNewestTweets() throws Exception {
        afterFirstRun(cacheService::getTwitterManager).purge();
        assertEquals(3, count(TweetTableMetaData.CONTENT_URI, null));

        for (int i = 0; i < 150; i++) {
            ContentValues values = new ContentValues();
            values.put("tweet_id", 5000 + i);
            values.put("time_sent", 1800000000000L + i * 1000L);
            values.put("sender", "bob");
            values.put("text", "tweet " + i);
            resolver.insert(TweetTableMetaData.CONTENT_URI, values);
        }
        cacheService.getTwitterManager().purge();
        assertEquals(100, count(TweetTableMetaData.CONTENT_URI, null));
        Cursor oldest = resolver.query(TweetTableMetaData.CONTENT_URI, new String[] { "text" }, null, null, "time_sent");
        oldest.moveToFirst();
        assertEquals("tweet 50", oldest.getString(0));
        oldest.close();
    }

    @Test
    public void theParserDropsItemsWithBadDatesAndKeepsBadGuidsAsIdZero() {
        String rss = "<rss><channel>"
                + "<item><description>good</description><pubDate>Sat, 01 Aug 2026 10:00:00 +0000</pubDate><guid>http://twitter.com/x/statuses/77</guid></item>"
                + "<item><description>bad date</description><pubDate>yesterday</pubDate><guid>http://twitter.com/x/statuses/78</guid></item>"
                + "<item><description>bad guid</description><pubDate>Sat, 01 Aug 2026 11:00:00 +0000</pubDate><guid>http://twitter.com/x/statuses/abc</guid></item>"
                + "</channel></rss>";
        List<Tweet> tweets = new TweetFeedParser().parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, tweets.size());
        assertEquals("good", tweets.get(0).getText());
        assertEquals(77, tweets.get(0).getId());
        assertEquals(1785578400000L, tweets.get(0).getCreatedAt().getTime());
        assertEquals("HeroesOfNewerth", tweets.get(0).getFromUser());
        assertEquals("bad guid", tweets.get(1).getText());
        assertEquals(0, tweets.get(1).getId());
    }
}
