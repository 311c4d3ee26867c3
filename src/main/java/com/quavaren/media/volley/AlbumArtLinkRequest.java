package com.quavaren.media.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;
import com.quavaren.newmedialibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Looks up the album-art link of a song. The lookup address comes from the string resource
 * media_album_art_link_format (artist and title, URL-encoded); the answer is a JSON object whose
 * "image" is the link, empty when the song is unknown. The listener is the context whose
 * resources give the address.
 */
public class AlbumArtLinkRequest extends Request<String> {
	private final Song _song;
	private final Response.Listener<String> _listener;

	public <L extends Context & Response.Listener<String>> AlbumArtLinkRequest(Song song, L listener,
	                                                                           Response.ErrorListener errorListener) {
		super(Method.GET, listener.getString(R.string.media_album_art_link_format,
				Uri.encode(song.getArtistName()), Uri.encode(song.getTitle())), errorListener);
		_song = song;
		_listener = listener;
	}

	public Song getSong() {
		return _song;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
			return Response.success(json.optString("image"), HttpHeaderParser.parseCacheHeaders(response));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		_listener.onResponse(response);
	}
}
