/*
 * The app's start command (see README): launches MainActivity through its launcher intent under
 * Robolectric, reads commands from stdin, runs each service start and PendingIntent the app sends
 * through one real EqService, and prints what the screen, the service and the effects show.
 */
package com.torvera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDriver {
    private Application app;
    private ActivityController<? extends Activity> screen;
    private ServiceController<EqService> service;
    private int startId;

    @Test
    public void drive() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        settle();
        print("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] words = line.split(" ");
            String rest = line.substring(words[0].length()).trim();
            try {
                switch (words[0]) {
                    case "tap":
                        find(TextView.class, rest, false).performClick();
                        break;
                    case "seek":
                        int progress = Integer.parseInt(words[words.length - 1]);
                        String label = rest.substring(0, rest.lastIndexOf(' '));
                        List<View> views = views();
                        SeekBar bar = null;
                        for (int i = views.indexOf(find(TextView.class, label, true)); bar == null; i++) {
                            if (views.get(i) instanceof SeekBar) bar = (SeekBar) views.get(i);
                        }
                        bar.setProgress(progress);
                        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
                        break;
                    case "open":
                    case "close":
                        app.sendBroadcast(new Intent(words[0].equals("open")
                                ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, Integer.parseInt(rest)));
                        break;
                    case "notify":
                        Notification n = notification();
                        if (n == null) throw new IllegalStateException("no notification");
                        (rest.equals("disable") ? n.actions[0].actionIntent : n.contentIntent).send();
                        break;
                    case "pause":
                        screen.pause();
                        break;
                    case "resume":
                        screen.resume();
                        break;
                    default:
                        System.out.println("unknown command: " + line);
                        continue;
                }
            } catch (Exception e) {
                System.out.println("failed: " + line + " (" + e + ")");
                continue;
            }
            settle();
            print(line);
        }
        View root = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /** Runs the main looper and hands every started service or activity on, until all is quiet. */
    private void settle() {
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
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName to = started.getComponent();
                System.out.println("activity started: " + (to == null ? started : to.getShortClassName()));
            }
        }
    }

    private void print(String step) {
        System.out.println("== " + step);
        StringBuilder texts = new StringBuilder("screen:");
        StringBuilder bars = new StringBuilder("sliders:");
        for (View v : views()) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                texts.append(" | ").append(lit(v) ? "[" + text + "]" : text);
            } else if (v instanceof SeekBar) {
                bars.append(' ').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
            }
        }
        System.out.println(texts);
        System.out.println(bars);
        System.out.println("service: " + (service == null ? "not running"
                : "running, " + (shadowOf(service.get()).isForegroundStopped()
                        || shadowOf(service.get()).getLastForegroundNotification() == null ? "background" : "foreground")));
        Notification n = notification();
        if (n != null) {
            StringBuilder line = new StringBuilder("notification: ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions) line.append(" [").append(a.title).append(']');
            System.out.println(line);
        }
        SparseArray<?> sessions = service == null ? new SparseArray<>() : (SparseArray<?>) field(service.get(), "activeSessions");
        for (int i = 0; i < sessions.size(); i++) {
            for (String name : new String[]{"equalizer", "bassBoost", "loudness"}) {
                AudioEffect effect = (AudioEffect) field(sessions.valueAt(i), name);
                if (effect == null) continue;
                StringBuilder line = new StringBuilder("effect: session ").append(sessions.keyAt(i)).append(' ')
                        .append(effect.getClass().getSimpleName()).append(effect.getEnabled() ? " enabled" : " disabled");
                try {
                    if (effect instanceof Equalizer) {
                        line.append(" bands");
                        for (short b = 0; b < ((Equalizer) effect).getNumberOfBands(); b++) {
                            line.append(' ').append(((Equalizer) effect).getBandLevel(b));
                        }
                    } else if (effect instanceof BassBoost) {
                        line.append(" strength ").append(((BassBoost) effect).getRoundedStrength());
                    } else {
                        line.append(" gain ").append(((LoudnessEnhancer) effect).getTargetGain());
                    }
                } catch (RuntimeException e) {
                    line.append(" (values not set)");
                }
                System.out.println(line);
            }
        }
    }

    /** Reads a private field, to show what the service holds. */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** A pill or button is lit when its background is filled with the red accent. */
    private boolean lit(View v) {
        Drawable bg = v.getBackground();
        int red = app.getColor(R.color.nothing_red);
        return bg instanceof GradientDrawable && ((GradientDrawable) bg).getColor() != null
                && ((GradientDrawable) bg).getColor().getDefaultColor() == red
                || bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == red;
    }

    private <T extends View> T find(Class<T> type, String text, boolean last) {
        T found = null;
        for (View v : views()) {
            if (type.isInstance(v) && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
                found = type.cast(v);
                if (!last) break;
            }
        }
        if (found == null) throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        return found;
    }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), all);
        return all;
    }

    private void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
        }
    }
}
