package com.quavaren.media;

import android.os.Bundle;

/**
 * An ad cue point of a Triton stream, kept in the play list as the player delivered it.
 */
public class TritonAd extends PlaylistItem {
	private final Bundle _cuePointInfo;

	public TritonAd(Bundle cuePointInfo, String streamName, int streamId) {
		super(streamId, streamName);
		_cuePointInfo = cuePointInfo;
	}
}
