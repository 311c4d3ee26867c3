package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song heard on a stream. Artist and title are never null; the image and info links are filled
 * in by the album-art and TuneGenie lookups.
 */
public class Song extends PlaylistItem implements Parcelable {
	private final String _artistName;
	private final String _title;
	private String _imageLink;
	private String _infoLink;

	public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
		super(streamId, streamName);
		_artistName = artistName != null ? artistName : "";
		_title = title != null ? title : "";
		_imageLink = imageLink;
	}

	/**
	 * Splits stream metadata at the first delimiter (" - " when null). With artistFirst the text
	 * before it is the artist, otherwise the title; without a delimiter the whole text is the title.
	 */
	public static Song createFromMetadata(String metadata, int streamId, String streamName,
	                                      String delimiter, boolean artistFirst) {
		if (delimiter == null) {
			delimiter = " - ";
		}
		int index = metadata.indexOf(delimiter);
		if (index < 0) {
			return new Song("", metadata.trim(), null, streamId, streamName);
		}
		String first = metadata.substring(0, index).trim();
		String second = metadata.substring(index + delimiter.length()).trim();
		return artistFirst ? new Song(first, second, null, streamId, streamName) :
				new Song(second, first, null, streamId, streamName);
	}

	public String getArtistName() {
		return _artistName;
	}

	public String getTitle() {
		return _title;
	}

	public String getImageLink() {
		return _imageLink;
	}

	public void setImageLink(String imageLink) {
		_imageLink = imageLink;
	}

	public String getInfoLink() {
		return _infoLink;
	}

	public void setInfoLink(String infoLink) {
		_infoLink = infoLink;
	}

	/**
	 * "Artist - Title", or the title alone when there is no artist.
	 */
	public String getByLine() {
		return _artistName.isEmpty() ? _title : _artistName + " - " + _title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_artistName);
		dest.writeString(_title);
		dest.writeString(_imageLink);
		dest.writeString(_infoLink);
		dest.writeInt(_streamId);
		dest.writeString(_streamName);
	}

	public static final Creator<Song> CREATOR = new Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel in) {
			String artist = in.readString();
			String title = in.readString();
			String imageLink = in.readString();
			String infoLink = in.readString();
			Song song = new Song(artist, title, imageLink, in.readInt(), in.readString());
			song.setInfoLink(infoLink);
			return song;
		}

		@Override
		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
