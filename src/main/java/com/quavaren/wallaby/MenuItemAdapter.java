/*
 * An ArrayAdapter of Feature items whose contents are replaced as a whole through setData. Each
 * row is a TextView inflated from menu_list_item, or the recycled row the list passes back. It
 * shows the feature's name in the single colour given at construction.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.List;

/**
 * Rows of feature names in one text colour, for the drawer menu and container lists.
 */
public class MenuItemAdapter extends ArrayAdapter<Feature> {
    private final int _textColor;

    public MenuItemAdapter(Context context, int textColor) {
        // Resource id 0 is given because getView inflates its own row layout and never uses
        // ArrayAdapter's default one.
        super(context, 0);
        _textColor = textColor;
    }

    public void setData(List<Feature> features) {
        clear();
        // A null list leaves the adapter empty instead of failing.
        if (features != null) {
            addAll(features);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the root of menu_list_item to be a TextView.
        final TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false));
        view.setText(getItem(position).getName());
        view.setTextColor(_textColor);
        return view;
    }
}
