/*
 * Stores the equalizer settings in one private SharedPreferences file through static getters and
 * setters: the on/off flag, per-band levels, bass strength, loudness gain and preset name. Each
 * setter writes its single key asynchronously with apply. applyPresetValues instead maps a named
 * five-point curve onto however many bands the device reports, then writes every band and the
 * preset name in one edit.
 */
package com.torvera.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class EqPrefs {
    private static final String PREFS_NAME = "nothing_eq_prefs";
    private static final String KEY_ENABLED = "eq_enabled";
    /**
     * Band keys are this prefix plus the band index, e.g. "band_0", so nothing records how many
     * bands exist.
     */
    private static final String KEY_BAND_PREFIX = "band_";
    private static final String KEY_BASS = "bass_boost";
    private static final String KEY_LOUDNESS = "loudness_gain";
    private static final String KEY_PRESET = "preset_name";

    private EqPrefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return get(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static int getBandLevel(Context context, int band) {
        return get(context).getInt(KEY_BAND_PREFIX + band, 0);
    }

    public static void setBandLevel(Context context, int band, int level) {
        get(context).edit().putInt(KEY_BAND_PREFIX + band, level).apply();
    }

    public static int getBassBoost(Context context) {
        return get(context).getInt(KEY_BASS, 0);
    }

    public static void setBassBoost(Context context, int strength) {
        get(context).edit().putInt(KEY_BASS, strength).apply();
    }

    public static int getLoudness(Context context) {
        return get(context).getInt(KEY_LOUDNESS, 0);
    }

    public static void setLoudness(Context context, int gain) {
        get(context).edit().putInt(KEY_LOUDNESS, gain).apply();
    }

    public static String getPreset(Context context) {
        return get(context).getString(KEY_PRESET, "Flat");
    }

    public static void setPreset(Context context, String presetName) {
        get(context).edit().putString(KEY_PRESET, presetName).apply();
    }

    /**
     * A name that matches no case falls to the flat curve but is still stored as the preset name.
     * A null name throws from the switch before anything is written.
     */
    public static void applyPresetValues(Context context, String presetName, int bandCount, short minLevel, short maxLevel) {
        float[] values;
        switch (presetName) {
            case "Bass Boost":
                values = new float[]{0.65f, 0.40f, 0.05f, 0.00f, 0.10f};
                break;
            case "Vocal":
                values = new float[]{-0.20f, 0.00f, 0.40f, 0.35f, 0.10f};
                break;
            case "Treble":
                values = new float[]{0.00f, 0.00f, 0.10f, 0.40f, 0.65f};
                break;
            case "Nothing Crisp":
                values = new float[]{0.25f, 0.05f, 0.10f, 0.35f, 0.45f};
                break;
            case "Electronic":
                values = new float[]{0.55f, 0.25f, -0.10f, 0.25f, 0.50f};
                break;
            case "Flat":
            default:
                values = new float[]{0.00f, 0.00f, 0.00f, 0.00f, 0.00f};
                break;
        }

        SharedPreferences.Editor editor = get(context).edit();
        editor.putString(KEY_PRESET, presetName);

        // Bands spread evenly over the five curve points and interpolate linearly. With bandCount
        // 10, band 3 gives sourceIndex 3/9*4 = 1.333, so Bass Boost yields 0.667*0.40 + 0.333*0.05
        // = 0.283, which becomes 425 when maxLevel is 1500. With bandCount 0 only the name is
        // written.
        for (int band = 0; band < bandCount; band++) {
            float sourceIndex = bandCount <= 1 ? 0f : ((float) band / (bandCount - 1)) * (values.length - 1);
            int lower = (int) Math.floor(sourceIndex);
            // The last band lands exactly on index 4, so upper is clamped to stay inside the array
            // and fraction is 0.
            int upper = Math.min(lower + 1, values.length - 1);
            float fraction = sourceIndex - lower;
            float normalized = values[lower] * (1f - fraction) + values[upper] * fraction;
            // Positive fractions scale by maxLevel and negative ones by minLevel. With minLevel
            // -1500, Vocal's -0.20 gives 0.20 * -1500 = -300.
            int levelMb = normalized >= 0f
                    ? Math.round(normalized * maxLevel)
                    : Math.round(-normalized * minLevel);
            editor.putInt(KEY_BAND_PREFIX + band, levelMb);
        }
        editor.apply();
    }
}
