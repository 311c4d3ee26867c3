package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The one play queue of the process: the items and the position of the current one.
 */
public class PlayQueue {
	private static PlayQueue _instance;

	private final List<QueueItem> _items = new ArrayList<>();
	private int _position = 0;

	private PlayQueue() {
	}

	public static synchronized PlayQueue getInstance() {
		if (_instance == null) {
			_instance = new PlayQueue();
		}
		return _instance;
	}

	/**
	 * Replaces the items and sets the position of the current one.
	 */
	public synchronized void setItems(List<QueueItem> items, int position) {
		_items.clear();
		_items.addAll(items);
		_position = position;
	}

	/**
	 * Null when the queue is empty.
	 */
	public synchronized QueueItem current() {
		return _items.isEmpty() ? null : _items.get(_position);
	}

	public synchronized int getPosition() {
		return _position;
	}

	public synchronized boolean hasNext() {
		return _position + 1 < _items.size();
	}

	public synchronized boolean hasPrevious() {
		return _position > 0;
	}

	public synchronized void moveToNext() {
		_position++;
	}

	public synchronized void moveToPrevious() {
		_position--;
	}
}
