/*
 * Shows a titled list dialog whose mode is chosen by whether a checked array was stored in the
 * arguments: a plain list reporting one tapped index, or a checkbox list reporting the checked
 * indices when OK is tapped. Both factories fill the same four argument keys, and newInstance just
 * stores a null checked array. The two listeners are separate fields, and only the one matching
 * the mode is called. An optional Cancel button dismisses without calling either listener.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list. In single choice a tap reports the index and closes the dialog; in multi choice
 * the items are checked on and off and OK reports the checked indices in list order.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED = "checked";
    private static final String ARG_HAS_CANCEL = "has_cancel";

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment fragment, int index);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ListDialogFragment fragment, List<Integer> selectedIndices);
    }

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    /**
     * The null checked array is what makes onCreateDialog take the single-choice branch.
     */
    public static ListDialogFragment newInstance(int titleId, String[] items, boolean hasCancel) {
        return newMultiChoiceInstance(titleId, items, null, hasCancel);
    }

    /**
     * checked holds the starting state of each item.
     */
    public static ListDialogFragment newMultiChoiceInstance(int titleId, String[] items, boolean[] checked, boolean hasCancel) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle(4);
        args.putInt(ARG_TITLE, titleId);
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] items = args.getStringArray(ARG_ITEMS);
        // The same array is updated by the checkbox callback and read by the OK handler, so it
        // must be final to be captured by both anonymous listeners.
        final boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getInt(ARG_TITLE));
        // In single-choice mode no OK button is added; a tap reports its index and the dialog
        // closes.
        if (checked == null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onListItemSelected(ListDialogFragment.this, which);
                    }
                }
            });
        } else {
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Keeps the array in step with the on-screen checkboxes so the OK handler sees
                    // the latest choices, not the starting state.
                    checked[which] = isChecked;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: checked = {true, false, true} yields [0, 2]; with nothing checked
                    // an empty list is still reported to the listener.
                    List<Integer> selected = new ArrayList<>(checked.length);
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selected.add(i);
                        }
                    }
                    if (_multiChoiceListener != null) {
                        _multiChoiceListener.onListItemsSelected(ListDialogFragment.this, selected);
                    }
                }
            });
        }
        if (args.getBoolean(ARG_HAS_CANCEL)) {
            // A null click listener means Cancel only dismisses the dialog; neither listener is
            // told.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
