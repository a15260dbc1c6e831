/*
 * An immutable view of one vids row: its _id, title, page URL and RTSP H.263 stream URL. update
 * sets dbKey to -1 for a video that was already stored, and a URL is null when the feed gave none.
 */
package com.elnetro.youtube;

/**
 * One stored video; dbKey is its row's _id in the vids table.
 */
public class VideoEntry {
	private final int dbKey;
	private final String title;
	private final String httpUrl;
	private final String rtspH263Url;

	public VideoEntry(int dbKey, String title, String httpUrl, String rtspH263Url) {
		this.dbKey = dbKey;
		this.title = title;
		this.httpUrl = httpUrl;
		this.rtspH263Url = rtspH263Url;
	}

	public int getDbKey() {
		return dbKey;
	}

	public String getTitle() {
		return title;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public String getRtspH263Url() {
		return rtspH263Url;
	}
}
