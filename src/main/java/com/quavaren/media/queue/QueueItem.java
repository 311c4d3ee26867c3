package com.quavaren.media.queue;

/**
 * One entry of the play queue: a media link and, when it was downloaded, the local file to play
 * instead.
 */
public class QueueItem {
	private final String _name;
	private final String _mediaLink;
	private final String _fileUri;
	private final String _imageLink;

	public QueueItem(String name, String mediaLink, String fileUri, String imageLink) {
		_name = name;
		_mediaLink = mediaLink;
		_fileUri = fileUri;
		_imageLink = imageLink;
	}

	public String getName() {
		return _name;
	}

	public String getMediaLink() {
		return _mediaLink;
	}

	public String getFileUri() {
		return _fileUri;
	}

	public String getImageLink() {
		return _imageLink;
	}
}
