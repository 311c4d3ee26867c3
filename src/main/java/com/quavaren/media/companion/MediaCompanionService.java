package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.MediaService;

/**
 * A service an app supplies to follow MediaService: it is told when MediaService binds to it and
 * when MediaService is destroyed.
 */
public abstract class MediaCompanionService extends Service {
	public class MediaCompanionBinder extends Binder {
		public MediaCompanionService getCompanionService() {
			return MediaCompanionService.this;
		}
	}

	private final MediaCompanionBinder _binder = new MediaCompanionBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	public abstract void onBoundToMediaService(MediaService mediaService);

	public abstract void onMediaServiceDestroyed(MediaService mediaService);
}
