package com.quavaren.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All player, Volley and ICY callbacks land on this one instance, so they read and write the same
 * fields as the command methods; anything posted through _handler runs on the thread that
 * constructed the service, which is the main thread for an Android service.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, Response.ErrorListener, Response.Listener<String>, Player.EventListener,
		com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener, com.tritondigital.player.MediaPlayer.OnStateChangedListener,
		IcyInputStream.IcyMetadataListener {
	/**
	 * Commands arrive as these actions in onStartCommand, and state and metadata leave as local
	 * broadcasts whose extras use these keys, so receivers and intent builders must use the same
	 * strings.
	 */
	public static final String

			// State broadcasts
			ACTION_BUFFERING_UPDATE = "com.quavaren.media.BUFFERING_UPDATE",
			ACTION_BUFFERING = "com.quavaren.media.BUFFERING", ACTION_PLAYING = "com.quavaren.media.PLAYING",
			ACTION_STOPPED = "com.quavaren.media.STOPPED", ACTION_PAUSED = "com.quavaren.media.PAUSED",

			// Metadata broadcasts
			ACTION_NEW_SONG = "com.quavaren.media.NEW_SONG", ACTION_TRITON_AD = "com.quavaren.media.TRITON_AD",
			ACTION_DFP_AD = "com.quavaren.media.DFP_AD",

			// Play
			STREAM_TYPE = "com.quavaren.media.STREAM_TYPE", STREAM_URL = "com.quavaren.media.STREAM_URL",
			STREAM_NAME = "com.quavaren.media.STREAM_NAME", STREAM_ID = "com.quavaren.media.STREAM_ID",
			STREAM_IMAGE_LINK = "com.quavaren.media.STREAM_IMAGE_LINK", REMOTE_URI = "com.quavaren.media.REMOTE_URI",
			CAPTURE_METADATA = "com.quavaren.media.CAPTURE_METADATA",
			META_REQUIRE_LIST = "com.quavaren.media.META_REQUIRE_LIST",
			LOAD_ALBUM_ART = "com.quavaren.media.LOAD_ALBUM_ART", SONG = "com.quavaren.media.SONG",
			TRITON_CUE_POINT = "com.quavaren.media.TRITON_CUE_POINT", NIELSEN_APP_INFO = "com.quavaren.media.NIELSEN_APP_INFO",
			METADATA_DELIMITER = "com.quavaren.media.METADATA_DELIMITER", NIELSEN_METADATA = "com.quavaren.media.NIELSEN_METADATA",
			METADATA_ARTIST_FIRST = "com.quavaren.media.METADATA_ARTIST_FIRST",
			TUNE_GENIE_LINK = "com.quavaren.media.TUNE_GENIE_LINK",

			// DFP ad broadcast extras
			DFP_AD_UNIT = "com.quavaren.media.DFP_AD_UNIT", DFP_CART = "com.quavaren.media.DFP_CART",
			DFP_SIZE = "com.quavaren.media.DFP_SIZE",

			// Buffering/playing/stopped states
			BUFFERING_PERCENT = "com.quavaren.media.BUFFERING_PERCENT", WAS_COMPLETED = "com.quavaren.media.WAS_COMPLETED",
			WAS_ERROR = "com.quavaren.media.WAS_ERROR",

			// Play queue
			ACTION_PLAY_QUEUE = "com.quavaren.media.PLAY_QUEUE", QUEUE_POSITION = "com.quavaren.media.QUEUE_POSITION",

			// Commands
			ACTION_PLAY = "com.quavaren.media.PLAY", ACTION_RESTART = "com.quavaren.media.RESTART",
			ACTION_STOP = "com.quavaren.media.STOP", ACTION_PAUSE = "com.quavaren.media.PAUSE",
			ACTION_RESUME = "com.quavaren.media.RESUME",

			// Queue
			ACTION_QUEUE_AUTOPLAY_ON = "com.quavaren.media.QUEUE_AUTOPLAY_ON",
			ACTION_QUEUE_AUTOPLAY_OFF = "com.quavaren.media.QUEUE_AUTOPLAY_OFF",
			ACTION_QUEUE_AUTOPLAY_INFO = "com.quavaren.media.QUEUE_AUTOPLAY_INFO",

			// Error handling
			ACTION_ERROR = "com.quavaren.media.ERROR", ERROR_MESSAGE = "com.quavaren.media.ERROR_MESSAGE",

			// Playback
			INITIALIZE = "com.quavaren.media.INITIALIZE",

			// Packaged
			ADTS_STREAM = "com.quavaren.media.ADTS_STREAM",

			// Service start
			FORCE_FOREGROUND = "com.quavaren.media.service.FORCE_FOREGROUND";

	/**
	 * Selects the player: LIVE_STREAM builds an ExoPlayer, PODCAST a MediaPlayer, and TRITON is
	 * played by playTriton; the name travels as a string extra and onStartCommand reads it back
	 * with valueOf, which throws if STREAM_TYPE is missing from a play or initialize intent.
	 */
	public enum StreamType {
		LIVE_STREAM, PODCAST, TRITON
	}

	private static final String TAG = MediaService.class.getSimpleName();
	/**
	 * True only below Lollipop; there each gain of audio focus also registers MediaButtonReceiver
	 * with AudioManager, and cleanup unregisters it.
	 */
	private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	/**
	 * One meter shared by every data source factory and ExoPlayer instance in the process, so
	 * bandwidth estimates carry over from one stream to the next.
	 */
	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
	/**
	 * A static cookie store behind every OkHttp request, accepting cookies only from the server
	 * that sent them; because it outlives the service, cookies set by a stream server are sent
	 * again after the service is recreated in the same process.
	 */
	private static final CookieManager DEFAULT_COOKIE_MANAGER;
	/**
	 * Preferences file that holds the persisted "queue_autoplay" flag read in onCreate and written
	 * by setQueueAutoplay.
	 */
	private static final String PREFS_NAME = MediaService.class.getName();
	static {
		DEFAULT_COOKIE_MANAGER = new CookieManager();
		DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Returned by onBind so clients in the same process can call the public getters,
	 * handleMediaKey and setMediaSessionDelegate directly on the service.
	 */
	public class LocalBinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}
	}
	private final LocalBinder _binder = new LocalBinder();

	/**
	 * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY, which the platform sends when audio
	 * output is about to move to the speaker, e.g. headphones unplugged; it acts only while
	 * isPlaying reports true.
	 */
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				if (isPlaying()) {
					// A live stream is stopped rather than paused.
					if (_lastStreamType == StreamType.LIVE_STREAM) {
						stop();
					} else {
						pause();
					}
				}
			}
		}
	}

	/**
	 * Restarts live and Triton streams across network changes: a switch to another network type
	 * stops the stream and restarts it after 250 ms, and a lost connection stops it, reports
	 * buffering and waits up to 10 seconds for any connection before finally reporting stopped.
	 */
	private class ConnectivityActionReceiver extends BroadcastReceiver {
		private ConnectivityManager _connectivityManager;
		/**
		 * Type of the last active network seen, or -1 when none; a connected network whose type
		 * differs from this value counts as a switch.
		 */
		private int _lastNetworkType = -1;
		/**
		 * True while a network-triggered restart is pending; stopNormal, onCompletion and
		 * STATE_ENDED skip their stopped broadcast while it is set, and updatePlaybackState keeps
		 * reporting an active state so the session controls stay up during the gap.
		 */
		private boolean _wasPlayingBeforeNetworkAction = false;
		/**
		 * Fires 10,000 ms after a connection loss if no connection came back first: the pending
		 * restart is dropped and the stopped broadcast that was held back is finally sent.
		 */
		private Runnable _clearRestartRunnable = new Runnable() {
			@Override
			public void run() {
				_wasPlayingBeforeNetworkAction = false;
				broadcastStopped(false, false);
			}
		};

		private Runnable _restartRunnable = new Runnable() {
			@Override
			public void run() {
				restartLastStream();
			}
		};

		public boolean wasPlayingBeforeNetworkAction() {
			return _wasPlayingBeforeNetworkAction;
		}

		/**
		 * Cancels both delayed runnables and the pending flag; user stops and every new play or
		 * initialize call this first, so an earlier network event cannot restart a stream the user
		 * stopped or replaced.
		 */
		public void reset() {
			_handler.removeCallbacks(_restartRunnable);
			_handler.removeCallbacks(_clearRestartRunnable);
			_wasPlayingBeforeNetworkAction = false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fetched lazily on the first broadcast and kept for later ones.
			if (_connectivityManager == null) {
				_connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
			// A restart is pending: the first broadcast that shows any connected network cancels
			// the 10-second give-up timer and restarts at once; a broadcast without a connection
			// leaves the timer running.
			if (_wasPlayingBeforeNetworkAction) {
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
					_handler.removeCallbacks(_clearRestartRunnable);
					_wasPlayingBeforeNetworkAction = false;
					restartLastStream();
				}
				// Else keep waiting for a network connection
			} else if (_lastStreamType != StreamType.PODCAST && isPlaying()) {
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
					// Connected but on a different network type, e.g. Wi-Fi (type 1) to mobile
					// (type 0); the flag is set before stop() so stopNormal holds back its stopped
					// broadcast and the gap is shown only as buffering.
					if (activeNetworkInfo.getType() != _lastNetworkType) {
						_wasPlayingBeforeNetworkAction = true;
						stop();
						broadcastBuffering();

						_handler.postDelayed(_restartRunnable, 250);
					}
				} else {
					// In this branch stop() runs before the flag is set, so a stopped broadcast
					// goes out first and the buffering broadcast follows it.
					stop();
					_wasPlayingBeforeNetworkAction = true;
					_handler.postDelayed(_clearRestartRunnable, 10000L);
					broadcastBuffering();
				}
			}

			// Recorded on every broadcast, so after a drop (-1) the next connected network always
			// differs from the stored type.
			_lastNetworkType = activeNetworkInfo != null ? activeNetworkInfo.getType() : -1;
		}
	}

	// Holds a partial wake lock and a Wi-Fi lock while streaming
	private class WakeLockManager {
		/**
		 * Partial wake lock keeps the CPU running with the screen off; the ExoPlayer path relies
		 * on it, while MediaPlayer additionally gets its own wake mode in initializeMediaPlayer.
		 */
		private final PowerManager.WakeLock _powerLock;
		private final WifiManager.WifiLock _wifiLock;
		WakeLockManager() {
			Context context = getApplicationContext();
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			_powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// WIFI_MODE_FULL keeps the Wi-Fi radio active so streaming over Wi-Fi continues while
			// the device sleeps.
			_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		}

		/**
		 * Platform wake and Wi-Fi locks are reference counted by default, so the isHeld checks
		 * keep repeated acquires from stacking up counts that one release would not undo.
		 */
		@SuppressLint("WakelockTimeout")
		void acquire() {
			if (!_powerLock.isHeld()) {
				_powerLock.acquire();
			}
			if (!_wifiLock.isHeld()) {
				_wifiLock.acquire();
			}
		}

		/**
		 * Does nothing when the locks are not held, so stop, error and completion paths can all
		 * call it without tracking whether play acquired them.
		 */
		void release() {
			if (_powerLock.isHeld()) {
				_powerLock.release();
			}
			if (_wifiLock.isHeld()) {
				_wifiLock.release();
			}
		}
	}

	/**
	 * Handles the ad feed requested for a Triton ad cue that carries a custom tag; an error is
	 * passed on as a null response, so both outcomes clear _dfpAdRequest and go through
	 * DfpAd.parseFeed, and an ad is stored and broadcast only when parsing returns one.
	 */
	private class DfpAdListener implements Response.ErrorListener, Response.Listener<String> {
		@Override
		public void onErrorResponse(VolleyError e) {
			Log.e(TAG, "Error loading DFP ad link: " + e.getMessage(), e);
			onResponse(null);
		}

		@Override
		public void onResponse(String response) {
			_dfpAdRequest = null;
			DfpAd ad = DfpAd.parseFeed(response, _lastStreamName, _lastStreamId);
			if (ad != null) {
				addToPlaylist(ad);
				broadcastDfpAd(ad.getAdUnit(), ad.getSize(), ad.getCart());
			}
		}
	}

	/**
	 * Receives the polled custom metadata feed; each successful response schedules the next poll
	 * after the feed's refresh value in seconds, e.g. 30 gives 30,000 ms, while an error, a null
	 * result or a cleared URL ends the polling chain because only the success branch reposts.
	 */
	private class CustomMetadataListener implements Response.ErrorListener,
			Response.Listener<Live365Metadata> {
		@Override
		public void onErrorResponse(VolleyError e) {
			Log.e(TAG, "Error loading custom metadata: " + e.getMessage(), e);
		}

		@Override
		public void onResponse(Live365Metadata meta) {
			// _customMetadataUrl is nulled by stop and by every new play, so a response arriving
			// after either neither posts a song nor revives polling.
			if (meta != null && _customMetadataUrl != null) {
				onNewSong(new Song(meta.getArtist(), meta.getTitle(), meta.getAlbumArtLink(),
						_lastStreamId, _lastStreamName));
				_handler.postDelayed(_customMetadataHandler, meta.getRefresh() * 1000L);
			}
		}
	}

	/**
	 * Receives transport controls from the session (notification, lock screen, Bluetooth and
	 * similar); pause and stop on a non-podcast stream stop it, and play restarts it from the last
	 * URL.
	 */
	private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			// Key events are routed through handleMediaKey; a null intent or an unhandled key
			// returns false so the compat library's default handling runs.
			return mediaButtonEvent != null && handleMediaKey(mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
		}

		@Override
		public void onPlay() {
			// A podcast keeps its MediaPlayer and position when paused, so it resumes; other
			// stream types were stopped and released, so they are played again from the last URL.
			if (_lastStreamType == MediaService.StreamType.PODCAST) {
				resume();
			} else {
				restartLastStream();
			}
		}

		@Override
		public void onPause() {
			Log.d(TAG, "MediaSession onPause");
			if (_lastStreamType == MediaService.StreamType.PODCAST) {
				pause();
			} else {
				// Reset comes before stop so a pending network restart cannot bring back the
				// stream the user just stopped.
				_connectivityActionReceiver.reset();
				stop();
			}
		}

		@Override
		public void onSkipToNext() {
			// Skipping works only in queue mode with a neighbouring item; otherwise the default
			// callback, which does nothing, handles it.
			if (_isPlayingQueue && _queue.hasNext()) {
				_queue.moveToNext();
				playQueue();
			} else {
				super.onSkipToNext();
			}
		}

		@Override
		public void onSkipToPrevious() {
			if (_isPlayingQueue && _queue.hasPrevious()) {
				_queue.moveToPrevious();
				playQueue();
			} else {
				super.onSkipToPrevious();
			}
		}

		@Override
		public void onStop() {
			Log.d(TAG, "MediaSession onStop");
			if (_lastStreamType == MediaService.StreamType.PODCAST) {
				pause();
			} else {
				_connectivityActionReceiver.reset();
				stop();
			}
		}

		@Override
		public void onSeekTo(long pos) {
			// The session uses a long position while the players take int milliseconds; values
			// above Integer.MAX_VALUE (about 24.8 days) would wrap on this cast.
			seekTo((int)pos);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			// The delegate gets the first chance; with no delegate, or when it returns false, the
			// default callback handles the request.
			if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras)) {
				super.onPlayFromMediaId(mediaId, extras);
			}
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromSearch(query, extras)) {
				super.onPlayFromSearch(query, extras);
			}
		}

		@Override
		public void onPlayFromUri(Uri uri, Bundle bundle) {
			if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, bundle)) {
				super.onPlayFromUri(uri, bundle);
			}
		}

	}

	/**
	 * Reads and parses a playlist on a background thread; play and initializeOnly subclass it
	 * anonymously so onPostExecute, which runs on the main thread, can feed the resolved URL back
	 * into them.
	 */
	private static class LoadPlsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return parsePls(params[0]);
		}
	}

	private static class LoadM3uTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return parseM3u(params[0]);
		}
	}

	/**
	 * Closes an AppSdk on its own thread so the caller does not wait for close; the thread keeps
	 * its own reference because callers null the _nielsen field right after starting it.
	 */
	private class NielsenCloserThread extends Thread {
		private final AppSdk _nielsen;

		NielsenCloserThread(AppSdk nielsen) {
			super("NielsenCloserThread");
			_nielsen = nielsen;
			Log.d(TAG, "NielsenCloserThread created");
		}

		@Override
		public void run() {
			Log.d(TAG, "NielsenCloserThread started");
			_nielsen.close();
			Log.d(TAG, "NielsenCloserThread ended");
		}
	}

	/**
	 * Reports the wall-clock time in whole seconds as the playhead every 2 seconds for as long as
	 * a live session runs; e.g. a clock value of 12,345 ms is reported as 12.
	 */
	private class PlayerPositionUpdaterThread extends Thread {
		PlayerPositionUpdaterThread() {
			super("PlayerPositionUpdater");
		}

		@Override
		public void run() {
			AppSdk nielsen;
			// The volatile field is read into a local on each pass, so the loop ends once
			// clearNielsen or cleanup nulls the field and the call never sees it become null
			// midway.
			while (!isInterrupted() && (nielsen = _nielsen) != null) {
				long seconds = new Date().getTime() / 1000;
				nielsen.setPlayheadPosition(seconds);
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Looks a song up in two steps: the configured link returns the station's latest item, and if
	 * its artist or title matches, the song gets an info link and, when album art is wanted and
	 * missing, a second request fetches artwork; every path ends in finish, which stores and
	 * broadcasts the song, unless the request is cancelled, as Volley then delivers no callback.
	 */
	private class TuneGenieRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
		private final Song _song;
		private JsonObjectRequest _request;
		private boolean _isFirstRequest = true;

		TuneGenieRequest(Song song) {
			_song = song;
			// Without a link no request is made and add() delivers the song immediately through
			// finish.
			if (TextUtils.isEmpty(_lastTuneGenieLink)) {
				_request = null;
			} else {
				_request = new JsonObjectRequest(Request.Method.GET, _lastTuneGenieLink,
						null, this, this);
			}
		}

		void add() {
			if (_request == null) {
				finish();
			} else {
				_requestQueue.add(_request);
			}
		}

		void cancel() {
			if (_request != null) {
				_request.cancel();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
			finish();
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				// Both responses arrive at this same listener, so this flag tells the item lookup
				// apart from the artwork lookup that follows it.
				if (_isFirstRequest) {
					_isFirstRequest = false;

					String baseUrl = response
							.getJSONObject("meta")
							.getString("base_url");

					JSONObject info = response
							.getJSONArray("response")
							.getJSONObject(0);

					// Lower-casing with Locale.US on both sides makes the match case-insensitive
					// regardless of the device locale.
					String artist = info.getString("artist").toLowerCase(Locale.US);
					String song = info.getString("song").toLowerCase(Locale.US);

					// A match needs only one side: the response artist containing the song's
					// artist, or the response title containing its title, e.g. "hello (remix)"
					// matches a title "Hello"; an empty artist or title on the Song matches any
					// response because contains("") is true.
					if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) ||
							song.contains(_song.getTitle().toLowerCase(Locale.US))) {

						_song.setInfoLink(baseUrl + "/mx" + info.getString("songlink"));
						if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
							// The artwork request reuses the encoded query of the configured link
							// and adds the sslg and aslg values from the matched item, so the same
							// station parameters apply to both requests.
							Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/")
									.buildUpon()
									.encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery())
									.appendQueryParameter("sslg", info.getString("sslg"))
									.appendQueryParameter("aslg", info.getString("aslg"))
									.build();

							_request = new JsonObjectRequest(Request.Method.GET, uri.toString(),
									null, this, this);
							_requestQueue.add(_request);
							// Returning here skips finish, so the song is delivered only once,
							// after the artwork response or its error.
							return;
						}
					}
				} else {
					String art = response
							.getJSONObject("response")
							.getString("artwork");
					// Only values starting with "http" replace the image link; anything else
					// leaves the song's current image, which may still be empty.
					if (art.startsWith("http")) {
						_song.setImageLink(art);
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
			}

			// Reached after an unmatched first response, after the artwork response, or after a
			// parse failure, so the song is delivered with whatever was found.
			finish();
		}

		/**
		 * Ends each lookup the same way onNewSong's direct path does: the song is stored in the
		 * playlist and then pushed to the session and receivers.
		 */
		private void finish() {
			addToPlaylist(_song);
			broadcastMetadata(_song);
		}
	}

	/**
	 * Builds a play intent like createPlayIntent but lets the caller switch off metadata capture
	 * or album art and add TuneGenie and ADTS extras; the defaults match createPlayIntent's: live
	 * stream, capture and art on, " - " delimiter, artist first.
	 */
	public static class PlayStreamCommandBuilder {
		private final Context _context;
		private final String _streamName;
		private final Uri _streamUri;
		private int _streamId = 0;
		private String _imageLink;
		private String[] _metaRequireList;
		private boolean _captureMetadata = true;
		private boolean _loadAlbumArt = true;
		private String _metadataDelimiter = " - ";
		private boolean _isArtistFirst = true;
		private StreamType _streamType = StreamType.LIVE_STREAM;
		private String _nielsenAppInfo;
		private String _nielsenMetadata;
		private boolean _initializeOnly = false;
		private String _tuneGenieLink;
		private String _adtsStream;

		public PlayStreamCommandBuilder(Context context, Uri streamUri, String streamName ) {
			_context = context;
			_streamUri = streamUri;
			_streamName = streamName;
		}

		public PlayStreamCommandBuilder setStreamId(int id) {
			_streamId = id;
			return this;
		}

		public PlayStreamCommandBuilder setImageLink(String imageLink) {
			_imageLink = imageLink;
			return this;
		}

		/**
		 * Both values are needed together: initializeNielsen clears any measurement session when
		 * either one is null.
		 */
		public PlayStreamCommandBuilder setNeilsenInfo(String appInfo, String metadata) {
			_nielsenAppInfo = appInfo;
			_nielsenMetadata = metadata;
			return this;
		}

		public PlayStreamCommandBuilder setCaptureMetadata(boolean capture) {
			_captureMetadata = capture;
			return this;
		}

		public PlayStreamCommandBuilder setLoadAlbumArt(boolean load) {
			_loadAlbumArt = load;
			return this;
		}

		/**
		 * The delimiter and order are handed to Song.createFromMetadata to split ICY titles, e.g.
		 * "A - B" with artist first gives artist A and title B.
		 */
		public PlayStreamCommandBuilder setMetadataDelimiter(String delimiter, boolean artistFirst) {
			_metadataDelimiter = delimiter;
			_isArtistFirst = artistFirst;
			return this;
		}

		public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
			_tuneGenieLink = tuneGenieLink;
			return this;
		}

		/**
		 * When set to a non-empty URL, onStartCommand plays this URL instead of the intent's data
		 * URI, keeps the data URI as the remote URL unless REMOTE_URI is present, and marks the
		 * stream as packaged.
		 */
		public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
			_adtsStream = adtsStream;
			return this;
		}

		/**
		 * Every extra is put even when its value is null; Intent.hasExtra is then true, so
		 * onStartCommand always takes its Nielsen and TuneGenie branches for these intents, which
		 * clear the session or link when the value is null.
		 */
		public Intent build() {
			return new Intent(_initializeOnly ? INITIALIZE : ACTION_PLAY, _streamUri, _context, MediaService.class)
					.putExtra(STREAM_ID, _streamId)
					.putExtra(STREAM_NAME, _streamName)
					.putExtra(STREAM_IMAGE_LINK, _imageLink)
					.putExtra(STREAM_TYPE, _streamType.name())
					.putExtra(CAPTURE_METADATA, _captureMetadata)
					.putExtra(LOAD_ALBUM_ART, _loadAlbumArt)
					.putExtra(METADATA_DELIMITER, _metadataDelimiter)
					.putExtra(METADATA_ARTIST_FIRST, _isArtistFirst)
					.putExtra(META_REQUIRE_LIST, _metaRequireList)
					.putExtra(NIELSEN_APP_INFO, _nielsenAppInfo)
					.putExtra(NIELSEN_METADATA, _nielsenMetadata)
					.putExtra(TUNE_GENIE_LINK, _tuneGenieLink)
					.putExtra(ADTS_STREAM, _adtsStream);
		}

		/**
		 * startForegroundService requires the service to enter the foreground soon; the play
		 * path's buffering broadcast runs updatePlaybackState, which starts the notification.
		 */
		public void execute() {
			ContextCompat.startForegroundService(_context, build());
		}
	}

	private final DfpAdListener _dfpAdListener = new DfpAdListener();
	private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();

	/**
	 * Created while the service is constructed on the main thread, so the network runnables,
	 * metadata polling and the FORCE_FOREGROUND notification post all run there, alongside
	 * onStartCommand.
	 */
	private final Handler _handler = new Handler();

	private WakeLockManager _wakeLockManager;

	private ImageLoader _imageLoader;
	private RequestQueue _requestQueue;
	private AlbumArtLinkRequest _albumArtLinkRequest;
	private StringRequest _dfpAdRequest;
	private OkHttpClient _okHttpClient;
	private String _userAgent;
	private DataSource.Factory _mediaDataSourceFactory;
	private DataSource.Factory _playlistDataSourceFactory;
	private MediaPlayer _mediaPlayer;
	private SimpleExoPlayer _exoPlayer;
	private TritonPlayer _tritonPlayer;
	private MediaSessionCompat _mediaSession;
	private MediaSessionDelegate _mediaSessionDelegate;
	private ComponentName _mediaEventReceiver;
	private MediaNotificationManager _mediaNotificationManager;
	private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
	private ConnectivityActionReceiver _connectivityActionReceiver;
	private SongManager _songManager;
	/**
	 * Last accepted ICY title after filtering and decoding; play resets it to "", while playTriton
	 * sets it to null.
	 */
	private String _lastMetadata = "";
	private Song _lastSong;
	private PlaylistItem _lastAd;
	private String _lastStreamUrl;
	/**
	 * URL the caller asked for, e.g. a .pls address, while _lastStreamUrl holds what is actually
	 * played after playlist parsing; broadcasts report this one so receivers can match their
	 * request, and play compares against both to detect a repeat request.
	 */
	private String _originalStreamUrl;
	private int _lastStreamId = 0;
	private String _lastStreamName;
	private String _lastStreamImageLink;
	/**
	 * Null until the first play or initialize, which is why each broadcast checks it before
	 * calling name().
	 */
	private StreamType _lastStreamType;
	private String _lastMetadataDelimiter = " - ";
	private boolean _lastMetadataArtistFirst = true;
	/**
	 * Compiled by buildRequireMetaPattern; when non-null, ICY titles that do not contain any
	 * required marker are discarded.
	 */
	private Pattern _lastRequireMetaPattern;
	private boolean _lastCaptureMetadata = false;
	private boolean _lastLoadAlbumArt = false;
	private boolean _lastIsAdtsStream = false;
	/**
	 * True from the start of play until the player reports ready, prepared, playing or an error;
	 * while set, isPlaying reports true and stop only cancels the pending start.
	 */
	private boolean _isPreparing = false;
	/**
	 * Set when pause arrives during preparation; the ready callback then broadcasts paused instead
	 * of playing.
	 */
	private boolean _pauseWhenPrepared = false;
	private boolean _isPaused = false;
	/**
	 * Set by stop during preparation; ready callbacks then stop the player and the playlist tasks
	 * drop their result instead of playing it.
	 */
	private boolean _isCancelled = false;
	private boolean _wasCompleted = false;
	private boolean _hasAudioFocus = false;
	/**
	 * Set when a transient focus loss stopped or paused playback, so the next focus gain resumes
	 * or replays the stream.
	 */
	private boolean _wasPlayingBeforeAudioFocusLoss = false;
	/**
	 * Set when playback was lowered to 10% volume for a duckable focus loss, so a later gain
	 * restores full volume.
	 */
	private boolean _didDuckForAudioFocusLoss = false;
	/**
	 * Persisted in preferences; when on, the end of a queue item moves on to the next one.
	 */
	private boolean _queueAutoplay;
	/**
	 * True from playQueue until the next ACTION_PLAY or INITIALIZE; enables skip actions and adds
	 * QUEUE_POSITION to the state broadcasts.
	 */
	private boolean _isPlayingQueue = false;
	/**
	 * Non-null while the custom metadata feed is being polled; stop and each new play clear it,
	 * which ends the polling chain.
	 */
	private String _customMetadataUrl;
	private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
	private MediaCompanionService _companionService;
	private ServiceConnection _companionServiceConnection;
	private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
	private PlayQueue _queue;
	private String _originalRemoteUrl;
	private Map<String, String> _fullMetadata;
	private String _nielsenAppInfo;
	private JSONObject _nielsenMetadata;
	/**
	 * Volatile because PlayerPositionUpdaterThread reads it from its own thread while the main
	 * thread replaces or nulls it.
	 */
	private volatile AppSdk _nielsen;
	private String _lastTuneGenieLink;
	private TuneGenieRequest _tuneGenieRequest;

	/**
	 * On Android O and later, startService throws IllegalStateException while the app is in the
	 * background; the fallback uses startForegroundService with FORCE_FOREGROUND so onStartCommand
	 * posts the notification, and older versions rethrow.
	 */
	public static void safeStart(Context context) {
		try {
			context.startService(new Intent(context, MediaService.class));
			Log.d(TAG, "safeStart service started normal");
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(new Intent(context, MediaService.class).putExtra(FORCE_FOREGROUND, true));
				Log.d(TAG, "safeStart service started as foreground");
			} else {
				throw e;
			}
		}
	}
	
	public static void safeStart(Context context, Intent intent) {
		try {
			context.startService(intent);
			Log.d(TAG, "safeStart service started normal");
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The copy keeps the caller's intent free of the extra. Its action is kept, so
				// onStartCommand runs the action and then enters the foreground.
				context.startForegroundService(new Intent(intent).putExtra(FORCE_FOREGROUND, true));
				Log.d(TAG, "safeStart service started as foreground");
			} else {
				throw e;
			}
		}
	}

	/**
	 * Packs the four Triton values into "triton:broadcaster/station/mount/token" with adId as the
	 * fragment; createStationBundle later splits the middle on "/", so none of the four may
	 * contain "/" or the bundle is not built.
	 */
	public static Uri buildTritonUri(String broadcaster, String station, String mount,
	                                 String token, String adId) {
		String uriString = String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s",
				broadcaster, station, mount, token);
		return Uri.fromParts("triton", uriString, adId);
	}

	/**
	 * Goes through playStream, which marks the intent LIVE_STREAM; onStartCommand sees the triton
	 * scheme and calls playTriton before the stream type is read.
	 */
	public static void playTritonStream(Context context, String broadcaster, String station,
	                                    String mount, String token, int streamId,
	                                    String streamName, String imageLink, String adId) {
		Uri uri = buildTritonUri(broadcaster, station, mount, token, adId);
		playStream(context, uri, streamId, streamName, imageLink,
				" - ", true, null, null, null);
	}

	public static void playTritonStream(Context context, String broadcaster, String station,
	                                    String mount, String token, int streamId,
	                                    String streamName, String imageLink, String adId,
	                                    String nielsenAppInfo, String nielsenMetadata) {
		Uri uri = buildTritonUri(broadcaster, station, mount, token, adId);
		playStream(context, uri, streamId, streamName, imageLink,
				" - ", true, null, nielsenAppInfo, nielsenMetadata);
	}

	public static Intent createTritonPlayIntent(Context context, String broadcaster,
	                                            String station, String mount, String token,
	                                            int streamId, String streamName, String imageLink,
	                                            String adId) {
		return createTritonPlayIntent(context, broadcaster, station, mount, token,
				streamId, streamName, imageLink, adId, null, null);
	}

	public static Intent createTritonPlayIntent(Context context, String broadcaster,
	                                            String station, String mount, String token,
	                                            int streamId, String streamName, String imageLink,
	                                            String adId,
	                                            String nielsenAppInfo, String nielsenMetadata) {
		Uri uri = buildTritonUri(broadcaster, station, mount, token, adId);
		return createPlayIntent(context, uri, streamId, streamName, imageLink,
				" - ", true, null, nielsenAppInfo, nielsenMetadata);
	}

	public static void playStream(Context context, Uri streamUri, String streamName) {
		playStream(context, streamUri, 0, streamName, null, " - ", true,
				null, null, null);
	}

	public static void playStream(Context context, Uri streamUri, int streamId, String streamName,
								  String imageLink, String metadataDelimiter, boolean artistFirst,
								  String[] metaRequireList, String nielsenAppInfo, String nielsenMetadata) {
		Intent intent = createPlayIntent(context, streamUri, streamId, streamName, imageLink,
				metadataDelimiter, artistFirst, metaRequireList, nielsenAppInfo, nielsenMetadata);
		safeStart(context, intent);
	}

	/**
	 * Always a live stream with metadata capture and album art on; the Nielsen extras are put even
	 * when null, so onStartCommand passes them to initializeNielsen, which clears the session if
	 * either is null.
	 */
	public static Intent createPlayIntent(Context context, Uri streamUri, int streamId, String streamName,
										  String imageLink, String metadataDelimiter, boolean artistFirst,
										  String[] metaRequireList, String nielsenAppInfo, String nielsenMetadata) {
		return new Intent(ACTION_PLAY, streamUri, context, MediaService.class)
				.putExtra(STREAM_ID, streamId)
				.putExtra(STREAM_NAME, streamName)
				.putExtra(STREAM_IMAGE_LINK, imageLink)
				.putExtra(STREAM_TYPE, StreamType.LIVE_STREAM.name())
				.putExtra(CAPTURE_METADATA, true)
				.putExtra(LOAD_ALBUM_ART, true)
				.putExtra(METADATA_DELIMITER, metadataDelimiter)
				.putExtra(METADATA_ARTIST_FIRST, artistFirst)
				.putExtra(META_REQUIRE_LIST, metaRequireList)
				.putExtra(NIELSEN_APP_INFO, nielsenAppInfo)
				.putExtra(NIELSEN_METADATA, nielsenMetadata);
	}

	/**
	 * Podcasts play through MediaPlayer with metadata capture and album-art lookup off; having no
	 * Nielsen extra, the intent clears any measurement session.
	 */
	public static void playPodcast(Context context, Uri streamUri, String streamName) {
		playPodcast(context, streamUri, streamName, null);
	}

	public static void playPodcast(Context context, Uri streamUri, String streamName, String imageLink) {
		safeStart(context, new Intent(ACTION_PLAY, streamUri, context, MediaService.class)
				.putExtra(STREAM_NAME, streamName)
				.putExtra(STREAM_IMAGE_LINK, imageLink)
				.putExtra(STREAM_TYPE, StreamType.PODCAST.name())
				.putExtra(CAPTURE_METADATA, false)
				.putExtra(LOAD_ALBUM_ART, false));
	}

	/**
	 * streamUri is what is played, typically a local file, while remoteUri is kept in
	 * _originalRemoteUrl for the current item.
	 */
	public static void playFile(Context context, Uri streamUri, String remoteUri, String streamName, String imageLink) {
		safeStart(context, new Intent(ACTION_PLAY, streamUri, context, MediaService.class)
				.putExtra(STREAM_NAME, streamName)
				.putExtra(STREAM_IMAGE_LINK, imageLink)
				.putExtra(STREAM_TYPE, StreamType.PODCAST.name())
				.putExtra(REMOTE_URI, remoteUri)
				.putExtra(CAPTURE_METADATA, false)
				.putExtra(LOAD_ALBUM_ART, false));
	}

	/**
	 * Plays the current item of the shared PlayQueue; an empty queue plays nothing and sends no
	 * broadcast.
	 */
	public static void playQueue(Context context) {
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_PLAY_QUEUE);
		safeStart(context, intent);
	}

	public static void restart(Context context) {
		safeStart(context, new Intent(ACTION_RESTART, null, context, MediaService.class));
	}

	public static void stop(Context context) {
		safeStart(context, new Intent(ACTION_STOP, null, context, MediaService.class));
	}

	public static void pause(Context context) {
		safeStart(context, new Intent(ACTION_PAUSE, null, context, MediaService.class));
	}

	public static void resume(Context context) {
		safeStart(context, new Intent(ACTION_RESUME, null, context, MediaService.class));
	}

	public static void queueAutoplayOn(Context context) {
		safeStart(context, new Intent(ACTION_QUEUE_AUTOPLAY_ON, null, context, MediaService.class));
	}

	/**
	 * Makes the service pause a podcast or stop a stream and then put the session into the error
	 * state with this message.
	 */
	public static void error(Context context, String message) {
		safeStart(context, new Intent(ACTION_ERROR, null, context, MediaService.class)
				.putExtra(ERROR_MESSAGE, message));
	}

	/**
	 * Order matters: the OkHttp client and user agent must exist before buildDataSourceFactory
	 * uses them, the request queue before the image loader, and _mediaEventReceiver before
	 * createMediaSession passes it to the session.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		_wakeLockManager = new WakeLockManager();
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
		// A resource flag can restrict OkHttp to HTTP/1.1 for all stream and playlist requests.
		if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
			builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
		}
		_okHttpClient = builder.build();
		_userAgent = Util.getUserAgent(this, getString(R.string.app_name));
		buildDataSourceFactory(true);

		_requestQueue = QuavaRenVolley.newRequestQueue(this);
		_imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

		_mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		createMediaSession();
		// The session activity opens the app's launcher activity; CLEAR_TOP brings an existing
		// instance forward instead of stacking a new one.
		Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (mainIntent != null) {
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(),
					0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		_mediaNotificationManager = new MediaNotificationManager(this);
		_songManager = SongManager.getInstance(this);
		_noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		_connectivityActionReceiver = new ConnectivityActionReceiver();
		registerReceiver(_connectivityActionReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Autoplay defaults to on until the user turns it off once.
		_queueAutoplay = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("queue_autoplay", true);

		// The companion service is bound only when the Application implements
		// MediaCompanionApplication; onDestroy unbinds it.
		if (getApplication() instanceof MediaCompanionApplication) {
			initializeCompanionService((MediaCompanionApplication)getApplication());
		}
	}

	/**
	 * Removing the app's task stops the service, and onDestroy then releases players, receivers
	 * and locks.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d(TAG, "onTaskRemoved");
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The companion is told before the unbind so it can still use this service reference.
		if (_companionService != null) {
			_companionService.onMediaServiceDestroyed(this);
			_companionService = null;
		}
		if (_companionServiceConnection != null) {
			unbindService(_companionServiceConnection);
		}

		cleanup();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	/**
	 * The notification is hidden only when nothing is playing; returning true asks the system to
	 * call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (!isPlaying()) {
			_mediaNotificationManager.stopNotification();
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
					case ACTION_PLAY_QUEUE: {
						playQueue();
						break;
					}
					case ACTION_PLAY: {
						// A direct play request leaves queue mode, so skip actions and queue
						// autoplay end.
						_isPlayingQueue = false;
						// The measurement session is set up before playback starts so
						// startNielsen, called when the player is ready, uses the new app info and
						// metadata.
						if (intent.hasExtra(NIELSEN_APP_INFO)) {
							initializeNielsen(intent.getStringExtra(NIELSEN_APP_INFO),
									intent.getStringExtra(NIELSEN_METADATA));
						} else {
							clearNielsen();
						}
						if (intent.hasExtra(TUNE_GENIE_LINK)) {
							_lastTuneGenieLink = intent.getStringExtra(TUNE_GENIE_LINK);
						} else {
							_lastTuneGenieLink = null;
						}

						_originalRemoteUrl = intent.getStringExtra(REMOTE_URI);

						// A triton: URI goes to playTriton, so STREAM_TYPE, metadata and packaged
						// extras are ignored for it.
						if (intent.getData() != null && "triton".equals(intent.getData().getScheme())) {
							playTriton(intent.getData(),
									intent.getIntExtra(STREAM_ID, 0),
									intent.getStringExtra(STREAM_NAME),
									intent.getStringExtra(STREAM_IMAGE_LINK));
						} else {
							String adtsStream = intent.getStringExtra(ADTS_STREAM);
							boolean isPackaged = false;
							// With an ADTS URL the packaged stream is what plays, and the data URI
							// is kept as the remote URL unless REMOTE_URI already supplied one.
							if (!TextUtils.isEmpty(adtsStream)) {
								isPackaged = true;
								if (TextUtils.isEmpty(_originalRemoteUrl)) {
									_originalRemoteUrl = intent.getDataString();
								}
							}
							// The last argument true marks a fresh request, so _originalStreamUrl
							// is replaced; the recursive call after playlist parsing passes false
							// to keep it.
							play(isPackaged ? adtsStream : intent.getDataString(),
									StreamType.valueOf(intent.getStringExtra(STREAM_TYPE)),
									intent.getIntExtra(STREAM_ID, 0),
									intent.getStringExtra(STREAM_NAME),
									intent.getStringExtra(STREAM_IMAGE_LINK),
									intent.getBooleanExtra(CAPTURE_METADATA, false),
									intent.getBooleanExtra(LOAD_ALBUM_ART, false),
									intent.getStringExtra(METADATA_DELIMITER),
									intent.getBooleanExtra(METADATA_ARTIST_FIRST, true),
									buildRequireMetaPattern(intent.getStringArrayExtra(META_REQUIRE_LIST)),
									isPackaged, true);
						}

						break;
					}
					case ACTION_STOP: {
						// Reset comes before stop so a pending network restart cannot undo the
						// user's stop.
						_connectivityActionReceiver.reset();
						stop();
						break;
					}
					case ACTION_PAUSE: {
						pause();
						break;
					}
					case ACTION_RESUME: {
						resume();
						break;
					}
					case ACTION_RESTART: {
						restartLastStream();
						break;
					}
					case ACTION_QUEUE_AUTOPLAY_ON: {
						setQueueAutoplay(true);
						break;
					}
					case ACTION_QUEUE_AUTOPLAY_OFF: {
						setQueueAutoplay(false);
						break;
					}
					case ACTION_QUEUE_AUTOPLAY_INFO: {
						broadcastQueueAutoPlay();
						break;
					}
					case ACTION_ERROR: {
						error(intent.getStringExtra(ERROR_MESSAGE));
						break;
					}
					case INITIALIZE: {
						// Stops whatever is playing and records the new stream without creating a
						// player; a later play or restart command uses the stored values. A
						// triton: URI is not routed to playTriton here.
						stop();
						_isPlayingQueue = false;
						if (intent.hasExtra(NIELSEN_APP_INFO)) {
							initializeNielsen(intent.getStringExtra(NIELSEN_APP_INFO),
									intent.getStringExtra(NIELSEN_METADATA));
						} else {
							clearNielsen();
						}
						if (intent.hasExtra(TUNE_GENIE_LINK)) {
							_lastTuneGenieLink = intent.getStringExtra(TUNE_GENIE_LINK);
						} else {
							_lastTuneGenieLink = null;
						}

						_originalRemoteUrl = intent.getStringExtra(REMOTE_URI);

						String adtsStream = intent.getStringExtra(ADTS_STREAM);
						boolean isPackaged = false;
						if (!TextUtils.isEmpty(adtsStream)) {
							isPackaged = true;
							if (TextUtils.isEmpty(_originalRemoteUrl)) {
								_originalRemoteUrl = intent.getDataString();
							}
						}
						initializeOnly(isPackaged ? adtsStream : intent.getDataString(),
								StreamType.valueOf(intent.getStringExtra(STREAM_TYPE)),
								intent.getIntExtra(STREAM_ID, 0),
								intent.getStringExtra(STREAM_NAME),
								intent.getStringExtra(STREAM_IMAGE_LINK),
								intent.getBooleanExtra(CAPTURE_METADATA, false),
								intent.getBooleanExtra(LOAD_ALBUM_ART, false),
								intent.getStringExtra(METADATA_DELIMITER),
								intent.getBooleanExtra(METADATA_ARTIST_FIRST, true),
								buildRequireMetaPattern(intent.getStringArrayExtra(META_REQUIRE_LIST)),
								isPackaged, true);
						break;
					}
				}
			}
			if (intent.getBooleanExtra(FORCE_FOREGROUND, false)) {
				// Set by either safeStart fallback, with or without an action. Posting the
				// notification start puts the service in the foreground, which
				// startForegroundService requires.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_mediaNotificationManager.startNotification();
					}
				});
			}
		}

		// The system will not recreate the service after killing its process, so playback never
		// restarts on its own.
		return START_NOT_STICKY;
	}

	/**
	 * A failed album-art lookup is handled like an empty link, so the song is still delivered with
	 * the station image or goes on to TuneGenie.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
		onResponse(null);
	}

	@Override
	public void onResponse(String link) {
		// Only the latest request is live, because onNewSong cancels the previous one before
		// creating the next, so this song belongs to the current title.
		Song song = _albumArtLinkRequest.getSong();

		// With a TuneGenie link, a found image is kept and the lookup there delivers the song;
		// otherwise the song is delivered now, falling back to the station image when no link was
		// found.
		if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
			if (!TextUtils.isEmpty(link)) {
				song.setImageLink(link);
			}
			getTuneGenieInfo(song);
		} else {
			song.setImageLink(!TextUtils.isEmpty(link) ? link : _lastStreamImageLink);
			addToPlaylist(song);
			broadcastMetadata(song);
		}
	}

	public ImageLoader getImageLoader() {
		return _imageLoader;
	}

	/**
	 * Acts only on the first ACTION_DOWN of a press (repeat count 0), so held buttons and key-up
	 * events do nothing; handled key codes return true even when nothing changes, others return
	 * false for default handling.
	 */
	public boolean handleMediaKey(KeyEvent event) {
		if (event != null) {
			Log.d(TAG, "handleMediaKey: " + event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
		}
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getRepeatCount() == 0) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
					if (isPlaying()) {
						// A live stream is stopped rather than paused.
						if (_lastStreamType == StreamType.PODCAST) {
							pause();
						} else {
							stop();
						}
					} else if (isPaused()) {
						resume();
					} else if (_lastStreamUrl != null) {
						if (_lastStreamType == StreamType.TRITON) {
							playTriton(Uri.parse(_lastStreamUrl), _lastStreamId,
									_lastStreamName, _lastStreamImageLink);
						} else {
							play(_lastStreamUrl, _lastStreamType, _lastStreamId,
									_lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
									_lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
									_lastRequireMetaPattern, _lastIsAdtsStream, false);
						}
					}
					return true;
				}
				// Stop and pause share one rule: podcasts pause and keep their position, other
				// stream types stop.
				case KeyEvent.KEYCODE_MEDIA_STOP:
				case KeyEvent.KEYCODE_MEDIA_PAUSE: {
					if (_lastStreamType == StreamType.PODCAST) {
						pause();
					} else {
						stop();
					}
					return true;
				}
				case KeyEvent.KEYCODE_MEDIA_PLAY: {
					if (isPaused()) {
						resume();
					} else if (_lastStreamUrl != null) {
						if (_lastStreamType == StreamType.TRITON) {
							playTriton(Uri.parse(_lastStreamUrl), _lastStreamId,
									_lastStreamName, _lastStreamImageLink);
						} else {
							play(_lastStreamUrl, _lastStreamType, _lastStreamId,
									_lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
									_lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
									_lastRequireMetaPattern, _lastIsAdtsStream, false);
						}
					}
					return true;
				}
				// Next and previous act only in queue mode with a neighbour, but are consumed in
				// every case.
				case KeyEvent.KEYCODE_MEDIA_NEXT: {
					if (_isPlayingQueue && _queue.hasNext()) {
						_queue.moveToNext();
						playQueue();
					}
					return true;
				}
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
					if (_isPlayingQueue && _queue.hasPrevious()) {
						_queue.moveToPrevious();
						playQueue();
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Null only if called before onCreate has built the session.
	 */
	public MediaSessionCompat.Token getSessionToken() {
		return _mediaSession != null ? _mediaSession.getSessionToken() : null;
	}

	public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
		_mediaSessionDelegate = delegate;
	}

	public String getStreamUrl() {
		return _lastStreamUrl;
	}

	public String getOriginalStreamUrl() {
		return _originalStreamUrl;
	}

	public StreamType getStreamType() {
		return _lastStreamType;
	}

	public Song getSong() {
		return _lastSong;
	}

	/**
	 * True only while preparing with a player object present and no pause pending, so a stream
	 * still resolving its playlist counts as playing but not buffering.
	 */
	public boolean isBuffering() {
		return !_pauseWhenPrepared && !_isPaused &&
				(_exoPlayer != null || _mediaPlayer != null || _tritonPlayer != null) &&
				_isPreparing;
	}

	/**
	 * Preparation counts as playing, even before any player exists, e.g. while a .pls file is
	 * being parsed; a pause requested during preparation makes it false.
	 */
	public boolean isPlaying() {
		if (_pauseWhenPrepared || _isPaused ||
				!_isPreparing && _exoPlayer == null && _mediaPlayer == null && _tritonPlayer == null) {
			return false;
		}
		if (_isPreparing) {
			return true;
		}

		try {
			if (_mediaPlayer != null) {
				return _mediaPlayer.isPlaying();
			} else if (_exoPlayer != null) {
				// READY and BUFFERING both count; a paused ExoPlayer was already excluded by the
				// _isPaused check above.
				return _exoPlayer.getPlaybackState() == Player.STATE_READY ||
						_exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
			} else {
				// Reached only with a TritonPlayer present, because with no player and no
				// preparation the method returned false above.
				return _tritonPlayer.getState() == TritonPlayer.STATE_PLAYING;
			}
		} catch (IllegalStateException e) {
			Log.w(TAG, "IllegalStateException while checking if playing.", e);
		}

		return false;
	}

	protected void newMetadataBitmap(Bitmap bitmap) {
		// Keeping this for backwards compatibility on Android 4
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// The bitmap is copied as immutable before the remote control client stores it, so the
			// caller keeps the original.
			Object remoteControlClient = _mediaSession.getRemoteControlClient();
			if (remoteControlClient != null) {
				Log.d(TAG, "newMetadataBitmap");
				Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
				((RemoteControlClient)remoteControlClient).editMetadata(false)
						.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, copy)
						.apply();
			}
		}
	}

	public boolean isPaused() {
		return _isPaused;
	}

	/**
	 * True once any stream was played or initialized, because stop and errors keep the last URL.
	 */
	public boolean canRestart() {
		return _lastStreamUrl != null;
	}

	/**
	 * Milliseconds; a live ExoPlayer stream reports 0, as only podcasts have a meaningful
	 * position.
	 */
	public int getCurrentPosition() {
		if (_mediaPlayer != null) {
			return _mediaPlayer.getCurrentPosition();
		} else if (_exoPlayer != null) {
			return _lastStreamType == StreamType.PODCAST ? (int)_exoPlayer.getCurrentPosition() : 0;
		} else {
			return 0; // Can't get for Triton.
		}
	}

	/**
	 * Returns 0 while preparing or when the length is unknown; callers use only values above 0.
	 */
	public int getDuration() {
		if (_exoPlayer != null) {
			return !_isPreparing && _exoPlayer.getDuration() != C.TIME_UNSET ? (int)_exoPlayer.getDuration() : 0;
		} else if (!_isPreparing && _mediaPlayer != null) {
			return _mediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	/**
	 * The session's seek bar reaches this through onSeekTo; MediaPlayer throws
	 * IllegalStateException when it is not prepared, which is logged and ignored.
	 */
	public void seekTo(int msec) {
		if (_exoPlayer != null) {
			_exoPlayer.seekTo(msec);
		} else if (_mediaPlayer != null) {
			try {
				_mediaPlayer.seekTo(msec);
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException while seeking to position.", e);
			}
		}
		// Else not supported for Triton stream
	}

	/**
	 * Applied to whichever players exist: 0.1f while ducking and 1.0f to restore.
	 */
	public void setVolume(float volume) {
		if (_mediaPlayer != null) {
			_mediaPlayer.setVolume(volume, volume);
		}
		if (_exoPlayer != null) {
			_exoPlayer.setVolume(volume);
		}
		if (_tritonPlayer != null) {
			_tritonPlayer.setVolume(volume);
		}
	}

	/**
	 * ExoPlayer events that need no action here.
	 */
	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onSeekProcessed() {

	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

	}

	/**
	 * apply() writes the preference in the background; the in-memory flag is set first so
	 * onCompletion uses it immediately, and receivers are told the new value.
	 */
	private void setQueueAutoplay(boolean on) {
		_queueAutoplay = on;
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit()
				.putBoolean("queue_autoplay", on)
				.apply();
		broadcastQueueAutoPlay();
	}

	private void broadcastQueueAutoPlay() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(_queueAutoplay ?
				ACTION_QUEUE_AUTOPLAY_ON : ACTION_QUEUE_AUTOPLAY_OFF));
	}

	/**
	 * Called only from onDestroy; unregisterReceiver throws for a receiver that is not registered,
	 * so both receivers must stay registered from onCreate until here.
	 */
	private void cleanup() {
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}

		if (_dfpAdRequest != null) {
			_dfpAdRequest.cancel();
		}

		_handler.removeCallbacks(_customMetadataHandler);
		if (_customMetadataRequest != null) {
			_customMetadataRequest.cancel();
		}

		unregisterReceiver(_noisyAudioStreamReceiver);
		_connectivityActionReceiver.reset();
		unregisterReceiver(_connectivityActionReceiver);
		_mediaSession.release();
		if (_tritonPlayer != null) {
			_tritonPlayer.release();
			_tritonPlayer = null;
		}
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_exoPlayer != null) {
			_exoPlayer.release();
			_exoPlayer = null;
		}


		// stopNielsen needs the field still set, so it runs before the AppSdk is handed to the
		// closer thread and the field is nulled.
		if (_nielsen != null) {
			stopNielsen();
			new NielsenCloserThread(_nielsen).start();
			_nielsen = null;
		}

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			if (USE_MEDIA_BUTTONS) {
				am.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
			}
			// The focus flag is cleared only when AudioManager confirms the abandon.
			if (am.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				_hasAudioFocus = false;
			}
		}

		if (_mediaNotificationManager != null) {
			_mediaNotificationManager.stopNotification();
		}

		_wakeLockManager.release();
	}

	/**
	 * Only live and Triton streams are measured; the position thread is created once and keeps
	 * running until stopNielsen interrupts it.
	 */
	private void startNielsen() {
		if ((_lastStreamType == StreamType.LIVE_STREAM ||
				_lastStreamType == StreamType.TRITON) &&
				_nielsen != null) {
			Log.d(TAG, "Nielsen - startNielsen");

			try {
				_nielsen.play(new JSONObject().put("channelName", _lastStreamName));
				_nielsen.loadMetadata(_nielsenMetadata);

				if (_playerPositionUpdaterThread == null) {
					_playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
					_playerPositionUpdaterThread.start();
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
			}
		}
	}

	private void stopNielsen() {
		if (_playerPositionUpdaterThread != null) {
			_playerPositionUpdaterThread.interrupt();
			_playerPositionUpdaterThread = null;
		}

		// Podcasts never start a measurement session in startNielsen, so stop is sent only for
		// live and Triton streams, while the position thread is stopped for any type.
		if (_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) {
			if (_nielsen != null) {
				Log.d(TAG, "Nielsen - stopNielsen");

				_nielsen.stop();
			}
		}
	}

	/**
	 * The metadata is always replaced, but the AppSdk is kept when the app info string is
	 * unchanged, e.g. two stations with the same app info and different metadata share one
	 * instance.
	 */
	private void initializeNielsen(String nielsenAppInfo, String nielsenMetadata) {
		if (nielsenAppInfo == null || nielsenMetadata == null) {
			clearNielsen();
		} else {
			try {
				_nielsenMetadata = new JSONObject(nielsenMetadata);

				// If we're given new app info, create a new Nielsen object
				if (_nielsen == null || !nielsenAppInfo.equals(_nielsenAppInfo)) {
					if (_nielsen != null) {
						stopNielsen();
						new NielsenCloserThread(_nielsen).start();
					}
					Log.d(TAG, "Nielsen - initializeNielsen");
					_nielsenAppInfo = nielsenAppInfo;
					_nielsen = new AppSdk(this, new JSONObject(nielsenAppInfo), null);
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONException creating Nielsen metadata or app info: " + e.getMessage(), e);
				if (_nielsen != null) {
					stopNielsen();
					new NielsenCloserThread(_nielsen).start();
					_nielsen = null;
				}
			}
		}
	}

	/**
	 * Called for streams without measurement data so their playback is not reported under the
	 * previous station's session.
	 */
	private void clearNielsen() {
		_nielsenAppInfo = null;
		_nielsenMetadata = null;

		// If we're not playing a Nielsen-type stream anymore, clear the
		// Nielsen object.
		if (_nielsen != null) {
			stopNielsen();
			new NielsenCloserThread(_nielsen).start();
			_nielsen = null;
		}
	}

	/**
	 * Every queue item plays as a podcast through MediaPlayer with metadata and album art off; an
	 * item with a downloaded file plays the file and keeps its media link as the remote URL,
	 * otherwise it streams the media link.
	 */
	private void playQueue() {
		_isPlayingQueue = true;
		if (_queue == null) {
			_queue = PlayQueue.getInstance();
		}
		QueueItem item = _queue.current();
		if (item == null) {
			_isPlayingQueue = false;
		} else {
			if (TextUtils.isEmpty(item.getFileUri())) {
				_originalRemoteUrl = null;
				play(item.getMediaLink(), StreamType.PODCAST, 0, item.getName(),
						item.getImageLink(), false, false, null, false, null,
						false, true);
			} else {
				_originalRemoteUrl = item.getMediaLink();
				play(item.getFileUri(), StreamType.PODCAST, 0, item.getName(),
						item.getImageLink(), false, false, null, false, null,
						false, true);
			}
		}
	}

	/**
	 * Clears pause state and releases any ExoPlayer or MediaPlayer, then either keeps a matching
	 * TritonPlayer that is connecting or playing, or builds a new one from the URI, requesting
	 * audio focus first if needed.
	 */
	private void playTriton(Uri streamUri, int streamId, String streamName, String streamImageLink) {
		_connectivityActionReceiver.reset();
		_customMetadataUrl = null;
		_pauseWhenPrepared = false;
		_isPaused = false;

		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_exoPlayer != null) {
			_exoPlayer.release();
			_exoPlayer = null;
		}

		Bundle streamBundle = createStationBundle(streamUri);
		// A URI without exactly four parts ends here with no broadcast, after the other players
		// were already released.
		if (streamBundle == null) {
			return;
		}

		// Same settings and already connecting or playing: keep the current player
		if (_tritonPlayer != null) {
			if (equalBundles(streamBundle, _tritonPlayer.getSettings())) {
				int state = _tritonPlayer.getState();
				if (state == TritonPlayer.STATE_CONNECTING) {
					broadcastBuffering();
					return;
				} else if (state == TritonPlayer.STATE_PLAYING) {
					broadcastPlaying();
					return;
				}
			}
			// Different settings, or the same settings in a state other than connecting or
			// playing: the old player is released and a new one built.
			_tritonPlayer.release();
		}

		_lastMetadata = null;
		_lastSong = null;
		_lastAd = null;

		// Focus is requested only when not already held; a refusal shows a toast and reports an
		// error stop, leaving the old state untouched.
		if (!_hasAudioFocus) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {
				if (USE_MEDIA_BUTTONS) {
					am.registerMediaButtonEventReceiver(_mediaEventReceiver);
				}
				if (am.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) !=
						AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
							Toast.LENGTH_LONG).show();
					broadcastStopped(false, true);
					return;
				}
			}
			_hasAudioFocus = true;
		}

		_tritonPlayer = new TritonPlayer(this, streamBundle);
		_tritonPlayer.setOnCuePointReceivedListener(this);
		_tritonPlayer.setOnStateChangedListener(this);
		// Both URLs hold the triton: URI, so restart paths call playTriton with it again.
		_originalStreamUrl = _lastStreamUrl = streamUri.toString();
		_lastStreamId = streamId;
		_lastStreamName = streamName;
		_lastStreamImageLink = streamImageLink;
		_lastStreamType = StreamType.TRITON;
		_isPreparing = true;
		_isCancelled = false;

		_mediaSession.setMetadata(buildGenericMetadata());
		if (!_mediaSession.isActive()) {
			_mediaSession.setActive(true);
		}

		_tritonPlayer.play();
		// isPlaying reports true from here, because _isPreparing is set, until the player reports
		// its state.
		broadcastBuffering();
	}

	/**
	 * Restarts nothing if the same stream is already playing or preparing; otherwise records every
	 * setting in the _last fields, resolves .pls or .m3u links for non-live types in the
	 * background and calls itself again with the result, or acquires audio focus, builds the
	 * player and starts preparing.
	 */
	private void play(String streamUrl, StreamType streamType, int streamId, String streamName,
	                  String streamImageLink, boolean captureMetadata, boolean loadAlbumArt,
					  String metadataDelimiter, boolean artistFirst,
					  Pattern requireMetaPattern, boolean isPackaged, boolean loadPlsM3u) {
		_connectivityActionReceiver.reset();
		_pauseWhenPrepared = false;
		_isPaused = false;
		// A repeat request for the current stream, matched against either the requested or the
		// resolved URL, only re-broadcasts its state; e.g. a request for "x.pls" already resolved
		// and playing returns after broadcastPlaying, while a paused or ended stream falls through
		// and is restarted.
		if ((_mediaPlayer != null || _exoPlayer != null) && _lastStreamUrl != null &&
				(_originalStreamUrl.equals(streamUrl) || _lastStreamUrl.equals(streamUrl))) {
			// Do not re-play an existing stream.
			if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
				startCustomMetadataHandler(streamUrl);
			}
			if (_isPreparing) {
				broadcastBuffering();
				return;
			}
			try {
				if (_mediaPlayer != null && _mediaPlayer.isPlaying() ||
						_exoPlayer != null &&
						_exoPlayer.getPlayWhenReady() &&
						(_exoPlayer.getPlaybackState() == Player.STATE_READY ||
						_exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
					broadcastPlaying();
					return;
				}
			} catch (IllegalStateException e) {
				Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
			}
		}

		// A real start: old metadata is cleared and the previous stream's measurement session is
		// stopped.
		_customMetadataUrl = null;
		_lastMetadata = "";
		_lastSong = null;
		_lastAd = null;
		stopNielsen();

		// Only top-level requests replace the requested URL; the recursive call after playlist
		// parsing passes false so broadcasts keep reporting the playlist URL.
		if (loadPlsM3u) {
			_originalStreamUrl = streamUrl;
		}
		_lastStreamUrl = streamUrl;
		_lastStreamId = streamId;
		_lastStreamName = streamName;
		_lastStreamImageLink = streamImageLink;
		_lastStreamType = streamType;
		_lastMetadataDelimiter = metadataDelimiter;
		_lastMetadataArtistFirst = artistFirst;
		_lastRequireMetaPattern = requireMetaPattern;
		_lastCaptureMetadata = captureMetadata;
		_lastLoadAlbumArt = loadAlbumArt;
		_lastIsAdtsStream = isPackaged;
		_isPreparing = true;
		_isCancelled = false;

		_mediaSession.setMetadata(buildGenericMetadata());
		if (!_mediaSession.isActive()) {
			_mediaSession.setActive(true);
		}

		// The extension test looks anywhere in the URL; live streams skip it because
		// buildMediaSource chooses a playlist-aware data source for them. While the task runs,
		// _isPreparing keeps isPlaying true and stop can set _isCancelled to drop the result.
		if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".pls")) {
			new LoadPlsTask() {
				@Override
				protected void onPostExecute(String result) {
					if (!_isCancelled) {
						play(result, streamType, streamId, streamName, streamImageLink,
								captureMetadata, loadAlbumArt, metadataDelimiter, artistFirst,
								requireMetaPattern, isPackaged, false);
					}
				}
			}.execute(streamUrl);
		} else if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".m3u")) {
			new LoadM3uTask() {
				@Override
				protected void onPostExecute(String result) {
					if (!_isCancelled) {
						play(result, streamType, streamId, streamName, streamImageLink,
								captureMetadata, loadAlbumArt, metadataDelimiter, artistFirst,
								requireMetaPattern, isPackaged, false);
					}
				}
			}.execute(streamUrl);
		} else {
			if (!_hasAudioFocus) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if (am != null) {
					if (USE_MEDIA_BUTTONS) {
						am.registerMediaButtonEventReceiver(_mediaEventReceiver);
					}
					if (am.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) !=
							AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
								Toast.LENGTH_LONG).show();
						broadcastStopped(false, true);
						return;
					}
				}
				_hasAudioFocus = true;
			}

			// initializeMediaPlayer clears _isPreparing, so it is set again right after.
			initializeMediaPlayer(streamType);
			_isPreparing = true;

			// Custom feed polling starts only for live streams whose URL useCustomMetadataHandler
			// accepts and when capture is on.
			if (captureMetadata && streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
				startCustomMetadataHandler(streamUrl);
			}

			// ExoPlayer starts as soon as it is ready because playWhenReady is set here;
			// MediaPlayer prepares asynchronously and onPrepared starts it.
			if (streamType == StreamType.LIVE_STREAM) {
				_wakeLockManager.acquire();
				_exoPlayer.prepare(buildMediaSource(Uri.parse(streamUrl)));
				_exoPlayer.setPlayWhenReady(true);
			} else {
				try {
					// setDataSource may throw IOException for an unreadable source, which ends the
					// attempt with an error stop.
					_mediaPlayer.setDataSource(streamUrl);
					_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_mediaPlayer.setLooping(false);
					_mediaPlayer.prepareAsync();
					_wakeLockManager.acquire();
				} catch (IOException e) {
					Log.e(TAG, "IOException while starting media player: " + e.getMessage(), e);
					broadcastStopped(false, true);
					return;
				}
			}
		}

		// Sent on every path that gets here, including while a playlist task is still running, so
		// the UI shows buffering immediately.
		broadcastBuffering();
	}
	
	
	/**
	 * Records the same _last fields as play and resolves .pls or .m3u links for non-live types,
	 * but creates no player, requests no focus and leaves _isPreparing false, so nothing sounds
	 * until a later play command.
	 */
	private void initializeOnly(String streamUrl, StreamType streamType, int streamId, String streamName,
	                            String streamImageLink, boolean captureMetadata, boolean loadAlbumArt,
					            String metadataDelimiter, boolean artistFirst,
					            Pattern requireMetaPattern, boolean isPackaged, boolean loadPlsM3u) {
		_connectivityActionReceiver.reset();
		_pauseWhenPrepared = false;
		_isPaused = false;
		_customMetadataUrl = null;
		_lastMetadata = "";
		_lastSong = null;
		_lastAd = null;
		stopNielsen();

		if (loadPlsM3u) {
			_originalStreamUrl = streamUrl;
		}
		_lastStreamUrl = streamUrl;
		_lastStreamId = streamId;
		_lastStreamName = streamName;
		_lastStreamImageLink = streamImageLink;
		_lastStreamType = streamType;
		_lastMetadataDelimiter = metadataDelimiter;
		_lastMetadataArtistFirst = artistFirst;
		_lastRequireMetaPattern = requireMetaPattern;
		_lastCaptureMetadata = captureMetadata;
		_lastLoadAlbumArt = loadAlbumArt;
		_lastIsAdtsStream = isPackaged;
		_isPreparing = false;
		_isCancelled = false;

		_mediaSession.setMetadata(buildGenericMetadata());
		if (!_mediaSession.isActive()) {
			_mediaSession.setActive(true);
		}

		if (streamType != StreamType.LIVE_STREAM) {
			if (streamUrl.contains(".pls")) {
				new LoadPlsTask() {
					@Override
					protected void onPostExecute(String result) {
						if (!_isCancelled) {
							initializeOnly(result, streamType, streamId, streamName, streamImageLink,
									captureMetadata, loadAlbumArt, metadataDelimiter, artistFirst,
									requireMetaPattern, isPackaged, false);
						}
					}
				}.execute(streamUrl);
			} else if (streamUrl.contains(".m3u")) {
				new LoadM3uTask() {
					@Override
					protected void onPostExecute(String result) {
						if (!_isCancelled) {
							initializeOnly(result, streamType, streamId, streamName, streamImageLink,
									captureMetadata, loadAlbumArt, metadataDelimiter, artistFirst,
									requireMetaPattern, isPackaged, false);
						}
					}
				}.execute(streamUrl);
			}
		}
	}
	
	/**
	 * Full stop: releases the players through stopNormal with broadcasting on, then releases the
	 * wake and Wi-Fi locks.
	 */
	private void stop() {
		stopNormal(true);
		_wakeLockManager.release();
	}

	/**
	 * During preparation the player is replaced by a fresh idle one and _isCancelled is set so
	 * ready callbacks and playlist tasks drop the start, and a stopped broadcast is always sent;
	 * otherwise every player is stopped and released and the broadcast is sent unless a network
	 * restart is pending.
	 */
	private void stopNormal(boolean doBroadcast) {
		_customMetadataUrl = null;
		_isPaused = false;
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}
		if (_dfpAdRequest != null) {
			_dfpAdRequest.cancel();
			_dfpAdRequest = null;
		}
		if (_isPreparing) {
			// initializeMediaPlayer resets _isCancelled to false, so the flag has to be set after
			// it.
			initializeMediaPlayer(_lastStreamType);
			_isCancelled = true;
			broadcastStopped(false, false);
		} else {
			try {
				if (_tritonPlayer != null) {
					_tritonPlayer.stop();
					_tritonPlayer.release();
					_tritonPlayer = null;
				}
				if (_mediaPlayer != null) {
					_mediaPlayer.stop();
					_mediaPlayer.release();
					_mediaPlayer = null;
				}
				if (_exoPlayer != null) {
					_exoPlayer.stop();
					_exoPlayer.release();
					_exoPlayer = null;
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException while stopping stream.", e);
			}

			_lastMetadata = "";
			_lastSong = null;
			_lastAd = null;

			// Held back while a network restart is pending, so the UI sees buffering instead of a
			// short stop.
			if (doBroadcast && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
				broadcastStopped(false, false);
			}
			stopNielsen();
		}
	}

	/**
	 * A live stream with no ExoPlayer yet has nothing to pause, so the call is ignored.
	 */
	private void pause() {
		if ((_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null)) {
			return;
		}

		// During preparation the pause is recorded and the ready callback broadcasts paused
		// instead of playing.
		if (_isPreparing) {
			_pauseWhenPrepared = true;
			_isPaused = true;
		} else {
			try {
				if (_tritonPlayer != null) {
					_tritonPlayer.stop();
				}
				if (_mediaPlayer != null) {
					_mediaPlayer.pause();
				}
				if (_exoPlayer != null) {
					_exoPlayer.setPlayWhenReady(false);
				}
				_isPaused = true;
				broadcastPaused();
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException while pausing stream.", e);
				// If a player rejects pause, the flag is left false so isPlaying still reflects
				// the player.
				_isPaused = false;
			}
			stopNielsen();
		}
	}

	/**
	 * Needs audio focus first and returns silently if it is refused; during preparation it only
	 * clears the pause request so the ready callback starts playback.
	 */
	private void resume() {
		if (!_hasAudioFocus) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {
				if (USE_MEDIA_BUTTONS) {
					am.registerMediaButtonEventReceiver(_mediaEventReceiver);
				}
				if (am.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) !=
						AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			_hasAudioFocus = true;
		}

		_pauseWhenPrepared = false;
		_isPaused = false;
		if (_isPreparing) {
			return;
		}

		if ((_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null)) {
			return;
		}


		try {
			if (_tritonPlayer != null) {
				_tritonPlayer.play();
			}
			if (_mediaPlayer != null) {
				_mediaPlayer.start();
			}
			if (_exoPlayer != null) {
				_exoPlayer.setPlayWhenReady(true);
			}
			broadcastPlaying();
			// The measurement session was stopped by pause, so it is started again.
			startNielsen();
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException while resuming stream.", e);
			broadcastStopped(false, true);
		}
	}

	/**
	 * The error state is set last because pause and stop broadcasts each call updatePlaybackState,
	 * which would otherwise overwrite it.
	 */
	private void error(String message) {
		if (_lastStreamType == StreamType.PODCAST) {
			pause();
		} else {
			stop();
		}

		setErrorPlaybackState(message);
	}

	/**
	 * Plays the resolved URL with loadPlsM3u false, so playlists are not parsed again and
	 * _originalStreamUrl is kept.
	 */
	private void restartLastStream() {
		if (_lastStreamUrl != null) {
			if (_lastStreamType == StreamType.TRITON) {
				playTriton(Uri.parse(_lastStreamUrl), _lastStreamId,
						_lastStreamName, _lastStreamImageLink);
			} else {
				play(_lastStreamUrl, _lastStreamType, _lastStreamId,
						_lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
						_lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
						_lastRequireMetaPattern, _lastIsAdtsStream, false);
			}
		}
	}

	/**
	 * Songs become _lastSong and any other item, such as a Triton or DFP ad, becomes _lastAd;
	 * SongManager files it under the stream id when non-zero, otherwise under the stream name.
	 */
	private void addToPlaylist(PlaylistItem playlistItem) {
		if (playlistItem instanceof Song) {
			_lastSong = (Song)playlistItem;
			Log.d(TAG, "Adding " + _lastSong.getByLine() + " to play list.");
		} else {
			_lastAd = playlistItem;
			Log.d(TAG, "Adding " + _lastAd.getClass().getSimpleName() + " to play list.");
		}
		if (_songManager != null) {
			if (_lastStreamId != 0) {
				_songManager.addToPlaylist(_lastStreamId, playlistItem);
			} else {
				_songManager.addToPlaylist(_lastStreamName, playlistItem);
			}
		}
	}

	/**
	 * Shown while no song is known: the app label as title, the stream name as subtitle and the
	 * station image when one is set.
	 */
	private MediaMetadataCompat buildGenericMetadata() {
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
						getPackageManager().getApplicationLabel(getApplicationInfo()).toString())
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _lastStreamName);
		if (!TextUtils.isEmpty(_lastStreamImageLink)) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
		}

		return builder.build();
	}

	private void broadcastBuffering() {
		Log.d(TAG, "broadcastBuffering");
		// The session state is refreshed before receivers hear of the change, so both agree.
		updatePlaybackState();
		Intent bufferingBroadcast = new Intent(ACTION_BUFFERING)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
		// _queue is set by playQueue, which also sets _isPlayingQueue, so it is non-null whenever
		// this adds the position.
		if (_isPlayingQueue) {
			bufferingBroadcast.putExtra(QUEUE_POSITION, _queue.getPosition());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bufferingBroadcast);
	}

	private void broadcastBufferingUpdate(int percent) {
		Intent bufferingUpdateBroadcast = new Intent(ACTION_BUFFERING_UPDATE)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(BUFFERING_PERCENT, percent)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);

		if (_isPlayingQueue) {
			bufferingUpdateBroadcast.putExtra(QUEUE_POSITION, _queue.getPosition());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bufferingUpdateBroadcast);
	}

	private void broadcastPlaying() {
		Log.d(TAG, "broadcastPlaying");
		updatePlaybackState();
		Intent playingBroadcast = new Intent(ACTION_PLAYING)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
		if (_isPlayingQueue) {
			playingBroadcast.putExtra(QUEUE_POSITION, _queue.getPosition());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(playingBroadcast);
	}

	/**
	 * Any scheduled custom metadata poll is removed, since a stopped stream has no song to
	 * refresh.
	 */
	private void broadcastStopped(boolean wasCompleted, boolean wasError) {
		Log.d(TAG, "broadcastStopped");
		_handler.removeCallbacks(_customMetadataHandler);
		updatePlaybackState();
		Intent stoppedBroadcast = new Intent(ACTION_STOPPED)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
				.putExtra(WAS_COMPLETED, wasCompleted)
				.putExtra(WAS_ERROR, wasError);
		if (_isPlayingQueue) {
			stoppedBroadcast.putExtra(QUEUE_POSITION, _queue.getPosition());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(stoppedBroadcast);
	}

	private void broadcastPaused() {
		Log.d(TAG, "broadcastPaused");
		updatePlaybackState();
		Intent pausedBroadcast = new Intent(ACTION_PAUSED)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
		if (_isPlayingQueue) {
			pausedBroadcast.putExtra(QUEUE_POSITION, _queue.getPosition());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(pausedBroadcast);
	}

	/**
	 * setMetadata replaces all keys, so a known duration is added back afterwards; a null song
	 * falls back to the generic station metadata and is still broadcast as the new song.
	 */
	private void broadcastMetadata(Song song) {
		Log.d(TAG, "broadcastMetadata");
		if (song != null) {
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
			if (!TextUtils.isEmpty(song.getImageLink())) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
			}
			_mediaSession.setMetadata(builder.build());
		} else {
			_mediaSession.setMetadata(buildGenericMetadata());
		}
		int duration = getDuration();
		if (duration > 0) {
			setMetadataDuration(duration);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(ACTION_NEW_SONG)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
				.putExtra(SONG, song));
	}

	private void broadcastTritonAd(Bundle cuePointInfo) {
		Log.d(TAG, "broadcastTritonAd");
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(ACTION_TRITON_AD)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
				.putExtra(TRITON_CUE_POINT, cuePointInfo));
	}

	private void broadcastDfpAd(String adUnit, String size, String cart) {
		Log.d(TAG, "broadcastDfpAd");
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(ACTION_DFP_AD)
				.putExtra(STREAM_URL, _originalStreamUrl)
				.putExtra(STREAM_NAME, _lastStreamName)
				.putExtra(STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
				.putExtra(DFP_AD_UNIT, adUnit)
				.putExtra(DFP_SIZE, size)
				.putExtra(DFP_CART, cart));
	}

	/**
	 * Outstanding ad and album-art requests are cancelled so a late response cannot attach to the
	 * new title; the song then takes one route: album-art lookup (which may continue to
	 * TuneGenie), TuneGenie only, or immediate delivery.
	 */
	private void onNewSong(Song song) {
		if (_dfpAdRequest != null) {
			_dfpAdRequest.cancel();
			_dfpAdRequest = null;
		}
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}
		if (song != null) {
			if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
				_albumArtLinkRequest = new AlbumArtLinkRequest(song,
					MediaService.this, MediaService.this);
				_requestQueue.add(_albumArtLinkRequest);
			} else if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
				getTuneGenieInfo(song);
			} else {
				addToPlaylist(song);
				broadcastMetadata(song);
			}
		} else {
			broadcastMetadata(null);
		}

	}

	/**
	 * Only one lookup runs at a time: the previous one is cancelled, so its song is never
	 * delivered.
	 */
	private void getTuneGenieInfo(Song song) {
		if (_tuneGenieRequest != null) {
			_tuneGenieRequest.cancel();
		}

		_tuneGenieRequest = new TuneGenieRequest(song);
		_tuneGenieRequest.add();
	}

	/**
	 * Both factories share one ICY factory that reports titles to onMetadataReceived through
	 * _handler; the playlist factory wraps it so a playlist URL is resolved first and its stream
	 * then read with ICY support.
	 */
	private void buildDataSourceFactory(boolean useBandwidthMeter) {
		IcyHttpDataSourceFactory icyHttpDataSourceFactory = new IcyHttpDataSourceFactory(_okHttpClient,
				_userAgent,
				useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
		_mediaDataSourceFactory = new DefaultDataSourceFactory(this,
				useBandwidthMeter ? BANDWIDTH_METER : null, icyHttpDataSourceFactory);

		_playlistDataSourceFactory = new DefaultDataSourceFactory(this,
				useBandwidthMeter ? BANDWIDTH_METER : null,
				new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent,
						icyHttpDataSourceFactory));
	}

	/**
	 * On connect, the companion is handed this service; on an unexpected disconnect only the
	 * reference is dropped, and onDestroy unbinds.
	 */
	private void initializeCompanionService(MediaCompanionApplication app) {
		_companionServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				_companionService = ((MediaCompanionService.MediaCompanionBinder)service)
						.getCompanionService();
				_companionService.onBoundToMediaService(MediaService.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				_companionService = null;
			}
		};

		bindService(app.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Splits the triton: URI into TritonPlayer settings, e.g. "b/s/M1AAC:HLS/t" gives broadcaster
	 * "b", transport "hls", mount "M1AAC" and station name "M1"; both the name and the mount come
	 * from the third part.
	 */
	private static Bundle createStationBundle(Uri streamUri) {
		String[] parts = streamUri.getSchemeSpecificPart().split("/");
		if (parts.length != 4) {
			return null;
		}

		Bundle bundle = new Bundle(6);
		bundle.putString("station_broadcaster", parts[0]);

		String station = parts[2];
		if (station.endsWith(":HLS")) {
			station = station.substring(0, station.length() - 4);
			bundle.putString("transport", "hls");
		}
		bundle.putString("station_name", station.replaceAll("AAC$", ""));
		bundle.putString("station_mount", station);
		HashMap<String, String> targetingParams = new HashMap<>(1);
		// The same targeting value goes into every bundle, so equalBundles compares it equal
		// between requests.
		targetingParams.put("dist", "MediaVendor");
		bundle.putSerializable("targeting_params", targetingParams);

		return bundle;
	}

	/**
	 * The last path segment picks both the data source (playlist-aware or plain) and the media
	 * type: a segment Util.inferContentType recognises as HLS, such as one ending in ".m3u8", gets
	 * an HLS source, and anything else, including a missing segment, a progressive one.
	 */
	private MediaSource buildMediaSource(Uri uri) {
		String filename = uri.getLastPathSegment();
		DataSource.Factory dataSourceFactory = PlaylistHttpDataSource.inferIsPlaylist(filename) ?
				_playlistDataSourceFactory : _mediaDataSourceFactory;
		int type = filename != null ? Util.inferContentType(filename) : -1;
		switch (type) {
			case C.TYPE_HLS:
				return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
			case C.TYPE_OTHER:
			default:
				return new ProgressiveMediaSource.Factory(dataSourceFactory,
						new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
		}
	}

	/**
	 * Releases all three players, then builds an ExoPlayer for live streams or a MediaPlayer for
	 * podcasts; Triton gets none here because playTriton creates its own. Flags and metadata are
	 * reset, so callers set _isPreparing afterwards.
	 */
	private void initializeMediaPlayer(StreamType streamType) {
		if (_tritonPlayer != null) {
			_tritonPlayer.release();
			_tritonPlayer = null;
		}
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_exoPlayer != null) {
			_exoPlayer.release();
			_exoPlayer = null;
		}

		if (streamType == StreamType.LIVE_STREAM) {
			ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
			_exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector)
					.setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();
			_exoPlayer.addListener(this);
		} else if (streamType != StreamType.TRITON) {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setOnBufferingUpdateListener(this);
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnInfoListener(this);
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnSeekCompleteListener(this);
			// MediaPlayer holds a partial wake lock while it plays, which needs the WAKE_LOCK
			// permission.
			_mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		}

		_isPaused = false;
		_isCancelled = false;
		_isPreparing = false;
		_lastMetadata = "";
		_lastSong = null;
		_lastAd = null;
	}

	/**
	 * Reads back the metadata the session currently holds so title and art are kept, falling back
	 * to generic metadata when none is set.
	 */
	private void setMetadataDuration(long duration) {
		MediaMetadataCompat oldMeta = _mediaSession.getController().getMetadata();
		MediaMetadataCompat newMeta = new MediaMetadataCompat.Builder(oldMeta != null ?
				oldMeta : buildGenericMetadata())
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
				.build();
		_mediaSession.setMetadata(newMeta);
	}

	/**
	 * Only podcasts report a real position; live and Triton streams report
	 * PLAYBACK_POSITION_UNKNOWN.
	 */
	private long getPlaybackStatePosition() {
		long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
		if (_lastStreamType == StreamType.PODCAST && _mediaPlayer != null) {
			position = _mediaPlayer.getCurrentPosition();
		} else if (_lastStreamType == StreamType.PODCAST && _exoPlayer != null) {
			position = _exoPlayer.getCurrentPosition();
		}
		return position;
	}

	/**
	 * Builds actions and state from the flags: a podcast playing in queue mode offers next,
	 * previous and pause with STATE_PLAYING, while a stopped live stream offers play, plus stop
	 * after a transient focus loss; the notification starts for playing, buffering and paused
	 * states.
	 */
	private void updatePlaybackState() {
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
		long actions = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;

		// A pending network restart is reported as active, so the session keeps its controls
		// during the gap.
		if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
			stateBuilder.setActions(actions
					| (_lastStreamType != StreamType.PODCAST ?
							PlaybackStateCompat.ACTION_STOP :
							PlaybackStateCompat.ACTION_PAUSE));
			stateBuilder.setState(isBuffering() ?
					PlaybackStateCompat.STATE_BUFFERING :
					PlaybackStateCompat.STATE_PLAYING,
					getPlaybackStatePosition(), 1.0f);
		} else {
			actions |= PlaybackStateCompat.ACTION_PLAY;
			actions |= _wasPlayingBeforeAudioFocusLoss ?
					( _lastStreamType == StreamType.PODCAST ?
							PlaybackStateCompat.ACTION_PAUSE :
							PlaybackStateCompat.ACTION_STOP) : 0;
			stateBuilder.setActions(actions);

			// Below Lollipop an inactive stream is always reported as paused, never stopped.
			stateBuilder.setState(isPaused() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
					PlaybackStateCompat.STATE_PAUSED :
					PlaybackStateCompat.STATE_STOPPED,
					getPlaybackStatePosition(), 1.0f);
		}
		PlaybackStateCompat state = stateBuilder.build();
		_mediaSession.setPlaybackState(state);
		int stateCode = state.getState();
		if (stateCode == PlaybackStateCompat.STATE_PLAYING ||
				stateCode == PlaybackStateCompat.STATE_BUFFERING ||
				stateCode == PlaybackStateCompat.STATE_PAUSED) {
			_mediaNotificationManager.startNotification();
		}
	}

	/**
	 * Error code -1 with the caller's message; play stays available so the user can retry, plus
	 * skip actions in queue mode.
	 */
	private void setErrorPlaybackState(String errorMessage) {
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
		long actions = PlaybackStateCompat.ACTION_PLAY |
				(_isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0);

		stateBuilder.setActions(actions);
		stateBuilder.setState(PlaybackStateCompat.STATE_ERROR,
				PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
				1.0f);
		stateBuilder.setErrorMessage(-1, errorMessage);
		_mediaSession.setPlaybackState(stateBuilder.build());
	}

	/**
	 * The session handles media buttons and transport controls itself; the static setMediaService
	 * hook lets MediaButtonReceiver reach this service.
	 */
	private void createMediaSession() {
		_mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
		_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		_mediaSession.setCallback(new ServiceMediaSessionCallback());
		MediaButtonReceiver.setMediaService(this);
	}

	/**
	 * Reads the playlist one byte at a time, drops everything from "#" to the end of that line and
	 * returns the first remaining line trimmed, e.g. "#EXTM3U\nstreamA\nstreamB" gives "streamA";
	 * a blank first line or any failure gives "". Each byte becomes one char, so only ASCII text
	 * comes through unchanged.
	 */
	private static String parseM3u(String address) {
		StringBuilder sb = new StringBuilder();
		try {
			URL link = new URL(address);
			URLConnection conn = link.openConnection();
			conn.connect();
			try (InputStream stream = conn.getInputStream()) {
				sb.delete(0, sb.length());
				boolean comment = false;
				int i = stream.read();
				while (i != -1) {
					char c = (char)i;
					if (c == '#') {
						comment = true;
					}
					if (!comment) {
						sb.append(c);
					}
					if (c == '\n') {
						comment = false;
					}

					i = stream.read();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception parsing M3U.", e);
		}
		if (sb.length() > 0) {
			return sb.toString().split("\n")[0].trim();
		} else {
			return "";
		}
	}

	/**
	 * Returns the text after the first "File1=" up to the line end, trimmed, e.g.
	 * "[playlist]\nFile1=streamA\r\nTitle1=x" gives "streamA"; a file without "File1=" throws on
	 * the [1] index and returns "".
	 */
	private static String parsePls(String address) {
		String result = "";
		try {
			URL link = new URL(address);
			URLConnection conn = link.openConnection();
			conn.connect();
			StringBuilder sb = new StringBuilder();
			try (InputStream stream = conn.getInputStream()) {
				int b;
				while ((b = stream.read()) != -1) {
					sb.append((char)b);
				}
			}
			result = sb.toString().split("File1=")[1].split("\n")[0].trim();
		} catch (Exception e) {
			Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Each run cancels the previous feed request and sends a new one; the next run is scheduled
	 * only by CustomMetadataListener after a successful response.
	 */
	private final Runnable _customMetadataHandler = new Runnable() {
		@Override
		public void run() {
			if (_customMetadataRequest != null) {
				_customMetadataRequest.cancel();
			}
			if (_customMetadataUrl != null && _requestQueue != null) {
				_customMetadataRequest = new Live365Metadata.Live365MetadataRequest(
						_customMetadataUrl, _customMetadataListener,
						_customMetadataListener);
				_requestQueue.add(_customMetadataRequest);
			}
		}
	};

	/**
	 * Removing queued runs first keeps a single polling chain; the feed URL comes from a format
	 * resource filled with the stream's last path segment, and a URL with no path starts nothing.
	 */
	private void startCustomMetadataHandler(String streamUrl) {
		_handler.removeCallbacks(_customMetadataHandler);
		String lastPathSegment = Uri.parse(streamUrl).getLastPathSegment();
		if (lastPathSegment != null) {
			_customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format, lastPathSegment);
			_handler.post(_customMetadataHandler);
		}
	}

	/**
	 * Wraps each entry in tildes and joins them with "|", e.g. {"a","b"} becomes "~a~|~b~",
	 * matching titles that contain "~a~" or "~b~"; entries are used as regex text, so "." matches
	 * any character, and a null or empty list gives null, which accepts every title.
	 */
	private static Pattern buildRequireMetaPattern(String[] reqs) {
		Pattern result = null;
		if (reqs != null && reqs.length != 0) {
			StringBuilder sb = new StringBuilder("~");
			sb.append(reqs[0]);
			sb.append("~");
			for (int i = 1; i < reqs.length; i++) {
				sb.append("|~");
				sb.append(reqs[i]);
				sb.append("~");
			}
			result = Pattern.compile(sb.toString());
		}
		return result;
	}

	/**
	 * Matches the host text anywhere in the lower-cased URL, including paths and query strings.
	 */
	private static boolean useCustomMetadataHandler(String streamUrl) {
		return streamUrl.toLowerCase(Locale.US).contains("live365.com");
	}

	/**
	 * Compares sizes, then each key of the first bundle; nested bundles are compared recursively,
	 * other values with equals, and a null value or a key missing from the second bundle counts as
	 * unequal.
	 */
	private static boolean equalBundles(Bundle one, Bundle two) {
		if (one.size() != two.size())
			return false;

		for (String key : one.keySet()) {
			Object valueOne = one.get(key);
			Object valueTwo = two.get(key);
			if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
				if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
					return false;
				}
			} else if (valueOne == null || !valueOne.equals(valueTwo)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A transient loss pauses or stops and remembers it so gain can resume or replay; a duckable
	 * loss drops to 10% volume; a permanent loss pauses or stops, forgets both flags and clears
	 * _hasAudioFocus so the next play requests focus again.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN: {
				Log.d(TAG, "onAudioFocusChange: gain");
				if (_wasPlayingBeforeAudioFocusLoss) {
					_wasPlayingBeforeAudioFocusLoss = false;
					if (_lastStreamType == StreamType.PODCAST) {
						resume();
					} else {
						if (_lastStreamType == StreamType.TRITON) {
							// _lastStreamUrl is set here, because the stream was playing when
							// focus was lost.
							playTriton(Uri.parse(_lastStreamUrl), _lastStreamId,
									_lastStreamName, _lastStreamImageLink);
						} else {
							play(_lastStreamUrl, _lastStreamType, _lastStreamId,
									_lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
									_lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
									_lastRequireMetaPattern, _lastIsAdtsStream, false);
						}
					}
				} else if (_didDuckForAudioFocusLoss) {
					_didDuckForAudioFocusLoss = false;
					setVolume(1.0f);
				}
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS: {
				Log.d(TAG, "onAudioFocusChange: loss");
				_wasPlayingBeforeAudioFocusLoss = false;
				_didDuckForAudioFocusLoss = false;
				if (_lastStreamType == StreamType.PODCAST) {
					pause();
				} else {
					stop();
				}
				// Restores volume on a paused podcast player that may have been ducked before the
				// loss.
				setVolume(1.0f);
				_hasAudioFocus = false;
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
				Log.d(TAG, "onAudioFocusChange: transient can duck");
				if (isPlaying()) {
					_didDuckForAudioFocusLoss = true;
					setVolume(0.1f);
				} else {
					_didDuckForAudioFocusLoss = false;
				}
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
				Log.d(TAG, "onAudioFocusChange: transient");
				if (isPlaying()) {
					_wasPlayingBeforeAudioFocusLoss = true;
					if (_lastStreamType == StreamType.PODCAST) {
						pause();
					} else {
						stop();
					}
				} else {
					_wasPlayingBeforeAudioFocusLoss = false;
				}
				break;
			}
		}
	}

	/**
	 * MediaPlayer stalls and recoveries are mapped to the buffering and playing broadcasts;
	 * returning true marks those two codes as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		_wasCompleted = false;
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
				broadcastBuffering();
				return true;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
				broadcastPlaying();
				return true;
			}
			default:
				return false;
		}
	}


	/**
	 * Percent of the source downloaded, 0 to 100, forwarded to receivers as is.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		_wasCompleted = false;
		broadcastBufferingUpdate(percent);
	}

	/**
	 * Refreshes the session position and duration after a seek.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		updatePlaybackState();

		int duration = getDuration();
		if (duration > 0) {
			setMetadataDuration(duration);
		}
	}

	/**
	 * Returning true tells MediaPlayer the error is handled, so onCompletion is not called; the
	 * player is not released here, and the next play or stop replaces it.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);

		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}
		_isPreparing = false;
		_isPaused = false;
		_wasCompleted = false;
		broadcastStopped(false, true);
		stopNielsen();
		_wakeLockManager.release();
		return true;
	}

	/**
	 * Starts playback, turns into a paused state if pause arrived during preparation, or stops and
	 * resets the player if stop cancelled the preparation.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		_isPreparing = false;
		_wasCompleted = false;
		try {
			if (!_isCancelled) {
				int duration = getDuration();
				if (duration > 0) {
					setMetadataDuration(duration);
				}
				if (_pauseWhenPrepared) {
					_pauseWhenPrepared = false;
					broadcastPaused();
				} else {
					_isPaused = false;
					mediaPlayer.start();
					broadcastPlaying();
					startNielsen();
				}
			} else {
				_isPaused = false;
				mediaPlayer.stop();
				// A cancelled preparation also takes the service out of the foreground and removes
				// its notification.
				stopForeground(true);
				broadcastStopped(false, false);
				mediaPlayer.reset();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException after on prepared.", e);
			broadcastStopped(false, true);
		}

	}

	/**
	 * With queue autoplay the next item starts unless a network restart is pending; otherwise the
	 * stream ends with a completed stop broadcast and the locks are released.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}

		if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
			if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
				_queue.moveToNext();
				playQueue();
			}
		} else {
			_wasCompleted = true;
			if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
				broadcastStopped(true, false);
			}
			stopNielsen();
			_wakeLockManager.release();
		}
	}

	/**
	 * ExoPlayer counterpart of the MediaPlayer callbacks: BUFFERING reports buffering, READY
	 * starts or pauses or cancels like onPrepared, and ENDED follows onCompletion.
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case Player.STATE_IDLE: {
				if (_albumArtLinkRequest != null) {
					_albumArtLinkRequest.cancel();
				}
				break;
			}
			case Player.STATE_BUFFERING: {
				_wasCompleted = false;
				broadcastBuffering();
				break;
			}
			// READY also follows every rebuffering, so broadcastPlaying and startNielsen run again
			// each time a stall ends.
			case Player.STATE_READY: {
				_isPreparing = false;
				_wasCompleted = false;
				try {
					if (!_isCancelled) {
						int duration = getDuration();
						if (duration > 0) {
							setMetadataDuration(duration);
						}
						if (_pauseWhenPrepared) {
							_pauseWhenPrepared = false;
							broadcastPaused();
						} else {
							_isPaused = false;
							broadcastPlaying();
							startNielsen();
						}
					} else {
						_isPaused = false;
						_exoPlayer.stop();
						broadcastStopped(false, false);
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, "IllegalStateException after on prepared.", e);
					broadcastStopped(false, true);
				}
				break;
			}
			case Player.STATE_ENDED: {
				if (_albumArtLinkRequest != null) {
					_albumArtLinkRequest.cancel();
				}

				if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
					if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
						_queue.moveToNext();
						playQueue();
					}
				} else {
					_wasCompleted = true;
					if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
						broadcastStopped(true, false);
					}
					stopNielsen();
					_wakeLockManager.release();
				}
				break;
			}
		}
	}

	/**
	 * Same handling as the MediaPlayer onError; the ExoPlayer stays allocated until the next play
	 * or stop replaces it.
	 */
	@Override
	public void onPlayerError(ExoPlaybackException error) {
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
		}
		_isPreparing = false;
		_isPaused = false;
		_wasCompleted = false;
		broadcastStopped(false, true);
		stopNielsen();
		_wakeLockManager.release();
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		updatePlaybackState();
	}


	/**
	 * Filters ICY titles: a required-marker check on the raw title, "A~B~…" turned into "A - B",
	 * ad-break markers blanked, URL decoding; an empty result or " - " clears the song, and a
	 * valid title becomes a new song only while isPlaying is true.
	 */
	@Override
	public void onMetadataReceived(String streamTitle, Map<String, String> fullMetadata) {
		_fullMetadata = fullMetadata;
		String meta = streamTitle;
		String[] metaParts = meta.split("~");
		if (_lastRequireMetaPattern == null || _lastRequireMetaPattern.matcher(meta).find()) {
			if (metaParts.length > 1) {
				// Only the first two tilde-separated parts are kept, e.g. "Artist~Title~123"
				// becomes "Artist - Title".
				meta = metaParts[0] + " - " + metaParts[1];
			}
			if (meta.contains("BREAK -") ||
					meta.contains("TARGETED -") ||
					meta.contains("ENDBREAK -") ||
					meta.contains("TARGETSPOT -") ||
					meta.contains("NORMAL -")) {
				meta = "";
			} else {
				try {
					// Decoding turns "+" into a space and "%27" into an apostrophe, so plain
					// titles containing "+" lose that character.
					meta = URLDecoder.decode(meta, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
					meta = "";
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "IllegalArgumentException decoding metadata: " + e.getMessage(),
							e);
				}
			}
		} else {
			meta = "";
		}

		if (meta.length() > 0 && !meta.equals(" - ")) {
			// The title is not compared with the previous one, so a repeated title is delivered
			// again as a new song.
			_lastMetadata = meta;

			if (isPlaying()) {
				onNewSong(Song.createFromMetadata(meta, _lastStreamId, _lastStreamName,
						_lastMetadataDelimiter, _lastMetadataArtistFirst));
			}
		} else {
			onNewSong(null);
		}
	}

	/**
	 * TritonPlayer counterpart of the player callbacks: errors and stops cancel pending requests
	 * and report stopped, connecting reports buffering, and playing starts, pauses or cancels like
	 * onPrepared.
	 */
	@Override
	public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int playerState) {
		switch (playerState) {
			case TritonPlayer.STATE_ERROR: {
				Log.e(TAG, "TritonPlayer error: " + mediaPlayer.getErrorCode() + " - " +
						TritonPlayer.debugErrorToStr(mediaPlayer.getErrorCode()));

				if (_albumArtLinkRequest != null) {
					_albumArtLinkRequest.cancel();
				}
				if (_dfpAdRequest != null) {
					_dfpAdRequest.cancel();
					_dfpAdRequest = null;
				}

				_isPreparing = false;
				_isPaused = false;
				_wasCompleted = false;
				broadcastStopped(false, true);
				stopNielsen();
				break;
			}
			case TritonPlayer.STATE_CONNECTING: { // Buffering
				_wasCompleted = false;
				broadcastBuffering();
				break;
			}
			case TritonPlayer.STATE_PLAYING: {
				_isPreparing = false;
				_wasCompleted = false;
				if (!_isCancelled) {
					int duration = getDuration();
					if (duration > 0) {
						setMetadataDuration(duration);
					}
					if (_pauseWhenPrepared) {
						_pauseWhenPrepared = false;
						broadcastPaused();
						// A pause requested while connecting is honoured by stopping the player
						// right after the paused broadcast.
						mediaPlayer.stop();
					} else {
						_isPaused = false;
						broadcastPlaying();
						startNielsen();
					}
				} else {
					_isPaused = false;
					mediaPlayer.stop();
					broadcastStopped(false, false);
				}
				break;
			}
			case TritonPlayer.STATE_STOPPED: {
				if (_albumArtLinkRequest != null) {
					_albumArtLinkRequest.cancel();
				}
				if (_dfpAdRequest != null) {
					_dfpAdRequest.cancel();
					_dfpAdRequest = null;
				}
				broadcastStopped(false, false);
				stopNielsen();
				break;
			}
			case TritonPlayer.STATE_RELEASED: {
				// The field is cleared once the player reports release, so isPlaying and stop see
				// no Triton player.
				_tritonPlayer = null;
				break;
			}
		}
	}

	/**
	 * Track cues become songs; ad cues without a custom tag are stored and broadcast as Triton
	 * ads, and those with one fetch a DFP feed; cues of any other type clear the song metadata.
	 */
	@Override
	public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cuePointInfo) {
		if (cuePointInfo == null) {
			Log.w(TAG, "TritonPlayer sent null cue point.");
			return;
		}
		String cueType = cuePointInfo.getString("cue_type");
		if (cueType == null) {
			cueType = "unknown";
		}

		switch (cueType) {
			case "track":
				onNewSong(new Song(cuePointInfo.getString("track_artist_name"),
						cuePointInfo.getString("cue_title"),
						cuePointInfo.getString("track_cover_url"),
						_lastStreamId, _lastStreamName));
				break;
			case "ad":
				// End-of-break cues are ignored, so the last ad stays as _lastAd until another
				// item replaces it.
				if (!"endbreak".equals(cuePointInfo.getString("ad_type"))) {
					String dfpTag = cuePointInfo.getString("custom_scast_1");
					if (dfpTag == null || dfpTag.isEmpty()) {
						addToPlaylist(new TritonAd(cuePointInfo, _lastStreamName, _lastStreamId));
						broadcastTritonAd(cuePointInfo);
					} else {
						if (_dfpAdRequest != null) {
							_dfpAdRequest.cancel();
						}
						// A previous ad feed request is cancelled first, so only the newest ad cue
						// can add an ad.
						_dfpAdRequest = new StringRequest(dfpTag, _dfpAdListener, _dfpAdListener);
						_requestQueue.add(_dfpAdRequest);
					}
				}
				break;
			default:
				broadcastMetadata(null);
				break;
		}
	}
}
