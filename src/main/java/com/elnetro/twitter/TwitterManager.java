/*
 * Caches tweets in the content provider's tweet table from two sources: an RSS user timeline
 * fetched over HTTP and parsed by TweetFeedParser, and a twitter4j search for a fixed phrase.
 * initialize must run before update, which merges both sources, inserts each tweet as a row and
 * returns the merged list. purge trims the table to about the newest hundred rows by send time.
 * Network or parse failures in either source are logged and add no tweets instead of failing
 * update.
 */
package com.elnetro.twitter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elnetro.component.MediaManager;
import com.elnetro.db.HoNContentProviderMetaData.TweetTableMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

import twitter4j.Query;
import twitter4j.Tweet;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class TwitterManager implements MediaManager<Tweet> {
    /**
     * purge keeps this many newest rows, plus any older rows that share the cutoff send time.
     */
    private static final int NUM_TO_KEEP = 100;
    private static final String TWITTER_MENTION_QUERY = "Heroes of Newerth";

    private final Twitter twitter;
    private final ContentResolver contentResolver;
    private TweetFeedParser tweetFeedParser;
    private DefaultHttpClient httpClient;

    private boolean initialized = false;
    private String userTimelineRss;

    public TwitterManager(ContentResolver contentResolver, String userTimelineRSS) {
        this.twitter = new TwitterFactory().getInstance();
        this.contentResolver = contentResolver;
        this.userTimelineRss = userTimelineRSS;

    }

    @Override
    public void initialize() {
        httpClient = new DefaultHttpClient();      
        tweetFeedParser = new TweetFeedParser();
        initialized = true;
    }

    @Override
    public List<Tweet> update(Object...args) {
        if (!initialized) {
            throw new IllegalStateException("TwitterManager has not been initialized!");
        }

        List<Tweet> tweets = new ArrayList<Tweet>();
        // Timeline items come first in the returned list, followed by search results.
        tweets.addAll(getTweetsFromTYT());
        tweets.addAll(getTwitterMentions());

        for (Tweet tweet : tweets) {
            writeTweet(tweet);
        }

        return tweets;  
    }

    private Collection<? extends Tweet> getTweetsFromTYT() {
        List<Tweet> tweetLst = new ArrayList<Tweet>();
        HttpGet httpGet = new HttpGet(userTimelineRss);

        // Applies a 5000 ms socket read timeout to this request only.
        httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(5000));

        try {
            HttpResponse response = httpClient.execute(httpGet);
            tweetLst.addAll(tweetFeedParser.parse(response.getEntity().getContent()));
        } catch (Exception ex) {
            Log.e("TYT", "While reading HoN user timeline", ex);
        } 

        return tweetLst;
    }

    @Override
    public void purge() {
        Cursor cursor = contentResolver.query(TweetTableMetaData.CONTENT_URI, 
                new String[]{"_id", "time_sent"},
                null, null, "time_sent DESC");

        // Rows come newest first, so move(100) from the starting position -1 lands on index 99 and
        // fails with fewer than 100 rows, deleting nothing; with 150 rows the cutoff is the 100th
        // newest send time and the 50 older rows are deleted.
        if (cursor.move(NUM_TO_KEEP)) {
            long publishTime = cursor.getLong(1);
            cursor.close();
            int numDeleted = contentResolver.delete(
                    TweetTableMetaData.CONTENT_URI, 
                    String.format("%s < %s", "time_sent", publishTime),
                    null);
            Log.i("TYT", String.format("Purged [%s] records from table [%s]", numDeleted, "tweets"));
        }
        cursor.close();
    }

    /**
     * A failed search is logged and gives an empty list, so the timeline results are still stored.
     */
    private List<Tweet> getTwitterMentions() {
        List<Tweet> tweets;
        try {
            Query query = new Query(TWITTER_MENTION_QUERY);
            tweets = twitter.search(query).getTweets();
        } catch (TwitterException e) {
            Log.e("TYT", "While querying twitter", e);
            tweets = new ArrayList<Tweet>();
        }
        return tweets;
    }

    /**
     * Maps a tweet to one row of the tweet table, storing its send time as epoch milliseconds.
     */
    private void writeTweet(Tweet tweet) {
        ContentValues values = new ContentValues();
        values.put("tweet_id", tweet.getId());
        values.put("time_sent", tweet.getCreatedAt().getTime());
        values.put("sender", tweet.getFromUser());
        values.put("text", tweet.getText());
        contentResolver.insert(TweetTableMetaData.CONTENT_URI, values);
    }
}
