package com.quavaren.media;

/**
 * Common type of what a stream puts in its play list: songs and ads, each tagged with the stream
 * it came from.
 */
public abstract class PlaylistItem {
	protected final int _streamId;
	protected final String _streamName;

	protected PlaylistItem(int streamId, String streamName) {
		_streamId = streamId;
		_streamName = streamName;
	}

	public String getStreamName() {
		return _streamName;
	}
}
