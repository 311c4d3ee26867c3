package com.quavaren.media.exo;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes the ICY metadata blocks from a stream. After every metaInterval bytes of audio comes one
 * length byte (in units of 16 bytes) and that much metadata text such as
 * "StreamTitle='Artist - Title';StreamUrl='';" padded with NULs. Readers get the audio bytes
 * only; each non-empty block with a StreamTitle goes to the listener.
 */
public class IcyInputStream extends FilterInputStream {
	public interface IcyMetadataListener {
		void onMetadataReceived(String streamTitle, Map<String, String> fullMetadata);
	}

	/**
	 * A key, its quoted value and the ';' that ends it; a value runs until a ';' that is followed
	 * by the next key or the end, so quotes and ';' inside titles survive.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';(?=\\w+='|\\s*$)", Pattern.DOTALL);

	private final int _metaInterval;
	private final IcyMetadataListener _listener;
	private int _bytesUntilMetadata;

	public IcyInputStream(InputStream in, int metaInterval, IcyMetadataListener listener) {
		super(in);
		_metaInterval = metaInterval;
		_listener = listener;
		_bytesUntilMetadata = metaInterval;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n == -1 ? -1 : one[0] & 0xff;
	}

	/**
	 * A read never crosses a metadata block: it stops at the block, which the next read consumes.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (_bytesUntilMetadata == 0) {
			if (!readMetadata()) {
				return -1;
			}
			_bytesUntilMetadata = _metaInterval;
		}
		int n = in.read(buffer, offset, Math.min(length, _bytesUntilMetadata));
		if (n > 0) {
			_bytesUntilMetadata -= n;
		}
		return n;
	}

	@Override
	public long skip(long count) throws IOException {
		byte[] buffer = new byte[4096];
		long skipped = 0;
		while (skipped < count) {
			int n = read(buffer, 0, (int)Math.min(buffer.length, count - skipped));
			if (n < 0) {
				break;
			}
			skipped += n;
		}
		return skipped;
	}

	/**
	 * False at the end of the stream.
	 */
	private boolean readMetadata() throws IOException {
		int blocks = in.read();
		if (blocks < 0) {
			return false;
		}
		byte[] data = new byte[blocks * 16];
		int read = 0;
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				throw new EOFException("End of stream inside ICY metadata");
			}
			read += n;
		}
		if (data.length > 0) {
			Map<String, String> metadata = parseMetadata(new String(data, StandardCharsets.UTF_8));
			String title = metadata.get("StreamTitle");
			if (title != null) {
				_listener.onMetadataReceived(title, metadata);
			}
		}
		return true;
	}

	private static Map<String, String> parseMetadata(String text) {
		Map<String, String> metadata = new LinkedHashMap<>();
		Matcher matcher = FIELD.matcher(text.replace("\0", ""));
		while (matcher.find()) {
			metadata.put(matcher.group(1), matcher.group(2));
		}
		return metadata;
	}
}
