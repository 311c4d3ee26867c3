/*
 * Drives MediaService through its static starters, raw intents, media buttons, audio focus, system
 * broadcasts and direct callbacks. It then checks the recorded action broadcasts, published songs,
 * session state and the log lines written under the TritonPlayer and AppSdk tags. Playback runs
 * asynchronously, so most steps wait with runUntil on the recorded actions for up to 20 s rather
 * than asserting at once. setUp registers audio.mp3 with ShadowMediaPlayer so the shadow player
 * can prepare it. tearDown destroys the media controller if one exists.
 */
package com.quavaren.media;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MediaService from its static calls and intents, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
	private static final String FILES = "http://127.0.0.1:8480/media/files/";
	private static final String AUDIO = FILES + "audio.mp3";
	private MediaHost h;

	@Before
	public void setUp() {
		h = new MediaHost();
		// MediaInfo(1500, 0) gives a 1.5 s duration and no preparation delay, so the podcast and
		// queue tests reach completion quickly.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	@After
	public void tearDown() {
		if (h.controller != null) {
			h.controller.destroy();
		}
	}

	/**
	 * Counts are cumulative over the whole test, so each later wait for the same action must ask
	 * for a higher count, e.g. PLAYING 1, then 2, then 3.
	 */
	private boolean waitFor(String action, int count) {
		return h.runUntil(() -> h.actions().stream().filter(action::equals).count() >= count, 20000);
	}

	/** A media button as the system delivers it to the manifest's receiver. */
	private void press(int keyCode) {
		// Only an ACTION_DOWN event is sent; the receiver is called directly instead of through a
		// system broadcast.
		new MediaButtonReceiver().onReceive(h.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	private MediaControllerCompat session() throws Exception {
		// A fresh controller on the service's session token, used to read the session's playback
		// state.
		return new MediaControllerCompat(h.app, h.service.getSessionToken());
	}

	@Test // album art
	public void liveIcyStream_buffersPlaysAndPublishesSongsWithArt() {
		MediaService.playStream(h.app, Uri.parse("http://127.0.0.1:8480/media/icy/m1"), "Wallaby live");
		assertTrue(h.runUntil(() -> h.actions().contains("PLAYING") && !h.songs().isEmpty(), 20000));
		// BUFFERING is expected to be the very first action, before PLAYING.
		assertEquals("BUFFERING", h.actions().get(0));
		Song song = h.songs().get(0);
		assertEquals("The Kelpies", song.getArtistName());
		assertEquals("Harbour Lights", song.getTitle());
		// The album art link is expected to point at the image served by the local server.
		assertEquals(FILES + "art1.png", song.getImageLink());
		MediaService.stop(h.app);
		assertTrue(waitFor("STOPPED", 1));
	}

	@Test
	public void live365Stream_pollsTheMetadataFeed() {
		// The host in the path makes this a Live365 stream, so the song is expected to come from
		// the polled feed rather than from in-stream metadata.
		MediaService.playStream(h.app, Uri.parse(FILES + "live365.com/audio.mp3"), "Live365");
		assertTrue(h.runUntil(() -> !h.songs().isEmpty(), 20000));
		assertEquals("Harbour Lights", h.songs().get(0).getTitle());
		assertEquals(FILES + "art1.png", h.songs().get(0).getImageLink());
	}

	@Test
	public void podcastFromPls_pausesResumesCompletesInForeground() {
		MediaService.playPodcast(h.app, Uri.parse(FILES + "podcast.pls"), "Podcast");
		assertTrue(waitFor("PLAYING", 1));
		// The service plays the playlist's entry, while the PLAYING broadcast still carries the
		// playlist URL it was given.
		assertEquals(AUDIO, h.service.getStreamUrl());
		assertEquals(FILES + "podcast.pls", h.last(MediaService.ACTION_PLAYING).getStringExtra(MediaService.STREAM_URL));
		assertNotNull(shadowOf(h.service).getLastForegroundNotification());
		MediaService.pause(h.app);
		assertTrue(waitFor("PAUSED", 1));
		MediaService.resume(h.app);
		assertTrue(waitFor("PLAYING", 2));
		// No stop is sent here: the 1.5 s file plays out, and the stop is expected to be marked as
		// a completion.
		assertTrue(waitFor("STOPPED", 1));
		assertTrue(h.last(MediaService.ACTION_STOPPED).getBooleanExtra(MediaService.WAS_COMPLETED, false));
	}

	@Test
	public void localFile_playsThenErrorSetsSessionError() throws Exception {
		String file = "file:///data/episode.mp3";
		// A 60 s duration keeps this file from completing before the error is sent.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaService.playFile(h.app, Uri.parse(file), AUDIO, "Saved episode", null);
		assertTrue(waitFor("PLAYING", 1));
		assertEquals(file, h.service.getStreamUrl());
		MediaService.error(h.app, "Stream gone");
		h.idle();
		// The error must reach the session as STATE_ERROR with the given message.
		assertEquals(PlaybackStateCompat.STATE_ERROR, session().getPlaybackState().getState());
		assertEquals("Stream gone", session().getPlaybackState().getErrorMessage().toString());
	}

	@Test
	public void queue_autoplaysSkipsAndTogglesAutoplay() throws Exception {
		// The second item's URL differs only by a query so it counts as a separate source; that is
		// why it needs its own media info below.
		PlayQueue.getInstance().setItems(Arrays.asList(new QueueItem("One", AUDIO, null, null),
				new QueueItem("Two", AUDIO + "?2", null, null)), 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + "?2"), new ShadowMediaPlayer.MediaInfo(1500, 0));
		MediaService.queueAutoplayOn(h.app);
		MediaService.playQueue(h.app);
		assertTrue(waitFor("PLAYING", 2)); // first item completes, the second autoplays
		// The autoplayed item must report queue position 1.
		assertEquals(1, h.last(MediaService.ACTION_PLAYING).getIntExtra(MediaService.QUEUE_POSITION, -1));
		// Previous is expected to return to the first item, position 0.
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(waitFor("PLAYING", 3));
		assertEquals(0, h.last(MediaService.ACTION_PLAYING).getIntExtra(MediaService.QUEUE_POSITION, -1));
		// Autoplay is turned off with a raw intent rather than a static helper.
		h.app.startService(new Intent(MediaService.ACTION_QUEUE_AUTOPLAY_OFF, null, h.app, MediaService.class));
		assertTrue(waitFor("QUEUE_AUTOPLAY_OFF", 1));
		assertTrue(waitFor("STOPPED", 1)); // no autoplay: completion stops
		// With autoplay off, the stop is reported at the item that just finished, position 0.
		assertEquals(0, h.last(MediaService.ACTION_STOPPED).getIntExtra(MediaService.QUEUE_POSITION, -1));
	}

	@Test // createStationBundle (mount), equalBundles
	public void tritonStream_cuesAdsAndNielsen() {
		// This first call passes two extra JSON settings; the logs below confirm the Triton player
		// and the AppSdk session were started.
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "WLBYAAC", "tok", 7, "Triton", null, "ad",
				"{\"appid\":\"P123\"}", "{\"type\":\"radio\"}");
		assertTrue(waitFor("PLAYING", 1));
		// A plain mount is expected to play with no transport.
		assertTrue(logs("TritonPlayer").contains("play WLBYAAC transport=null"));
		assertTrue(logs("AppSdk").contains("session playing channel=Triton"));
		int states = h.broadcasts.size();
		// Repeating the station without the JSON settings must keep the player: exactly one new
		// broadcast, PLAYING, and no BUFFERING.
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "WLBYAAC", "tok", 7, "Triton", null, "ad");
		h.idle();
		assertEquals("PLAYING", h.actions().get(states)); // same settings: the player is kept
		assertEquals(states + 1, h.broadcasts.size());

		Bundle track = new Bundle();
		track.putString("cue_type", "track");
		track.putString("cue_title", "Paper Boats");
		track.putString("track_artist_name", "Mira Sol");
		// A track cue is expected to publish a song built from its title and artist fields.
		h.service.onCuePointReceived(null, track);
		Bundle ad = new Bundle();
		ad.putString("cue_type", "ad");
		// An ad cue without custom_scast_1 is expected to yield a Triton ad broadcast.
		h.service.onCuePointReceived(null, ad);
		ad.putString("custom_scast_1", "http://127.0.0.1:8480/media/dfp/drive-time");
		// The same bundle, now carrying a link, is expected to yield a DFP ad whose unit comes
		// from the server's response.
		h.service.onCuePointReceived(null, ad);
		assertTrue(waitFor("DFP_AD", 1));
		assertEquals("Mira Sol", h.songs().get(0).getArtistName());
		assertNotNull(h.last(MediaService.ACTION_TRITON_AD));
		assertEquals("/6499/wallaby/drive_time", h.last(MediaService.ACTION_DFP_AD).getStringExtra(MediaService.DFP_AD_UNIT));
		MediaService.stop(h.app);
		h.idle();
		// Stopping must also end the AppSdk session.
		assertTrue(logs("AppSdk").contains("session stopped"));
	}

	@Test // createStationBundle (mount, ":HLS", malformed), equalBundles (changed settings rebuild)
	public void tritonStationBundles() {
		// The ":HLS" suffix is expected to be removed from the mount and to select the hls
		// transport.
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "WLBYAAC:HLS", "tok", 7, "Triton", null, "ad");
		assertTrue(waitFor("PLAYING", 1));
		assertTrue(logs("TritonPlayer").contains("play WLBYAAC transport=hls"));
		// A different mount counts as changed settings, so the player is rebuilt and plays again.
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "WLBYMP3", "tok", 7, "Triton", null, "ad");
		assertTrue(waitFor("PLAYING", 2));
		assertTrue(logs("TritonPlayer").contains("play WLBYMP3 transport=null"));
		int states = h.broadcasts.size();
		// A mount containing "/" must produce no broadcast at all.
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "a/b", "tok", 7, "Triton", null, "ad");
		h.idle();
		assertEquals(states, h.broadcasts.size());
	}

	@Test
	public void controls_buttonsSessionFocusAndNoisyAudio() throws Exception {
		// A stop from the background comes through safeStart's foreground fallback.
		h.app.startService(new Intent(MediaService.ACTION_STOP, null, h.app, MediaService.class)
				.putExtra(MediaService.FORCE_FOREGROUND, true));
		h.idle();
		// Even a stop started this way is expected to post a foreground notification.
		assertNotNull(shadowOf(h.service).getLastForegroundNotification());
		MediaService.playPodcast(h.app, Uri.parse(AUDIO), "Podcast");
		assertTrue(waitFor("PLAYING", 1));
		// Play/pause toggles a playing stream to paused; PLAY then resumes it.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(waitFor("PAUSED", 1));
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(waitFor("PLAYING", 2));
		// The listener is taken from the service's last audio focus request, so the test fails if
		// the service never requested focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(h.app.getSystemService(
				AudioManager.class)).getLastAudioFocusRequest().listener;
		// A transient loss must pause, and a regained focus must resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(waitFor("PAUSED", 2));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(waitFor("PLAYING", 3));
		// The becoming-noisy broadcast must pause playback.
		h.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(waitFor("PAUSED", 3));
		MediaService.stop(h.app);
		assertTrue(waitFor("STOPPED", 1));
		// After a stop, restart is expected to play the same stream again.
		MediaService.restart(h.app);
		assertTrue(waitFor("PLAYING", 4));
	}

	@Test
	public void networkChange_restartsTheStream() {
		MediaService.playTritonStream(h.app, "Wallaby", "WLBY", "WLBYAAC", "tok", 7, "Triton", null, "ad");
		assertTrue(waitFor("PLAYING", 1));
		ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
		// Reporting a connected Wi-Fi network, then sending the connectivity broadcast, should
		// restart the stream: BUFFERING just before the new PLAYING.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor("PLAYING", 2));
		List<String> actions = h.actions();
		assertEquals("BUFFERING", actions.get(actions.size() - 2));
	}

	@Test // require list, ad breaks, URL decoding, TuneGenie
	public void initializeOnly_thenMetadataRules() {
		// Sent with the INITIALIZE action, this intent only prepares the stream. It sets a station
		// require list, disables album art and supplies a TuneGenie link.
		Intent init = MediaService.createPlayIntent(h.app, Uri.parse(AUDIO), 0,
				"Studio", null, " - ", true, new String[]{"WLBY"}, null, null)
				.setAction(MediaService.INITIALIZE).putExtra(MediaService.LOAD_ALBUM_ART, false)
				.putExtra(MediaService.TUNE_GENIE_LINK, "http://127.0.0.1:8480/media/tunegenie?station=m13");
		h.app.startService(init);
		h.idle();
		assertEquals(Arrays.asList("STOPPED"), h.actions()); // stops what played; no player, no buffering
		assertFalse(h.service.isPlaying());
		assertEquals(AUDIO, h.service.getStreamUrl());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // starts the initialized stream
		assertTrue(waitFor("PLAYING", 1));
		int before = h.broadcasts.size();
		// The station field KXYZ is not in the require list, and "BREAK - 30" marks an ad break;
		// each is expected to publish a blank song.
		h.service.onMetadataReceived("Other~Song~KXYZ~", null);
		h.service.onMetadataReceived("BREAK - 30~x~WLBY~", null);
		// The + and %20 escapes are expected to decode to spaces in the artist and title.
		h.service.onMetadataReceived("The+Kelpies~Harbour%20Lights~WLBY~", null);
		assertTrue(h.runUntil(() -> !h.songs().isEmpty(), 10000));
		List<Intent> newSongs = new ArrayList<>();
		for (Intent intent : h.broadcasts.subList(before, h.broadcasts.size())) {
			if (MediaService.ACTION_NEW_SONG.equals(intent.getAction())) {
				newSongs.add(intent);
			}
		}
		assertEquals(3, newSongs.size()); // two blanks, then the song
		// A blank song is broadcast without a SONG extra.
		assertNull(newSongs.get(1).getParcelableExtra(MediaService.SONG));
		Song song = h.songs().get(0);
		assertEquals("The Kelpies", song.getArtistName());
		// The info link is expected to combine the TuneGenie station with lower-case, hyphenated
		// artist and title.
		assertEquals("http://127.0.0.1:8480/media/tunegenie/m13/mx/the-kelpies/harbour-lights", song.getInfoLink());
	}

	/**
	 * Joins every message logged under the tag, one per line, so contains() can match any single
	 * message.
	 */
	private static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
