/*
 * Checks the parsing rules under the media service using fixed inputs: splitting a metadata title
 * into artist and title, removing metadata blocks from an ICY byte stream while reporting each
 * block's title, recognising playlist file names, and resolving a playlist to its first entry.
 * Only the playlist test needs the local server. It uses a recording DataSource, so the only thing
 * it checks is the URI the playlist source asks to open.
 */
package com.quavaren.media;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import server.LocalServer;

import static org.junit.Assert.*;

/** The rules beneath MediaService: title splitting, ICY block parsing and playlist files. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	@Test
	public void createFromMetadata_splitsAtTheFirstDelimiter() {
		// With a null delimiter the test expects a split at the first " - " only, so the second "
		// - " stays in the title.
		Song a = Song.createFromMetadata("Dune Choir - Slow Tide - Live", 0, "S", null, true);
		assertEquals("Dune Choir", a.getArtistName());
		assertEquals("Slow Tide - Live", a.getTitle());
		// With false the title comes first, so the text after the delimiter becomes the artist.
		Song b = Song.createFromMetadata("Slow Tide / Dune Choir", 0, "S", " / ", false);
		assertEquals("Dune Choir", b.getArtistName());
		assertEquals("Slow Tide", b.getTitle());
		// Text without the delimiter is expected to give an empty artist, not null, and the whole
		// text as the title.
		Song c = Song.createFromMetadata("Station jingle", 0, "S", " - ", true);
		assertEquals("", c.getArtistName());
		assertEquals("Station jingle", c.getTitle());
	}

	@Test
	public void icyStream_keepsAudioAndTitlesAcrossBlockBoundaries() throws Exception {
		// The metadata interval is 5: five audio bytes, a block, five bytes, an empty block, five
		// bytes, a block, then one trailing audio byte.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(new byte[]{1, 2, 3, 4, 5});
		// The apostrophe and semicolon inside the quotes must not end the title, because "It's;
		// here" is expected whole.
		raw.write(block("StreamTitle='It's; here';StreamUrl='';"));
		// The 0 between 10 and 11 is the length byte of an empty metadata block; it must be
		// dropped and must add no title.
		raw.write(new byte[]{6, 7, 8, 9, 10, 0, 11, 12, 13, 14, 15});
		raw.write(block("StreamTitle='A - B';"));
		raw.write(16);
		List<String> titles = new ArrayList<>();
		IcyInputStream in = new IcyInputStream(new ByteArrayInputStream(raw.toByteArray()), 5,
				(title, all) -> titles.add(title));
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// A 3-byte buffer does not divide the 5-byte interval, so reads end part-way through audio
		// runs and next to blocks.
		byte[] buffer = new byte[3];
		for (int n; (n = in.read(buffer, 0, 3)) != -1; ) {
			audio.write(buffer, 0, n);
		}
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, audio.toByteArray());
		assertEquals(Arrays.asList("It's; here", "A - B"), titles);
	}

	@Test
	public void inferIsPlaylist_plsAndM3uButNotHls() {
		// Matching ignores case, and .m3u8 (HLS) is not treated as a playlist; null gives false.
		assertTrue(PlaylistHttpDataSource.inferIsPlaylist("live.pls"));
		assertTrue(PlaylistHttpDataSource.inferIsPlaylist("LIVE.M3U"));
		assertFalse(PlaylistHttpDataSource.inferIsPlaylist("live.m3u8"));
		assertFalse(PlaylistHttpDataSource.inferIsPlaylist("live.mp3"));
		assertFalse(PlaylistHttpDataSource.inferIsPlaylist(null));
	}

	@Test
	public void playlistDataSource_opensTheFirstEntryOfPlsAndM3u() throws Exception {
		LocalServer.ensureStarted();
		for (String name : new String[]{"stream.pls", "stream.m3u"}) {
			List<Uri> opened = new ArrayList<>();
			// The upstream source records each spec it is asked to open and reports end of input
			// at once, so only the URI handed on is checked.
			DataSource upstream = new DataSource() {
				public void addTransferListener(TransferListener listener) { }
				public long open(DataSpec spec) { opened.add(spec.uri); return 0; }
				public int read(byte[] b, int off, int len) { return -1; }
				public Uri getUri() { return null; }
				public void close() { }
			};
			new PlaylistHttpDataSource(new OkHttpClient(), "test", upstream)
					.open(new DataSpec(Uri.parse("http://127.0.0.1:8480/media/files/" + name)));
			// Both playlist formats must resolve to the same first stream entry.
			assertEquals(Uri.parse("http://127.0.0.1:8480/media/icy/wallaby"), opened.get(0));
		}
	}

	/**
	 * Builds an ICY metadata block: one length byte counting 16-byte units, then the text
	 * zero-padded to that size; e.g. "StreamTitle='A - B';" is 20 bytes, giving (20+15)/16 = 2
	 * units and a 33-byte block.
	 */
	private static byte[] block(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
		// A single length byte limits a block to 255 units, i.e. 4080 bytes of text.
		block[0] = (byte)((bytes.length + 15) / 16);
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}
}
