package com.quavaren.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a media run on Robolectric: the local server, an MP3 decoder for ExoPlayer
 * (a pass-through codec, as the device would have one), the system starting MediaService for the
 * intents the app sends, time passing, and a record of the player's broadcasts.
 */
public class MediaHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> broadcasts = new ArrayList<>();
	public ServiceController<MediaService> controller;
	public MediaService service;
	private int _startId = 0;

	public MediaHost() {
		LocalServer.ensureStarted();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 22050, 1)).build())
				.build());
		// Each MP3 frame of the stream (MPEG-2 layer III, mono) decodes to 576 samples of silence.
		ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(in, out) -> {
					in.position(in.limit());
					out.put(new byte[1152]);
				}));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{MediaService.ACTION_BUFFERING, MediaService.ACTION_PLAYING,
				MediaService.ACTION_PAUSED, MediaService.ACTION_STOPPED, MediaService.ACTION_NEW_SONG,
				MediaService.ACTION_TRITON_AD, MediaService.ACTION_DFP_AD,
				MediaService.ACTION_QUEUE_AUTOPLAY_ON, MediaService.ACTION_QUEUE_AUTOPLAY_OFF}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts the service (once) and hands it every intent sent with startService.
	 */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (controller == null) {
				controller = Robolectric.buildService(MediaService.class, intent).create();
				service = controller.get();
			}
			controller.withIntent(intent).startCommand(0, ++_startId);
		}
	}

	/**
	 * Delivers intents and lets time pass in 10 ms steps until the condition holds; false after
	 * timeoutMs of real time.
	 */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void idle() {
		runUntil(() -> true, 0);
	}

	public List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().substring("com.quavaren.media.".length()));
		}
		return actions;
	}

	public List<Song> songs() {
		List<Song> songs = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (MediaService.ACTION_NEW_SONG.equals(intent.getAction()) && intent.getParcelableExtra(MediaService.SONG) != null) {
				songs.add(intent.getParcelableExtra(MediaService.SONG));
			}
		}
		return songs;
	}

	public Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}
}
