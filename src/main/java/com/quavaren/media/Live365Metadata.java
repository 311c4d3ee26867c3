package com.quavaren.media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * What a Live365-style station feed says is playing now, and how many seconds to wait before
 * asking again.
 */
public class Live365Metadata {
	/**
	 * Used when the feed gives no refresh interval or one that is not positive.
	 */
	static final int DEFAULT_REFRESH = 30;

	private final String _artist;
	private final String _title;
	private final String _albumArtLink;
	private final int _refresh;

	Live365Metadata(String artist, String title, String albumArtLink, int refresh) {
		_artist = artist;
		_title = title;
		_albumArtLink = albumArtLink;
		_refresh = refresh > 0 ? refresh : DEFAULT_REFRESH;
	}

	public String getArtist() {
		return _artist;
	}

	public String getTitle() {
		return _title;
	}

	public String getAlbumArtLink() {
		return _albumArtLink;
	}

	/**
	 * Seconds until the next poll.
	 */
	public int getRefresh() {
		return _refresh;
	}

	/**
	 * GETs the feed, a JSON object with "artist", "title", "album_art" and "refresh".
	 */
	public static class Live365MetadataRequest extends Request<Live365Metadata> {
		private final Response.Listener<Live365Metadata> _listener;

		public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener,
		                              Response.ErrorListener errorListener) {
			super(Method.GET, url, errorListener);
			_listener = listener;
		}

		@Override
		protected Response<Live365Metadata> parseNetworkResponse(NetworkResponse response) {
			try {
				JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
				return Response.success(new Live365Metadata(json.optString("artist"),
								json.optString("title"), json.optString("album_art", null),
								json.optInt("refresh")),
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (JSONException e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(Live365Metadata response) {
			_listener.onResponse(response);
		}
	}
}
