package com.quavaren.media.exo;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opens a .pls or .m3u playlist over HTTP and plays its first entry through the upstream data
 * source.
 */
public class PlaylistHttpDataSource implements DataSource {
	private final OkHttpClient _client;
	private final String _userAgent;
	private final DataSource _upstream;

	public PlaylistHttpDataSource(OkHttpClient client, String userAgent, DataSource upstream) {
		_client = client;
		_userAgent = userAgent;
		_upstream = upstream;
	}

	/**
	 * True for file names ending in .pls or .m3u; .m3u8 is HLS, not a playlist file.
	 */
	public static boolean inferIsPlaylist(String filename) {
		if (filename == null) {
			return false;
		}
		String lower = filename.toLowerCase(Locale.US);
		return lower.endsWith(".pls") || lower.endsWith(".m3u");
	}

	@Override
	public void addTransferListener(TransferListener transferListener) {
		_upstream.addTransferListener(transferListener);
	}

	/**
	 * Fetches the playlist, then opens its first entry (relative entries resolve against the
	 * playlist's address).
	 */
	@Override
	public long open(DataSpec dataSpec) throws IOException {
		Request request = new Request.Builder()
				.url(dataSpec.uri.toString())
				.header("User-Agent", _userAgent)
				.build();
		String entry;
		HttpUrl base;
		try (Response response = _client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " for playlist " + dataSpec.uri);
			}
			base = response.request().url();
			entry = firstEntry(response.body().string());
		}
		HttpUrl resolved = entry != null ? base.resolve(entry) : null;
		if (resolved == null) {
			throw new IOException("No playable entry in playlist " + dataSpec.uri);
		}
		return _upstream.open(dataSpec.withUri(Uri.parse(resolved.toString())));
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return _upstream.read(buffer, offset, length);
	}

	@Override
	public Uri getUri() {
		return _upstream.getUri();
	}

	@Override
	public void close() throws IOException {
		_upstream.close();
	}

	/**
	 * PLS: the value of File1=. M3U: the first line that is neither blank nor a '#' comment.
	 */
	private static String firstEntry(String body) {
		int file1 = body.indexOf("File1=");
		if (file1 >= 0) {
			String entry = body.substring(file1 + 6).split("\n")[0].trim();
			return entry.isEmpty() ? null : entry;
		}
		for (String line : body.split("\n")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				return line;
			}
		}
		return null;
	}
}
