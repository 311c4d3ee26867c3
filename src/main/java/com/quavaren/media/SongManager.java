package com.quavaren.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in memory, what each station played: songs and ads in the order they arrived, keyed by
 * stream id or, for streams without one, by stream name.
 */
public class SongManager {
	private static SongManager _instance;

	private final Map<String, List<PlaylistItem>> _playlists = new HashMap<>();

	private SongManager() {
	}

	public static synchronized SongManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new SongManager();
		}
		return _instance;
	}

	public void addToPlaylist(int streamId, PlaylistItem item) {
		add("id:" + streamId, item);
	}

	public void addToPlaylist(String streamName, PlaylistItem item) {
		add("name:" + streamName, item);
	}

	private synchronized void add(String key, PlaylistItem item) {
		List<PlaylistItem> list = _playlists.get(key);
		if (list == null) {
			list = new ArrayList<>();
			_playlists.put(key, list);
		}
		list.add(item);
	}
}
