/*
 * Wraps an Instreamatic Adman voice-ad player. setSettings builds a request, creates the Adman
 * with a voice module and an optional view, registers this object as its event listener and
 * preloads. Adman events update lastEvent and adLoaded. playAd either acts on the last event at
 * once or sets playWhenLoaded so that the next event carrying a result runs it. setSettings must
 * run before playAd, otherwise playAd just reports completion with false.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.Locale;

public class InstreamaticUtil implements AudioManager.OnAudioFocusChangeListener, AdmanEvent.Listener {
    private static final String TAG = InstreamaticUtil.class.getSimpleName();

    private final Context context;
    private final InstreamaticListener listener;
    private InstreamaticSettings settings;

    private DefaultAdmanView admanView;
    private Adman adman;
    private AdmanVoice admanVoice;

    /**
     * Set by playAd when no preload result is known yet; onAdmanEvent clears it and calls playAd
     * once adLoaded becomes true.
     */
    private boolean playWhenLoaded;
    private AdmanEvent.Type lastEvent;
    /**
     * True after NONE, FAILED or READY, meaning a preload result is known, not necessarily a
     * playable ad; cleared on STARTED and when playAd consumes the result.
     */
    private boolean adLoaded;

    private final boolean canShowView;


    public InstreamaticUtil(Context context, boolean canShowView, InstreamaticListener listener){
        Log.d(TAG, "created canShowView = " + canShowView);
        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.d(TAG, "onAdmanEvent: " + event.getType().name());
        lastEvent = event.getType();
        // COMPLETED tells the listener to move on and preloads again, so a later playAd has an ad
        // ready.
        switch (event.getType()){
            case NONE:
                adLoaded = true;
                break;
            case FAILED:
                adLoaded = true;
                break;
            case STARTED:
                adLoaded = false;
                break;
            case READY:
                adLoaded = true;
                //start ad immediately if playWhenLoaded
                break;
            case COMPLETED:
                if (listener != null){
                    listener.onInstreamaticComplete(true);
                }
                adman.preload();
                break;
        }
        // Deferred play, for example: playAd is called mid-preload and sets playWhenLoaded; READY
        // then sets adLoaded, so playAd runs here and starts the ad.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String focus = "";
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                focus = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focus = "AUDIOFOCUS_LOSS";
                // Only permanent focus loss drops the current ad and preloads a fresh one;
                // transient losses are just logged.
                adman.skip();
                adman.reset();
                adman.preload();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focus = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focus = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
        }
        Log.d(TAG, "onAudioFocusChange: " + focus + " ("+ focusChange + ")");
    }

    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        if (adman != null) {
            adman.skip();
            adman.reset();
            // Modules are unbound before the references are nulled. admanVoice and admanView are
            // reused by setSettings until cleared here.
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
    }

    public void playAd() {
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");
            if (listener != null){
                listener.onInstreamaticComplete(false);
            }
            return;
        }
        Log.d(TAG, "playAd loaded = " + adLoaded);
        if (adLoaded){
            adLoaded = false;
            // lastEvent is the event that set adLoaded. NONE reports true so the caller skips
            // ahead, FAILED reports false, and both preload again. READY starts the ad, and
            // completion is reported later through the COMPLETED event.
            switch (lastEvent){
                case NONE:
                    // No ad available
                    adman.sendCanShow();
                    if (listener != null){
                        listener.onInstreamaticComplete(true);
                    }
                    adman.preload();
                    break;
                case FAILED:
                    if (listener != null){
                        listener.onInstreamaticComplete(false);
                    }
                    adman.preload();
                    break;
                case READY:
                    adman.sendCanShow();
                    adman.start();
                default:
                    break;
            }
        }  else {
            // Nothing is loaded yet, so the request is kept until onAdmanEvent sees a result.
            playWhenLoaded = true;
        }
    }

    public void setSettings(InstreamaticSettings settings){
        // Equal settings keep the current Adman, so an already preloaded ad is not thrown away.
        if (this.settings != null && this.settings.equals(settings)){
            Log.d(TAG, "setSettings matched existing settings");
        } else {
            Log.d(TAG, "setSettings new settings: " + settings);
            this.settings = settings;
            // The old player is torn down before a new one is built. adLoaded is cleared so a
            // stale result cannot be played.
            if (adman != null) {
                adLoaded = false;
                adman.skip();
                adman.reset();
                adman.unbindModule(admanVoice);
                if (admanView != null){
                    admanView.close();
                    adman.unbindModule(admanView);
                }
                adman = null;
            }
            try {
                // A null siteId or playerId becomes a non-numeric string, so Integer.valueOf
                // throws NumberFormatException, a subclass of IllegalArgumentException. Unknown
                // region or type names also throw from valueOf. Region defaults to GLOBAL, and
                // type defaults to VOICE after the value is upper-cased with Locale.US.
                AdmanRequest request = new AdmanRequest.Builder()
                        .setSiteId(Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id"))
                        .setPlayerId(Integer.valueOf(settings.playerId != null ? settings.playerId : "bad player id"))
                        .setRegion(Region.valueOf(settings.region != null ? settings.region: "GLOBAL"))
                        .setType(Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE"))
                        .build();
                adman = new Adman(context, request);
                if (admanVoice == null) {
                    admanVoice = new AdmanVoice(context);
                }
                adman.bindModule(admanVoice);
                // The view is only attached when allowed and the context is an Activity, which its
                // constructor needs.
                if (canShowView && context instanceof Activity){
                    if (admanView == null){
                        admanView = new DefaultAdmanView((Activity) context);
                    }
                    adman.bindModule(admanView);
                }
                adman.addListener(this);
                adman.preload();
            } catch (IllegalArgumentException e){
                // Here adman stays null, so a later playAd reports completion with false.
                Log.w(TAG, "Error created adman", e);
            }
        }
    }

    /**
     * shouldSkipToNext is true after an ad completes or when no ad is available, and false on
     * failure or when no player exists.
     */
    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean shouldSkipToNext);
    }
}
