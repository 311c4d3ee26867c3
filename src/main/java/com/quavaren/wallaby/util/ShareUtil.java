package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;

/**
 * Shares items as plain text through the system chooser. With a Twitter API the text names the
 * app's handle.
 */
public class ShareUtil {

    /**
     * Gets the share intent before the chooser is started, to add or change extras.
     */
    public interface CustomShareHandler {
        void customizeShareIntent(Intent shareIntent);
    }

    private final Activity _activity;
    private final Twitter _twitter;

    public ShareUtil(Activity activity, Twitter twitter) {
        _activity = activity;
        _twitter = twitter;
    }

    public void shareItem(Shareable shareable) {
        shareItem(shareable, null, null);
    }

    /**
     * The text is the item's text and link; a null subject or handler is left out.
     */
    public void shareItem(Shareable shareable, String subject, CustomShareHandler customShareHandler) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(shareable.getShareText())) {
            text.append(shareable.getShareText());
        }
        if (!TextUtils.isEmpty(shareable.getShareLink())) {
            text.append(text.length() > 0 ? " " : "").append(shareable.getShareLink());
        }
        if (_twitter != null && !TextUtils.isEmpty(_twitter.getHandle())) {
            text.append(" via @").append(_twitter.getHandle());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (customShareHandler != null) {
            customShareHandler.customizeShareIntent(intent);
        }
        _activity.startActivity(Intent.createChooser(intent, _activity.getString(R.string.settings_share_choose)));
    }
}
