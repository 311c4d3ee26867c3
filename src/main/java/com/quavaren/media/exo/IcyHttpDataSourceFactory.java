/*
 * Supplies ExoPlayer with HTTP data sources that fetch over OkHttp and ask for ICY metadata. Each
 * source opens one request, wraps the body in IcyInputStream when the response carries
 * icy-metaint, and reposts each parsed title through the shared handler, so the listener runs on
 * that handler's thread rather than the loading thread. The factory holds the client, user agent,
 * listeners and handler shared by all sources; open must come before read, and close releases the
 * response.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes HTTP data sources (OkHttp) that ask for ICY metadata. When the server answers with
 * icy-metaint, the metadata is taken out of the stream and handed to the listener on the
 * handler's thread, so the player only sees audio.
 */
public class IcyHttpDataSourceFactory implements DataSource.Factory {
	private final OkHttpClient _client;
	private final String _userAgent;
	private final TransferListener _transferListener;
	private final Handler _handler;
	private final IcyInputStream.IcyMetadataListener _metadataListener;

	public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener transferListener,
	                                Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
		_client = client;
		_userAgent = userAgent;
		_transferListener = transferListener;
		_handler = handler;
		_metadataListener = metadataListener;
	}

	@Override
	public DataSource createDataSource() {
		IcyHttpDataSource dataSource = new IcyHttpDataSource();
		// A null transfer listener simply leaves the new source with none attached.
		if (_transferListener != null) {
			dataSource.addTransferListener(_transferListener);
		}
		return dataSource;
	}

	private void postMetadata(final String streamTitle, final Map<String, String> fullMetadata) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_metadataListener.onMetadataReceived(streamTitle, fullMetadata);
			}
		});
	}

	private class IcyHttpDataSource extends BaseDataSource {
		private DataSpec _dataSpec;
		private Response _response;
		private InputStream _stream;
		private long _bytesRemaining;

		IcyHttpDataSource() {
			// true marks the source as a network source for its transfer listeners.
			super(true);
		}

		@Override
		public long open(DataSpec dataSpec) throws IOException {
			_dataSpec = dataSpec;
			// The base-class calls transferInitializing, transferStarted, bytesTransferred and
			// transferEnded report one transfer's lifecycle to listeners and are made in that
			// order across open, read and close.
			transferInitializing(dataSpec);
			Request.Builder request = new Request.Builder()
					.url(dataSpec.uri.toString())
					.header("User-Agent", _userAgent)
					.header("Icy-MetaData", "1");
			for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
				request.header(header.getKey(), header.getValue());
			}
			// Example: position 5000 sends "Range: bytes=5000-".
			if (dataSpec.position != 0) {
				request.header("Range", "bytes=" + dataSpec.position + "-");
			}
			_response = _client.newCall(request.build()).execute();
			// The failed response is closed here because close() does nothing once the field is
			// null.
			if (!_response.isSuccessful()) {
				int code = _response.code();
				_response.close();
				_response = null;
				throw new IOException("HTTP " + code + " for " + dataSpec.uri);
			}

			_stream = _response.body().byteStream();
			String metaInterval = _response.header("icy-metaint");
			// Without icy-metaint the body is read unchanged.
			if (metaInterval != null) {
				_stream = new IcyInputStream(_stream, Integer.parseInt(metaInterval.trim()),
						new IcyInputStream.IcyMetadataListener() {
							@Override
							public void onMetadataReceived(String streamTitle, Map<String, String> fullMetadata) {
								postMetadata(streamTitle, fullMetadata);
							}
						});
			}
			// A server that ignores the range sends the whole resource.
			if (dataSpec.position != 0 && _response.code() == 200) {
				// When the stream is wrapped, skip goes through IcyInputStream, so it counts audio
				// bytes only.
				_stream.skip(dataSpec.position);
			}
			long contentLength = _response.body().contentLength();
			// The DataSpec's own length wins. Otherwise Content-Length is used only without ICY
			// metadata, because that length also counts metadata bytes the reader never sees.
			// Example: a 200 reply of 10000 bytes opened at 4000 leaves 6000, while a 206 reply's
			// length already starts at the position.
			if (dataSpec.length != C.LENGTH_UNSET) {
				_bytesRemaining = dataSpec.length;
			} else if (metaInterval == null && contentLength != -1) {
				_bytesRemaining = _response.code() == 200 ? contentLength - dataSpec.position : contentLength;
			} else {
				_bytesRemaining = C.LENGTH_UNSET;
			}
			transferStarted(dataSpec);
			return _bytesRemaining;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// Zero-length reads return 0 before the stream is touched.
			if (length == 0) {
				return 0;
			}
			if (_bytesRemaining == 0) {
				return C.RESULT_END_OF_INPUT;
			}
			// With a known length the read is capped, so _bytesRemaining never drops below zero.
			int n = _stream.read(buffer, offset, _bytesRemaining == C.LENGTH_UNSET ? length :
					(int)Math.min(length, _bytesRemaining));
			if (n == -1) {
				return C.RESULT_END_OF_INPUT;
			}
			if (_bytesRemaining != C.LENGTH_UNSET) {
				_bytesRemaining -= n;
			}
			bytesTransferred(n);
			return n;
		}

		@Override
		public Uri getUri() {
			// OkHttp's response request is the one after any redirects, so that URL is preferred
			// over the requested one.
			return _response != null ? Uri.parse(_response.request().url().toString()) :
					_dataSpec != null ? _dataSpec.uri : null;
		}

		@Override
		public void close() {
			// Only an open response ends the transfer, so close before open, or a second close,
			// reports nothing.
			if (_response != null) {
				_response.close();
				_response = null;
				_stream = null;
				transferEnded();
			}
		}
	}
}
