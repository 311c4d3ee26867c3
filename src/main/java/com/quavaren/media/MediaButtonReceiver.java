package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Receives media-button broadcasts (registered in the manifest) and hands their key events to the
 * running MediaService.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	private static WeakReference<MediaService> _mediaService = new WeakReference<>(null);

	static void setMediaService(MediaService service) {
		_mediaService = new WeakReference<>(service);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MediaService service = _mediaService.get();
		if (service != null) {
			service.handleMediaKey(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
		}
	}
}
