/*
 * Fetches the newest uploads of two fixed YouTube channels as Atom XML, turns each entry into a
 * vids-table row, and serves stored rows back as VideoEntry objects. update follows one path: an
 * HTTP GET of the channel's feed, a namespace-aware DOM parse, parseEntry for each entry, then one
 * content-provider insert per row, where the provider drops a row whose url is already stored.
 * initialize must run once before update, because it builds the HTTP client and parser that every
 * update shares. purge, readVideos and setVideoThumbnail use only the ContentResolver and need no
 * initialize.
 */
package com.elnetro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.elnetro.component.MediaManager;
import com.elnetro.db.HoNContentProviderMetaData.VidsTableMetaData;
import com.elnetro.youtube.ThumbnailLoader;
import com.elnetro.youtube.VideoEntry;
import com.elnetro.youtube.VideoFeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the uploads of the followed YouTube channels from the GData API and keeps them in the
 * vids table of the content provider.
 */
public class YouTubeFeedManager implements MediaManager<VideoEntry> {
	/**
	 * The two %s slots take the channel name and the largest number of entries to return; update
	 * fills both from its params.
	 */
	private static final String FEED_URL = "http://gdata.youtube.com/feeds/api/users/%s/uploads?max-results=%s";
	/**
	 * The parser is namespace-aware, so elements are matched by these URIs plus a local name,
	 * never by prefix; an element with the right name under another namespace is not found.
	 */
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String YT_NS = "http://gdata.youtube.com/schemas/2007";
	/**
	 * yt:format 1 is the RTSP stream in H.263.
	 */
	private static final String FORMAT_RTSP_H263 = "1";

	/**
	 * Purge keeps at least this many of each channel's newest rows by uploaded_time.
	 */
	private static final int NUM_TO_KEEP = 20;

	/**
	 * The fixed channel list: purge walks it, and readVideoFeeds hands out copies so callers
	 * cannot change it.
	 */
	private static final List<VideoFeed> VIDEO_FEEDS = Arrays.asList(
			new VideoFeed("heroesofnewerth", "Heroes of Newerth"),
			new VideoFeed("honcasts", "HoN Casts"));

	private final ContentResolver contentResolver;
	/**
	 * Parses published timestamps with milliseconds and a trailing literal Z. Because Z is matched
	 * as text rather than read as a zone, the constructor's UTC setting is what makes the result
	 * UTC epoch ms.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private DocumentBuilder docBuilder;
	private DefaultHttpClient httpClient;
	/**
	 * Set only by initialize; update refuses to run while it is false.
	 */
	private boolean initialized = false;

	public YouTubeFeedManager(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void initialize() {
		httpClient = new DefaultHttpClient();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			docBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException("While creating YouTubeFeedManager", ex);
		}
		// Set last, so a failed parser setup leaves the manager refusing updates instead of
		// half-built.
		initialized = true;
	}

	public List<VideoFeed> readVideoFeeds() {
		return new ArrayList<VideoFeed>(VIDEO_FEEDS);
	}

	/**
	 * Fetches a channel's newest uploads and stores those not stored yet.
	 *
	 * @param params the channel, then the most videos to fetch
	 * @return the fetched videos; empty when the feed cannot be read
	 */
	@Override
	public List<VideoEntry> update(Object... params) {
		if (!initialized) {
			throw new IllegalStateException("YouTubeFeedManager has not been initialized!");
		}
		// params[1] is only formatted into the URL with %s, so any type works; for example, 25
		// gives max-results=25.
		String channel = (String) params[0];
		List<ContentValues> rows = new ArrayList<ContentValues>();
		HttpGet httpGet = new HttpGet(String.format(FEED_URL, channel, params[1]));
		// This is a 5000 ms socket read timeout; a stalled feed ends in the catch below with no
		// rows.
		httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(5000));

		try {
			HttpResponse response = httpClient.execute(httpGet);
			Document doc = docBuilder.parse(response.getEntity().getContent());
			// The search covers the whole document, so every Atom entry at any depth becomes a
			// row.
			NodeList entries = doc.getElementsByTagNameNS(ATOM_NS, "entry");
			for (int i = 0; i < entries.getLength(); i++) {
				ContentValues values = parseEntry((Element) entries.item(i));
				// The channel is not part of the feed entry; purge and readVideos filter on this
				// column.
				values.put("channel", channel);
				rows.add(values);
			}
		} catch (Exception ex) {
			Log.e("TYT", "While reading the YouTube feed of " + channel, ex);
			// One bad entry, such as one with no published time, throws and drops the whole batch,
			// so an update stores either every fetched entry or none.
			rows.clear();
		}

		List<VideoEntry> videos = new ArrayList<VideoEntry>();
		for (ContentValues values : rows) {
			// null when the video is stored already
			Uri row = contentResolver.insert(VidsTableMetaData.CONTENT_URI, values);
			// A duplicate still appears in the result, but with dbKey -1 instead of its stored
			// _id.
			videos.add(new VideoEntry(row == null ? -1 : (int) ContentUris.parseId(row),
					values.getAsString("title"), values.getAsString("url"), values.getAsString("stream_url")));
		}
		return videos;
	}

	private ContentValues parseEntry(Element entry) throws ParseException {
		ContentValues values = new ContentValues();
		values.put("title", childText(entry, "title"));
		values.put("description", childText(entry, "content"));
		// A missing published element gives the empty string, which fails to parse and aborts the
		// whole update.
		values.put("uploaded_time", dateFormat.parse(childText(entry, "published")).getTime());

		NodeList links = entry.getElementsByTagNameNS(ATOM_NS, "link");
		for (int i = 0; i < links.getLength(); i++) {
			Element link = (Element) links.item(i);
			// With several alternate links the last one wins, because each put overwrites url.
			if ("alternate".equals(link.getAttribute("rel")))
				values.put("url", link.getAttribute("href"));
		}
		NodeList contents = entry.getElementsByTagNameNS(MEDIA_NS, "content");
		for (int i = 0; i < contents.getLength(); i++) {
			Element content = (Element) contents.item(i);
			// An entry with no media:content of this yt:format stores no stream_url; with several
			// matches the last one wins.
			if (FORMAT_RTSP_H263.equals(content.getAttributeNS(YT_NS, "format")))
				values.put("stream_url", content.getAttribute("url"));
		}
		NodeList thumbnails = entry.getElementsByTagNameNS(MEDIA_NS, "thumbnail");
		// Only the first thumbnail is kept.
		if (thumbnails.getLength() > 0)
			values.put("thumbnail_uri", ((Element) thumbnails.item(0)).getAttribute("url"));
		return values;
	}

	private static String childText(Element entry, String name) {
		NodeList nodes = entry.getElementsByTagNameNS(ATOM_NS, name);
		// Searches all descendants, not only direct children, and takes the first match's text; an
		// absent element gives the empty string.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	@Override
	public void purge() {
		for (VideoFeed feed : VIDEO_FEEDS) {
			Cursor cursor = contentResolver.query(VidsTableMetaData.CONTENT_URI,
					new String[] { "_id", "uploaded_time" },
					"channel=?", new String[] { feed.getChannel() }, "uploaded_time DESC");

			// As in TwitterManager.purge: rows older than the NUM_TO_KEEP-th newest go.
			if (cursor.move(NUM_TO_KEEP)) {
				// move(NUM_TO_KEEP) from before the first row lands on the 20th newest row and
				// returns false when there are fewer than 20. With 25 rows, the strict < deletes
				// the 5 older than the 20th; rows that tie its uploaded_time are kept, so more
				// than 20 may remain.
				int numDeleted = contentResolver.delete(VidsTableMetaData.CONTENT_URI,
						"channel=? AND uploaded_time<?",
						new String[] { feed.getChannel(), String.valueOf(cursor.getLong(1)) });
				Log.i("TYT", String.format("Purged [%s] videos of [%s]", numDeleted, feed.getChannel()));
			}
			cursor.close();
		}
	}

	/**
	 * @return the channel's count newest stored videos, newest first.
	 */
	public List<VideoEntry> readVideos(String channel, int count) {
		List<VideoEntry> videos = new ArrayList<VideoEntry>();
		Cursor cursor = contentResolver.query(VidsTableMetaData.CONTENT_URI,
				new String[] { "_id", "title", "url", "stream_url" },
				"channel=?", new String[] { channel }, "uploaded_time DESC");
		// Stops after count rows, so a count of zero or less returns an empty list.
		while (videos.size() < count && cursor.moveToNext()) {
			videos.add(new VideoEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		return videos;
	}

	/**
	 * Shows the row's thumbnail in view: the stored image, or else the one at its thumbnail_uri,
	 * which ThumbnailLoader then stores.
	 */
	public void setVideoThumbnail(int dbKey, ImageView view) {
		Cursor cursor = contentResolver.query(
				Uri.withAppendedPath(VidsTableMetaData.CONTENT_URI, String.valueOf(dbKey)),
				new String[] { "thumbnail_uri", "thumbnail_img" }, null, null, null);
		// A dbKey with no row, such as the -1 that update gives a duplicate, shows nothing.
		if (cursor.moveToFirst()) {
			ThumbnailLoader loader = new ThumbnailLoader(view, dbKey, contentResolver);
			// Column 1 is thumbnail_img and column 0 is thumbnail_uri, following the projection's
			// order; neither column is NOT NULL, so either may be null.
			loader.setThumbnailData(cursor.getBlob(1));
			loader.execute(cursor.getString(0));
		}
		cursor.close();
	}
}
