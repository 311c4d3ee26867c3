/*
 * Builds and posts the media notification for MediaService, reading title, artist and the tap
 * target from the service's media session through a MediaControllerCompat. The first
 * startNotification moves the service to the foreground, and later calls only re-post under the
 * same id. stopNotification leaves the foreground, removes the notification and resets the state,
 * so the next start goes to the foreground again. The single action is a PendingIntent that sends
 * an action string back to MediaService.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quavaren.newmedialibrary.R;

/**
 * The media-style notification that keeps MediaService in the foreground. It shows the session's
 * current metadata and one action: stop (pause for podcasts) while playing, play otherwise.
 */
public class MediaNotificationManager {
	private static final String TAG = MediaNotificationManager.class.getSimpleName();
	/**
	 * The same id is used for startForeground and notify, so updates replace the foreground
	 * notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 4201;

	private final MediaService _service;
	private final NotificationManager _notificationManager;
	/**
	 * True between startNotification and stopNotification; it decides between startForeground and
	 * notify.
	 */
	private boolean _isStarted = false;

	public MediaNotificationManager(MediaService service) {
		_service = service;
		_notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the builder below uses the same channel id
		// string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			_notificationManager.createNotificationChannel(new NotificationChannel(
					service.getString(R.string.media_notification_channel_id),
					service.getString(R.string.media_notification_channel_name),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * The first call puts the service in the foreground; later calls only update the notification.
	 */
	public void startNotification() {
		Notification notification = buildNotification();
		if (_isStarted) {
			_notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			_service.startForeground(NOTIFICATION_ID, notification);
			_isStarted = true;
		}
	}

	/**
	 * Leaves the foreground and removes the notification; does nothing when it is not shown.
	 */
	public void stopNotification() {
		if (_isStarted) {
			// Cleared first so that a later startNotification calls startForeground again;
			// stopForeground(true) also removes the notification.
			_isStarted = false;
			_service.stopForeground(true);
		}
	}

	private Notification buildNotification() {
		MediaSessionCompat.Token token = _service.getSessionToken();
		MediaMetadataCompat metadata = null;
		PendingIntent contentIntent = null;
		// If the session cannot be reached, the notification is still built, just with no title,
		// text or tap target.
		try {
			MediaControllerCompat controller = new MediaControllerCompat(_service, token);
			metadata = controller.getMetadata();
			contentIntent = controller.getSessionActivity();
		} catch (RemoteException e) {
			Log.w(TAG, "Session not reachable for the notification: " + e.getMessage());
		}
		String title = null;
		String text = null;
		if (metadata != null) {
			title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
			text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
			// When there is no title, both fields switch to the display title and subtitle pair,
			// so the text never mixes an artist with a display title.
			if (title == null) {
				title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
				text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
			}
		}

		boolean playing = _service.isPlaying();
		// Example: a playing podcast gets ACTION_PAUSE and any other playing stream gets
		// ACTION_STOP; when not playing, a paused player gets ACTION_RESUME and anything else gets
		// ACTION_RESTART.
		String action = playing ?
				(_service.getStreamType() == MediaService.StreamType.PODCAST ? MediaService.ACTION_PAUSE : MediaService.ACTION_STOP) :
				(_service.isPaused() ? MediaService.ACTION_RESUME : MediaService.ACTION_RESTART);
		// The explicit intent names MediaService, so tapping the action starts that service with
		// the chosen action string.
		PendingIntent actionIntent = PendingIntent.getService(_service, 0,
				new Intent(action, null, _service, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification is ongoing only while playing; setShowActionsInCompactView(0) refers to
		// the single action added here.
		return new NotificationCompat.Builder(_service, _service.getString(R.string.media_notification_channel_id))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(playing)
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						_service.getString(playing ? R.string.media_notification_stop : R.string.media_notification_play),
						actionIntent)
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(token)
						.setShowActionsInCompactView(0))
				.build();
	}
}
