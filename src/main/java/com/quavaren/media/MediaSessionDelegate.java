package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lets a client handle the media session's play-from requests. Returning false leaves the request
 * to the session's default handling.
 */
public interface MediaSessionDelegate {
	boolean onPlayFromMediaId(String mediaId, Bundle extras);

	boolean onPlayFromSearch(String query, Bundle extras);

	boolean onPlayFromUri(Uri uri, Bundle extras);
}
