/*
 * Holds the provider's authority and the content URIs of its tweets and vids tables, which callers
 * such as YouTubeFeedManager pass to the ContentResolver.
 */
package com.elnetro.db;

import android.net.Uri;

/**
 * The authority of HoNContentProvider and the URIs of its two tables.
 */
public class HoNContentProviderMetaData
{
    public static final String AUTHORITY = "com.elnetro.db.HoNContentProvider";

    /**
     * Columns: _id, tweet_id, time_sent (epoch ms), sender, text.
     */
    public static final class TweetTableMetaData
    {
        public static final String TABLE_NAME = "tweets";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    /**
     * Columns: _id, title, description, uploaded_time (epoch ms), url, stream_url, thumbnail_uri,
     * thumbnail_img, channel.
     */
    public static final class VidsTableMetaData
    {
        public static final String TABLE_NAME = "vids";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }
}
