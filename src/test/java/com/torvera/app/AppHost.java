/*
 * Does the phone's part for the tests and ScreenDriver: launches MainActivity through the launcher
 * intent, runs the main looper, hands every service start the app makes (startService,
 * startForegroundService, a notification's PendingIntent) to one real EqService through
 * Robolectric's service controller and destroys it when it stops itself, and taps and drags the
 * screen's views the way a user does.
 */
package com.torvera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> startedActivities = new ArrayList<>();
    ActivityController<MainActivity> screen;
    ServiceController<EqService> service;
    private int startId;

    MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        return screen.get();
    }

    /** Runs the main looper and hands every started service on, until all is quiet. */
    void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (service == null) service = Robolectric.buildService(EqService.class, started).create();
                service.withIntent(started).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) startedActivities.add(started);
        }
    }

    void tap(String text) {
        find(text, false).performClick();
        settle();
    }

    /** Drags the first slider below the last view showing the label, as a user would. */
    void seek(String label, int progress) {
        List<View> views = views();
        int i = views.indexOf(find(label, true));
        while (!(views.get(i) instanceof SeekBar)) i++;
        SeekBar bar = (SeekBar) views.get(i);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        settle();
    }

    /** Sends the platform's open or close control-session broadcast, as a playing app does. */
    void session(boolean open, int id) {
        app.sendBroadcast(new Intent(open
                ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, id));
        settle();
    }

    Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** The effect ("equalizer", "bassBoost" or "loudness") the running service holds for a session. */
    AudioEffect effect(int session, String name) {
        Object held = sessions().get(session);
        return held == null ? null : (AudioEffect) field(held, name);
    }

    SparseArray<?> sessions() {
        return service == null ? new SparseArray<>() : (SparseArray<?>) field(service.get(), "activeSessions");
    }

    /** A pill or button is lit when its background is filled with the red accent. */
    boolean lit(View v) {
        Drawable bg = v.getBackground();
        return bg instanceof GradientDrawable && ((GradientDrawable) bg).getColor() != null
                && ((GradientDrawable) bg).getColor().getDefaultColor() == app.getColor(R.color.nothing_red);
    }

    TextView find(String text, boolean last) {
        TextView found = null;
        for (View v : views()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
                found = (TextView) v;
                if (!last) break;
            }
        }
        if (found == null) throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        return found;
    }

    /** The text shown right after the last view showing the label, e.g. a band's value. */
    String after(String label) {
        List<View> views = views();
        int i = views.indexOf(find(label, true)) + 1;
        while (!(views.get(i) instanceof TextView)) i++;
        return ((TextView) views.get(i)).getText().toString();
    }

    List<View> views() {
        List<View> all = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
