package com.torvera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EqAppTest {
    private final AppHost host = new AppHost();
    private final SharedPreferences prefs = EqPrefs.get(host.app);

    @After
    public void stopService() {
        if (host.service != null) host.service.destroy();
    }

    private String status() {
        return host.after("NOTHING EQ");
    }

    private Equalizer equalizer(int session) {
        return (Equalizer) host.effect(session, "equalizer");
    }

    private void launchEnabled() {
        EqPrefs.setEnabled(host.app, true);
        host.launch();
    }

    // --- One test a job ---

    @Test
    public void screenOpensWithSavedSettings() {
        prefs.edit().putInt("band_0", 600).putInt("bass_boost", 250).putInt("loudness_gain", 450)
                .putString("preset_name", "Vocal").commit();
        host.launch();
        assertEquals("+6.0 dB", host.after("60 Hz"));
        assertEquals("25%", host.after("BASS BOOST"));
        assertEquals("+4.5 dB", host.after("LOUDNESS GAIN"));
        assertTrue(host.lit(host.find("VOCAL", false)));
        assertFalse(host.lit(host.find("OFF", false)));
        assertEquals("STANDBY", status());
        assertNull(host.service);
    }

    @Test
    public void powerButtonTurnsTheEqualizerOnAndOff() {
        host.launch();
        host.tap("OFF");
        assertTrue(EqPrefs.isEnabled(host.app));
        assertNotNull(host.notification());
        assertEquals("ACTIVE • GLOBAL MIX", status());
        assertTrue(host.lit(host.find("ON", false)));

        host.tap("ON");
        assertFalse(EqPrefs.isEnabled(host.app));
        assertNull(host.service);
        assertEquals("STANDBY", status());
    }

    @Test
    public void presetPillWritesItsCurveAndLightsOnlyItself() {
        launchEnabled();
        host.tap("VOCAL");
        assertEquals(-300, EqPrefs.getBandLevel(host.app, 0));
        assertEquals(600, EqPrefs.getBandLevel(host.app, 2));
        assertTrue(host.lit(host.find("VOCAL", false)));
        assertFalse(host.lit(host.find("FLAT", false)));
        assertEquals(-300, equalizer(0).getBandLevel((short) 0));
    }

    @Test
    public void bandSliderSavesItsLevelAndMarksCustom() {
        launchEnabled();
        host.seek("60 Hz", 1800);
        assertEquals(300, EqPrefs.getBandLevel(host.app, 0));
        assertEquals("Custom", EqPrefs.getPreset(host.app));
        assertEquals("+3.0 dB", host.after("60 Hz"));
        for (String pill : new String[]{"FLAT", "NOTHING CRISP", "BASS BOOST", "VOCAL", "TREBLE", "ELECTRONIC"}) {
            assertFalse(pill, host.lit(host.find(pill, false)));
        }
        assertEquals(300, equalizer(0).getBandLevel((short) 0));
    }

    @Test
    public void bassSliderReachesTheBassBoost() {
        launchEnabled();
        host.seek("BASS BOOST", 500);
        assertEquals(500, EqPrefs.getBassBoost(host.app));
        assertEquals("50%", host.after("BASS BOOST"));
        BassBoost bass = (BassBoost) host.effect(0, "bassBoost");
        assertEquals(500, bass.getRoundedStrength());
        assertTrue(bass.getEnabled());
    }

    @Test
    public void loudnessSliderReachesTheEnhancer() {
        launchEnabled();
        host.seek("LOUDNESS GAIN", 300);
        assertEquals(300, EqPrefs.getLoudness(host.app));
        assertEquals("+3.0 dB", host.after("LOUDNESS GAIN"));
        LoudnessEnhancer loudness = (LoudnessEnhancer) host.effect(0, "loudness");
        assertEquals(300f, loudness.getTargetGain(), 0f);
        assertTrue(loudness.getEnabled());
    }

    @Test
    public void enabledStartAttachesTheGlobalMixAndPostsTheNotification() {
        prefs.edit().putInt("band_4", -450).commit();
        launchEnabled();
        assertEquals(-450, equalizer(0).getBandLevel((short) 4));
        assertTrue(equalizer(0).getEnabled());
        assertEquals(host.app.getString(R.string.notif_title),
                host.notification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("ACTIVE • GLOBAL MIX", EqService.getCurrentStatus());
        assertEquals("ACTIVE • GLOBAL MIX", status());
    }

    @Test
    public void sessionBroadcastsAttachAndReleaseAnAppSession() {
        launchEnabled();
        host.session(true, 42);
        assertNotNull(equalizer(42));
        assertEquals("ACTIVE • GLOBAL + 1 APP", status());
        host.session(false, 42);
        assertNull(equalizer(42));
        assertEquals("ACTIVE • GLOBAL MIX", status());
    }

    @Test
    public void disableActionTurnsTheEqualizerOff() throws Exception {
        launchEnabled();
        host.notification().actions[0].actionIntent.send();
        host.settle();
        assertFalse(EqPrefs.isEnabled(host.app));
        assertNull(host.service);
        assertEquals("STANDBY", status());
        assertNotNull(host.find("OFF", false));
    }

    @Test
    public void statusReachesTheScreenOnlyWhileResumed() {
        launchEnabled();
        host.session(true, 42);
        assertEquals("ACTIVE • GLOBAL + 1 APP", status());
        host.screen.pause();
        host.session(false, 42);
        assertEquals("ACTIVE • GLOBAL + 1 APP", status());
        host.screen.resume();
        assertEquals("ACTIVE • GLOBAL MIX", status());
    }

    // --- The rules the jobs rest on ---

    @Test
    public void presetCurvesInterpolateAndScaleBySign() {
        EqPrefs.applyPresetValues(host.app, "Bass Boost", 10, (short) -1500, (short) 1500);
        assertEquals(425, EqPrefs.getBandLevel(host.app, 3));
        assertEquals(975, EqPrefs.getBandLevel(host.app, 0));
        assertEquals(150, EqPrefs.getBandLevel(host.app, 9));
        EqPrefs.applyPresetValues(host.app, "Vocal", 5, (short) -1500, (short) 1200);
        assertEquals(-300, EqPrefs.getBandLevel(host.app, 0));
        assertEquals(480, EqPrefs.getBandLevel(host.app, 2));
    }

    @Test
    public void unknownPresetIsFlatAndZeroBandsWriteOnlyTheName() {
        EqPrefs.setBandLevel(host.app, 0, 500);
        EqPrefs.applyPresetValues(host.app, "Mystery", 5, (short) -1500, (short) 1500);
        assertEquals("Mystery", EqPrefs.getPreset(host.app));
        assertEquals(0, EqPrefs.getBandLevel(host.app, 0));
        EqPrefs.setBandLevel(host.app, 0, 500);
        EqPrefs.applyPresetValues(host.app, "Vocal", 0, (short) -1500, (short) 1500);
        assertEquals("Vocal", EqPrefs.getPreset(host.app));
        assertEquals(500, EqPrefs.getBandLevel(host.app, 0));
    }

    @Test
    public void serviceClampsWhatItApplies() {
        prefs.edit().putInt("band_0", 2000).putInt("band_1", -2000).putInt("bass_boost", 1500)
                .putInt("loudness_gain", 2000).commit();
        launchEnabled();
        assertEquals(1500, equalizer(0).getBandLevel((short) 0));
        assertEquals(-1500, equalizer(0).getBandLevel((short) 1));
        assertEquals(1000, ((BassBoost) host.effect(0, "bassBoost")).getRoundedStrength());
        assertEquals(1500f, ((LoudnessEnhancer) host.effect(0, "loudness")).getTargetGain(), 0f);

        host.seek("BASS BOOST", 0);
        host.seek("LOUDNESS GAIN", 0);
        assertFalse(host.effect(0, "bassBoost").getEnabled());
        assertFalse(host.effect(0, "loudness").getEnabled());
    }

    @Test
    public void sessionBroadcastsIgnoreIdsUpToZeroAndRepeatedOpens() {
        launchEnabled();
        host.session(true, -1);
        host.session(false, 0);
        assertEquals(1, host.sessions().size());
        assertNotNull(equalizer(0));
        host.session(true, 42);
        Equalizer first = equalizer(42);
        host.session(true, 42);
        assertSame(first, equalizer(42));
        assertEquals(2, host.sessions().size());
    }

    @Test
    public void restartWhileDisabledStopsAtOnce() {
        ServiceController<EqService> restarted = Robolectric.buildService(EqService.class).create().startCommand(0, 1);
        assertTrue(org.robolectric.Shadows.shadowOf(restarted.get()).isStoppedBySelf());
        assertNull(host.notification());
        assertEquals("STANDBY", EqService.getCurrentStatus());
        restarted.destroy();
    }

    @Test
    public void labelsShowClampedLevelsInDbAndFrequencies() {
        prefs.edit().putInt("band_0", -250).putInt("band_1", 4).putInt("band_2", 2000).commit();
        host.launch();
        assertEquals("-2.5 dB", host.after("60 Hz"));
        assertEquals("0.0 dB", host.after("230 Hz"));
        assertEquals("+15.0 dB", host.after("910 Hz"));
        assertNotNull(host.find("3.6 kHz", false));
        assertNotNull(host.find("14.0 kHz", false));
        int i = host.views().indexOf(host.find("910 Hz", false));
        while (!(host.views().get(i) instanceof SeekBar)) i++;
        assertEquals(3000, ((SeekBar) host.views().get(i)).getProgress());
    }
}
