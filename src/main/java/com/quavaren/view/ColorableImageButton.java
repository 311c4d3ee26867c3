package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose image is tinted per state.
 */
public class ColorableImageButton extends AppCompatImageButton {

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints for the normal, pressed, focused and selected states.
     */
    public void setColors(int normal, int pressed, int focused, int selected) {
        setImageTintList(FeatureColors.createColorStateList(normal, pressed, focused, selected));
    }
}
