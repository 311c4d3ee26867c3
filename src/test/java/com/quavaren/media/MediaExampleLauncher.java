package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example for the media library: plays the local ICY stream through
 * MediaService.playStream, prints each broadcast (state changes and new song titles) and stops
 * after two titles. Run with: mvn -B test -Dtest=MediaExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExampleLauncher {
	@Test
	public void run() {
		MediaHost host = new MediaHost();
		IntentFilter filter = new IntentFilter(MediaService.ACTION_BUFFERING);
		filter.addAction(MediaService.ACTION_PLAYING);
		filter.addAction(MediaService.ACTION_STOPPED);
		filter.addAction(MediaService.ACTION_NEW_SONG);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring("com.quavaren.media.".length());
				Song song = intent.getParcelableExtra(MediaService.SONG);
				System.out.println("[media] " + action + "  " + (song != null ?
						"artist=\"" + song.getArtistName() + "\" title=\"" + song.getTitle() + "\" art=" + song.getImageLink() :
						intent.getStringExtra(MediaService.STREAM_NAME) + " <" + intent.getStringExtra(MediaService.STREAM_URL) + ">"));
			}
		}, filter);

		MediaService.playStream(host.app, Uri.parse("http://127.0.0.1:8480/media/icy/wallaby"), "Wallaby live");
		host.runUntil(() -> host.songs().size() >= 2, 30000);
		MediaService.stop(host.app);
		host.idle();
		host.controller.destroy();
	}
}
