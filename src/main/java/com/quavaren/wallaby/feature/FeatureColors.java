package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

/**
 * The colours of a feature, read from the "colors" object of its extras (hex without '#').
 * Missing or bad values give black on white, with the foreground as highlight.
 */
public class FeatureColors {
    private static final String TAG = "FeatureColors";

    /**
     * Where list rows put their image. The divider leaves the image side free.
     */
    public enum ImagePosition {
        NONE,
        RIGHT
    }

    private final int _background;
    private final int _foreground;
    private final int _highlight;

    public FeatureColors(int background, int foreground, int highlight) {
        _background = background;
        _foreground = foreground;
        _highlight = highlight;
    }

    static FeatureColors fromJson(JsonObject colors) {
        final int foreground = parse(colors, "foreground", Color.BLACK);
        return new FeatureColors(parse(colors, "background", Color.WHITE), foreground, parse(colors, "highlight", foreground));
    }

    private static int parse(JsonObject colors, String key, int defaultColor) {
        final JsonElement value = colors != null ? colors.get(key) : null;
        if (value == null || !value.isJsonPrimitive()) {
            return defaultColor;
        }
        try {
            return Color.parseColor("#" + value.getAsString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid " + key + " color: " + value.getAsString());
            return defaultColor;
        }
    }

    public int getBackground() {
        return _background;
    }

    public int getForeground() {
        return _foreground;
    }

    public int getHighlight() {
        return _highlight;
    }

    /**
     * A list divider in a quarter of the given colour. With an image on the right the divider
     * starts after the row padding.
     */
    public static Drawable createDividerDrawable(Resources resources, int color, ImagePosition imagePosition) {
        final Drawable line = new ColorDrawable((color & 0x00FFFFFF) | 0x40000000);
        if (imagePosition == ImagePosition.RIGHT) {
            return new InsetDrawable(line, resources.getDimensionPixelSize(R.dimen.list_item_padding), 0, 0, 0);
        }
        return line;
    }

    /**
     * Colours for the normal, pressed, focused and selected states.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused, int selected) {
        return new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] { android.R.attr.state_selected },
                new int[0]
        }, new int[] { pressed, focused, selected, normal });
    }

    /**
     * Colours a text button; pressed and focused states use the colour at half strength. With
     * tintDrawables its compound drawables take the colour too.
     */
    public static void setButtonColor(TextView button, int color, boolean tintDrawables) {
        final int dimmed = (color & 0x00FFFFFF) | 0x80000000;
        button.setTextColor(createColorStateList(color, dimmed, dimmed, color));
        if (tintDrawables) {
            for (Drawable drawable : button.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate().setTint(color);
                }
            }
        }
    }
}
