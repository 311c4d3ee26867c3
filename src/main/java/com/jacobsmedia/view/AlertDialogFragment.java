/*
 * Builds a simple alert dialog from string resource ids kept in the fragment's arguments, not in
 * fields, so the same arguments can rebuild the dialog. Each factory funnels into the four-id
 * form, and onCreateDialog reads the ids back, adding only the title and buttons whose id is
 * non-zero. Button taps go to whatever listener was set with setAlertDialogFragmentListener; that
 * listener is a plain field and is not part of the arguments.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with up to two buttons, each reported to the listener. A string id of 0 leaves the
 * title or that button out.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment fragment);

        void onAlertDialogNegativeButton(AlertDialogFragment fragment);
    }

    private AlertDialogFragmentListener _listener;

    /**
     * A message with no title, an OK button and, when hasCancel, a Cancel button.
     */
    public static AlertDialogFragment newInstance(int messageId, boolean hasCancel) {
        return newInstance(0, messageId, hasCancel);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId, boolean hasCancel) {
        // Example: newInstance(titleId, msgId, false) stores the platform OK string as positive
        // and 0 as negative, so only an OK button appears; with true, a Cancel button is added as
        // the negative one.
        return newInstance(titleId, messageId, android.R.string.ok, hasCancel ? android.R.string.cancel : 0);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId, int positiveId, int negativeId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // The capacity of 4 matches the four ids stored below; every key is always written, so
        // onCreateDialog can read each one without checking for presence.
        Bundle args = new Bundle(4);
        args.putInt(ARG_TITLE, titleId);
        args.putInt(ARG_MESSAGE, messageId);
        args.putInt(ARG_POSITIVE, positiveId);
        args.putInt(ARG_NEGATIVE, negativeId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments come from a newInstance factory; unlike the title and buttons, the message
        // is set without a zero check.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(args.getInt(ARG_MESSAGE));
        if (args.getInt(ARG_TITLE) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener set, the button still dismisses the dialog, as AlertDialog
                    // buttons do, but the tap is not reported.
                    if (_listener != null) {
                        _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
