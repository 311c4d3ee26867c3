package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import com.quavaren.wallaby.data.InstreamaticSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstreamaticUtilTest {
    private final List<Boolean> _outcomes = new ArrayList<>();
    /**
     * _outcomes::add is the callback, so each report lands in the list in order.
     */
    private final InstreamaticUtil _util = new InstreamaticUtil(RuntimeEnvironment.getApplication(), false, _outcomes::add);

    /**
     * Only siteId varies between tests; a null siteId makes the settings unusable.
     */
    private static InstreamaticSettings settings(String siteId) {
        final InstreamaticSettings settings = new InstreamaticSettings();
        settings.siteId = siteId;
        settings.playerId = "7";
        settings.region = "GLOBAL";
        settings.adType = "voice";
        return settings;
    }

    /** playAd before the SDK has answered waits for the load; "no ad" lets the host go on. */
    @Test
    public void playAdWaitsForLoadThenReportsNoAd() {
        _util.setSettings(settings("1234"));
        _util.playAd();
        // Nothing has been reported yet because the NONE event is still waiting on the main
        // looper.
        assertTrue(_outcomes.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), _outcomes);
    }

    @Test
    public void unusableSettingsReportFalse() {
        _util.setSettings(settings(null));
        _util.playAd();
        // With unusable settings false is reported at once, without idling the looper.
        assertEquals(List.of(false), _outcomes);
    }

    /** Equal settings keep the loaded instance; focus loss reloads it; onDestroy releases it. */
    @Test
    public void equalSettingsKeepInstanceUntilDestroyed() {
        _util.setSettings(settings("1234"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the load has finished, playAd answers true at once with no further idling.
        _util.setSettings(settings("1234"));
        _util.playAd();
        assertEquals(List.of(true), _outcomes);

        // Focus loss starts a new load, and once the looper has run the next playAd reports true;
        // after onDestroy it reports false.
        _util.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        _util.playAd();
        _util.onDestroy();
        _util.playAd();
        assertEquals(List.of(true, true, false), _outcomes);
    }
}
