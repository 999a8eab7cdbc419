/*
 * Builds an equalizer control screen entirely in code. The screen is sized by the band count,
 * level range and center frequencies read from a global Equalizer probe, so probeDeviceEqualizer
 * must run before buildUi creates one slider per band. Settings live in EqPrefs. Slider listeners
 * write user changes there and, while the equalizer is enabled, send an APPLY_SETTINGS intent to
 * EqService; syncUiFromPrefs copies stored values back into the views. The updatingUi flag,
 * together with each listener's fromUser check, keeps those programmatic slider moves from writing
 * back to prefs. While the activity is resumed, a status broadcast receiver refreshes the power
 * button and status line.
 */
package com.torvera.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Display names for the preset buttons, also stored unchanged as each button's tag.
     * refreshPresetHighlights compares the saved preset name against these tags, so the name
     * "Custom", saved after a manual band change, matches no button and leaves every pill
     * inactive.
     */
    private static final String[] PRESETS = {
            "Flat", "Nothing Crisp", "Bass Boost", "Vocal", "Treble", "Electronic"
    };

    /**
     * Fallback band count, used when the probe throws or reports zero bands.
     */
    private int numBands = 5;
    /**
     * Band levels are in millibels (hundredths of a dB), so the default range -1500 to 1500 means
     * -15 dB to +15 dB.
     */
    private short minLevelMb = -1500;
    private short maxLevelMb = 1500;
    /**
     * Center frequencies are in milliHertz, as Equalizer.getCenterFreq reports them, so 60000 is
     * 60 Hz; formatFreq divides by 1000.
     */
    private int[] centerFreqsMilliHz = new int[]{60000, 230000, 910000, 3600000, 14000000};

    /**
     * Lists filled by buildUi in the same order as PRESETS and the bands, so index i of
     * bandSeekBars and bandValueLabels belongs to band i.
     */
    private final List<TextView> presetViews = new ArrayList<>();
    private final List<SeekBar> bandSeekBars = new ArrayList<>();
    private final List<TextView> bandValueLabels = new ArrayList<>();
    private SeekBar bassSeekBar, loudnessSeekBar;
    private TextView powerButton, statusLabel, bassValueLabel, loudnessValueLabel;

    /**
     * True while syncUiFromPrefs is pushing stored values into the sliders, so listeners don't
     * save them again, mark the preset as Custom or restart the service.
     */
    private boolean updatingUi = false;

    /**
     * Registered only between onResume and onPause, so status broadcasts reach the views only
     * while the screen is in front.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPowerAndStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First, probe the actual hardware equalizer bands to match device specifications
        probeDeviceEqualizer();

        // The views must exist before syncUiFromPrefs, which fills the seek bars and labels built
        // here.
        buildUi();
        syncUiFromPrefs();

        // Auto-start if previously enabled
        if (EqPrefs.isEnabled(this)) {
            // Re-sends the stored settings to the service when the equalizer was left on, so
            // reopening the app resumes processing without a tap.
            startOrUpdateService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This action string must match what the service broadcasts on status changes for the
        // label to update live.
        IntentFilter filter = new IntentFilter(EqService.ACTION_STATUS_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
            // this receiver.
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // Reloads the stored values, so the views match prefs that changed while the activity was
        // not resumed.
        syncUiFromPrefs();
    }

    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed so onPause always reaches super.onPause.
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {}
        super.onPause();
    }

    private void probeDeviceEqualizer() {
        Equalizer probeEq = null;
        try {
            // Session 0 with priority 0 attaches to the global output mix; this instance only
            // reads device capabilities and is released below.
            probeEq = new Equalizer(0, 0); // Session ID 0 for global system effect
            short reportedBands = probeEq.getNumberOfBands();
            // The defaults are kept unless the device reports at least one band, so numBands is
            // never zero from here.
            if (reportedBands > 0) {
                numBands = reportedBands;
                // The returned array holds the minimum and maximum band level, in millibels.
                short[] levelRange = probeEq.getBandLevelRange();
                minLevelMb = levelRange[0];
                maxLevelMb = levelRange[1];

                // Resized to the reported band count, so centerFreqsMilliHz always has numBands
                // entries for buildUi to index.
                centerFreqsMilliHz = new int[numBands];
                for (short i = 0; i < numBands; i++) {
                    centerFreqsMilliHz[i] = probeEq.getCenterFreq(i);
                }
            }
        } catch (Exception e) {
            // fallback to defaults if probe fails
        } finally {
            // Released in finally, so the native effect is freed whether the probe succeeded or
            // threw partway through.
            if (probeEq != null) {
                try { probeEq.release(); } catch (Exception ignored) {}
            }
        }
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.bg_black));
        // Stretches the content to fill the screen when it is shorter than the viewport, keeping
        // the black background full height.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(28), dp(20), dp(28));
        scroll.addView(root);

        // Header Section - NOTHING EQ showcase uppercase branding
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.bottomMargin = dp(20);
        header.setLayoutParams(headerLp);

        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title block take all leftover width, which pushes the
        // power button to the right edge.
        titleBlock.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(this);
        title.setText("NOTHING EQ");
        title.setTextColor(getColor(R.color.text_primary));
        title.setTextSize(22f);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setLetterSpacing(0.08f);
        titleBlock.addView(title);

        statusLabel = new TextView(this);
        statusLabel.setText("STANDBY");
        statusLabel.setTextColor(getColor(R.color.text_secondary));
        statusLabel.setTextSize(11f);
        statusLabel.setTypeface(Typeface.MONOSPACE);
        statusLabel.setPadding(0, dp(4), 0, 0);
        titleBlock.addView(statusLabel);
        header.addView(titleBlock);

        powerButton = new TextView(this);
        powerButton.setText("OFF");
        powerButton.setTextColor(getColor(R.color.text_primary));
        powerButton.setTextSize(13f);
        powerButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        powerButton.setPadding(dp(20), dp(10), dp(20), dp(10));
        powerButton.setBackgroundResource(R.drawable.bg_pill_inactive);
        powerButton.setOnClickListener(v -> toggleMasterPower());
        header.addView(powerButton);
        root.addView(header);

        // Presets Row Selector
        root.addView(makeSectionLabel("PRESETS"));
        android.widget.HorizontalScrollView presetScroll = new android.widget.HorizontalScrollView(this);
        presetScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams presetScrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        presetScrollLp.bottomMargin = dp(20);
        presetScroll.setLayoutParams(presetScrollLp);

        LinearLayout presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);

        for (String preset : PRESETS) {
            TextView btn = new TextView(this);
            btn.setText(preset.toUpperCase(java.util.Locale.US));
            btn.setTextSize(12f);
            btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            btn.setTextColor(getColor(R.color.text_primary));
            btn.setPadding(dp(14), dp(8), dp(14), dp(8));
            btn.setBackgroundResource(R.drawable.bg_pill_inactive);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            btn.setLayoutParams(lp);
            // The tag keeps the original mixed-case name, which is what EqPrefs stores and what
            // refreshPresetHighlights compares, not the uppercased label text.
            btn.setTag(preset);
            btn.setOnClickListener(v -> selectPreset(preset));
            presetViews.add(btn);
            presetRow.addView(btn);
        }
        presetScroll.addView(presetRow);
        root.addView(presetScroll);

        // Dynamic Equalizer Bands Section
        root.addView(makeSectionLabel("SYSTEM EQUALIZER"));
        LinearLayout eqCard = makeCard();

        // One label row and slider per band, so the slider count follows the probed band count.
        for (int i = 0; i < numBands; i++) {
            LinearLayout bandBlock = new LinearLayout(this);
            bandBlock.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams blockLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every band except the last gets a bottom margin, so the card's own padding alone
            // spaces the last slider.
            if (i < numBands - 1) blockLp.bottomMargin = dp(14);
            bandBlock.setLayoutParams(blockLp);

            LinearLayout labelRow = new LinearLayout(this);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);

            TextView band = new TextView(this);
            band.setText(formatFreq(centerFreqsMilliHz[i]));
            band.setTextColor(getColor(R.color.text_primary));
            band.setTextSize(13f);
            band.setTypeface(Typeface.MONOSPACE);
            band.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            labelRow.addView(band);

            TextView valTv = new TextView(this);
            valTv.setText("0.0 dB");
            valTv.setTextColor(getColor(R.color.text_secondary));
            valTv.setTextSize(13f);
            valTv.setTypeface(Typeface.MONOSPACE);
            labelRow.addView(valTv);
            bandValueLabels.add(valTv);

            bandBlock.addView(labelRow);

            // Progress is an offset from minLevelMb: with a range of -1500 to 1500 the max is 3000
            // and progress 1500 is 0 dB. Math.max keeps the max at 1 or more if the reported range
            // is empty.
            SeekBar sb = makeSeekBar(Math.max(1, maxLevelMb - minLevelMb));
            final int bandIdx = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // Converts progress back to millibels; for example, progress 1800 gives -1500
                    // + 1800 = 300, shown as "+3.0 dB".
                    int level = minLevelMb + p;
                    valTv.setText(formatDb(level));
                    // A manual band change saves the level, marks the preset as Custom so no
                    // preset pill stays lit, and pushes the new settings only if the equalizer is
                    // on.
                    if (fromUser && !updatingUi) {
                        EqPrefs.setBandLevel(MainActivity.this, bandIdx, level);
                        EqPrefs.setPreset(MainActivity.this, "Custom");
                        refreshPresetHighlights();
                        if (EqPrefs.isEnabled(MainActivity.this)) startOrUpdateService();
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            bandSeekBars.add(sb);
            bandBlock.addView(sb);
            eqCard.addView(bandBlock);
        }
        root.addView(eqCard);

        // Audio Output Enhancements (Bass Boost & Loudness Gain)
        root.addView(makeSectionLabel("OUTPUT ENHANCEMENT"));
        LinearLayout fxCard = makeCard();

        // Bass Boost row
        LinearLayout bassLabelLayout = new LinearLayout(this);
        bassLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView bassTitle = new TextView(this);
        bassTitle.setText("BASS BOOST");
        bassTitle.setTextColor(getColor(R.color.text_primary));
        bassTitle.setTextSize(13f);
        bassTitle.setTypeface(Typeface.MONOSPACE);
        bassTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bassLabelLayout.addView(bassTitle);

        bassValueLabel = new TextView(this);
        bassValueLabel.setText("0%");
        bassValueLabel.setTextColor(getColor(R.color.text_secondary));
        bassValueLabel.setTextSize(13f);
        bassValueLabel.setTypeface(Typeface.MONOSPACE);
        bassLabelLayout.addView(bassValueLabel);
        fxCard.addView(bassLabelLayout);

        // Bass boost runs from 0 to 1000. The label uses integer division, so progress 455 shows
        // "45%".
        bassSeekBar = makeSeekBar(1000);
        LinearLayout.LayoutParams bsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bsLp.bottomMargin = dp(14);
        bassSeekBar.setLayoutParams(bsLp);
        bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Runs for both user and programmatic changes, so the label follows the slider
                // either way; only the save below is guarded.
                bassValueLabel.setText((p / 10) + "%");
                if (fromUser && !updatingUi) {
                    EqPrefs.setBassBoost(MainActivity.this, p);
                    if (EqPrefs.isEnabled(MainActivity.this)) startOrUpdateService();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        fxCard.addView(bassSeekBar);

        // Loudness Gain row
        LinearLayout loudnessLabelLayout = new LinearLayout(this);
        loudnessLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView loudnessTitle = new TextView(this);
        loudnessTitle.setText("LOUDNESS GAIN");
        loudnessTitle.setTextColor(getColor(R.color.text_primary));
        loudnessTitle.setTextSize(13f);
        loudnessTitle.setTypeface(Typeface.MONOSPACE);
        loudnessTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        loudnessLabelLayout.addView(loudnessTitle);

        loudnessValueLabel = new TextView(this);
        loudnessValueLabel.setText("0.0 dB");
        loudnessValueLabel.setTextColor(getColor(R.color.text_secondary));
        loudnessValueLabel.setTextSize(13f);
        loudnessValueLabel.setTypeface(Typeface.MONOSPACE);
        loudnessLabelLayout.addView(loudnessValueLabel);
        fxCard.addView(loudnessLabelLayout);

        // Loudness runs from 0 to 1500 millibels, so formatDb shows 0.0 dB up to +15.0 dB and
        // never a negative value.
        loudnessSeekBar = makeSeekBar(1500);
        loudnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                loudnessValueLabel.setText(formatDb(p));
                if (fromUser && !updatingUi) {
                    EqPrefs.setLoudness(MainActivity.this, p);
                    if (EqPrefs.isEnabled(MainActivity.this)) startOrUpdateService();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        fxCard.addView(loudnessSeekBar);
        root.addView(fxCard);

        // Footer description
        TextView info = new TextView(this);
        info.setText("Runs as a lightweight background service for system audio & streaming apps.");
        info.setTextColor(getColor(R.color.text_secondary));
        info.setTextSize(11f);
        info.setPadding(dp(4), dp(8), dp(4), 0);
        root.addView(info);

        setContentView(scroll);
    }

    private void toggleMasterPower() {
        // The new state is the opposite of what prefs hold, not of the button text, so the two
        // can't drift apart.
        boolean newState = !EqPrefs.isEnabled(this);

        // Request notification permission on Android 13+ if activating
        if (newState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request does not wait for the user's answer; the state below is saved and
                // the service started either way.
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        EqPrefs.setEnabled(this, newState);
        // Called for both states. When turning off, the intent still goes out through plain
        // startService, so the service receives APPLY_SETTINGS with prefs already disabled.
        startOrUpdateService();
        refreshPowerAndStatus();
    }

    private void selectPreset(String name) {
        // Passes the band count and level range so the preset's levels are written for this
        // device's bands and limits before the views are reloaded.
        EqPrefs.applyPresetValues(this, name, numBands, minLevelMb, maxLevelMb);
        syncUiFromPrefs();
        if (EqPrefs.isEnabled(this)) {
            startOrUpdateService();
        }
    }

    private void syncUiFromPrefs() {
        updatingUi = true;

        // Populate band seek bars
        for (int i = 0; i < bandSeekBars.size(); i++) {
            int mb = EqPrefs.getBandLevel(this, i);
            // Clamps stored levels into the device range; a stored 2000 with a max of 1500 becomes
            // 1500, which is progress 3000.
            int safe = Math.max(minLevelMb, Math.min(maxLevelMb, mb));
            bandSeekBars.get(i).setProgress(safe - minLevelMb);
            bandValueLabels.get(i).setText(formatDb(safe));
        }

        // Populate Boosts
        int bass = EqPrefs.getBassBoost(this);
        bassSeekBar.setProgress(bass);
        bassValueLabel.setText((bass / 10) + "%");

        int loud = EqPrefs.getLoudness(this);
        loudnessSeekBar.setProgress(loud);
        loudnessValueLabel.setText(formatDb(loud));

        refreshPresetHighlights();
        refreshPowerAndStatus();
        // Cleared only after every setProgress call, since the listeners run synchronously during
        // those calls.
        updatingUi = false;
    }

    private void refreshPresetHighlights() {
        String active = EqPrefs.getPreset(this);
        for (TextView v : presetViews) {
            // The saved name is the receiver of equals, so buttons are matched by their tag
            // against the name in prefs.
            if (active.equals(v.getTag())) {
                v.setBackgroundResource(R.drawable.bg_pill_active);
            } else {
                v.setBackgroundResource(R.drawable.bg_pill_inactive);
            }
        }
    }

    private void refreshPowerAndStatus() {
        boolean on = EqPrefs.isEnabled(this);
        powerButton.setText(on ? "ON" : "OFF");
        powerButton.setBackgroundResource(on ? R.drawable.bg_pill_active : R.drawable.bg_pill_inactive);

        if (on) {
            String status = EqService.getCurrentStatus();
            // Just after enabling, the service may still report STANDBY, so a starting message is
            // shown in its place while the switch is on.
            if ("STANDBY".equals(status)) {
                status = "ACTIVE • STARTING...";
            }
            statusLabel.setText(status);
            statusLabel.setTextColor(getColor(R.color.nothing_red));
        } else {
            statusLabel.setText("STANDBY");
            statusLabel.setTextColor(getColor(R.color.text_secondary));
        }
    }

    private void startOrUpdateService() {
        Intent intent = new Intent(this, EqService.class);
        intent.setAction(EqService.ACTION_APPLY_SETTINGS);
        if (EqPrefs.isEnabled(this)) {
            // When enabled, the service is started in the foreground; the platform then requires
            // it to call startForeground promptly or it is stopped.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // --- View Helpers ---
    private TextView makeSectionLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getColor(R.color.text_secondary));
        tv.setTextSize(11f);
        tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tv.setLetterSpacing(0.10f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        tv.setLayoutParams(lp);
        return tv;
    }

    private LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(20);
        card.setLayoutParams(lp);
        return card;
    }

    private SeekBar makeSeekBar(int max) {
        SeekBar sb = new SeekBar(this);
        sb.setMax(max);
        sb.setProgressDrawable(getDrawable(R.drawable.seekbar_progress));
        sb.setThumb(getDrawable(R.drawable.seekbar_thumb));
        // Turns off the track gap around the thumb, so the progress drawable runs unbroken under
        // it.
        sb.setSplitTrack(false);
        sb.setPadding(dp(8), dp(8), dp(8), dp(4));
        return sb;
    }

    /**
     * Converts milliHertz to Hz with integer division: 60000 gives "60 Hz", and 3600000 gives 3600
     * Hz, shown as "3.6 kHz".
     */
    private String formatFreq(int milliHz) {
        int hz = milliHz / 1000;
        if (hz >= 1000) {
            float kHz = hz / 1000f;
            return String.format(java.util.Locale.US, "%.1f kHz", kHz);
        }
        return hz + " Hz";
    }

    private String formatDb(int mb) {
        // Millibels to dB, so 300 becomes 3.0 and -250 becomes -2.5.
        float db = mb / 100f;
        // Only values clearly above zero get a plus sign, so 300 shows "+3.0 dB" while 0 shows
        // "0.0 dB"; negative values carry their own minus sign.
        if (db > 0.05f) return String.format(java.util.Locale.US, "+%.1f dB", db);
        return String.format(java.util.Locale.US, "%.1f dB", db);
    }

    private int dp(int val) {
        // Scales density-independent pixels by the screen density and rounds; at a density of
        // 2.75, dp(20) returns 55 pixels.
        return Math.round(val * getResources().getDisplayMetrics().density);
    }
}
