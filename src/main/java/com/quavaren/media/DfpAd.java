package com.quavaren.media;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A display ad announced by a Triton ad cue: the ad feed names the ad unit, its size and the cart.
 */
public class DfpAd extends PlaylistItem {
	private static final String TAG = DfpAd.class.getSimpleName();

	private final String _adUnit;
	private final String _size;
	private final String _cart;

	private DfpAd(String adUnit, String size, String cart, String streamName, int streamId) {
		super(streamId, streamName);
		_adUnit = adUnit;
		_size = size;
		_cart = cart;
	}

	/**
	 * Reads the feed's JSON object ("adUnit", "size", "cart"). A null body, bad JSON or a missing
	 * ad unit gives null.
	 */
	public static DfpAd parseFeed(String feed, String streamName, int streamId) {
		if (feed == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(feed);
			String adUnit = json.optString("adUnit");
			if (TextUtils.isEmpty(adUnit)) {
				return null;
			}
			return new DfpAd(adUnit, json.optString("size"), json.optString("cart"), streamName, streamId);
		} catch (JSONException e) {
			Log.w(TAG, "Bad DFP feed: " + e.getMessage());
			return null;
		}
	}

	public String getAdUnit() {
		return _adUnit;
	}

	public String getSize() {
		return _size;
	}

	public String getCart() {
		return _cart;
	}
}
