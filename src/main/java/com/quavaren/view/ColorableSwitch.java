package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * A switch drawn in a feature's colours: the highlight when on, the foreground when off.
 */
public class ColorableSwitch extends SwitchCompat {

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{colors.getHighlight(), colors.getForeground()});
        setThumbTintList(tint);
        setTrackTintList(tint);
    }
}
