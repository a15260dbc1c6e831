/*
 * An immutable pair of a channel name, which builds the feed URL and fills the vids channel
 * column, and the title shown for it.
 */
package com.elnetro.youtube;

/**
 * A YouTube channel whose uploads the app follows, with the title shown for it.
 */
public class VideoFeed {
	private final String channel;
	private final String description;

	public VideoFeed(String channel, String description) {
		this.channel = channel;
		this.description = description;
	}

	public String getChannel() {
		return channel;
	}

	public String getDescription() {
		return description;
	}
}
