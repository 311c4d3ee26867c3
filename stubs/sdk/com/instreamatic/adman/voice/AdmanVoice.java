/*
 * Stand-in for the Instreamatic Adman SDK's voice module (answers to voice ads through the
 * microphone). With no ads it never listens.
 */
package com.instreamatic.adman.voice;

import android.content.Context;

public class AdmanVoice {
    private final Context _context;

    public AdmanVoice(Context context) {
        _context = context;
    }
}
