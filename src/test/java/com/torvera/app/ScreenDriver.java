/*
 * The app's start command (see README): launches MainActivity under Robolectric through AppHost,
 * reads commands from stdin, and prints what the screen, the service and its effects show.
 */
package com.torvera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.SparseArray;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDriver {
    private final AppHost host = new AppHost();

    @Test
    public void drive() throws Exception {
        host.launch();
        print("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String command = line.split(" ")[0];
            String rest = line.substring(command.length()).trim();
            try {
                switch (command) {
                    case "tap":
                        host.tap(rest);
                        break;
                    case "seek":
                        host.seek(rest.substring(0, rest.lastIndexOf(' ')),
                                Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1)));
                        break;
                    case "open":
                    case "close":
                        host.session(command.equals("open"), Integer.parseInt(rest));
                        break;
                    case "notify":
                        Notification n = host.notification();
                        if (n == null) throw new IllegalStateException("no notification");
                        (rest.equals("disable") ? n.actions[0].actionIntent : n.contentIntent).send();
                        break;
                    case "pause":
                        host.screen.pause();
                        break;
                    case "resume":
                        host.screen.resume();
                        break;
                    default:
                        System.out.println("unknown command: " + line);
                        continue;
                }
            } catch (Exception e) {
                System.out.println("failed: " + line + " (" + e + ")");
                continue;
            }
            host.settle();
            print(line);
        }
        View root = host.screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private void print(String step) {
        System.out.println("== " + step);
        for (Object started : host.startedActivities) System.out.println("activity started: " + started);
        host.startedActivities.clear();
        StringBuilder texts = new StringBuilder("screen:");
        StringBuilder bars = new StringBuilder("sliders:");
        for (View v : host.views()) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                texts.append(" | ").append(host.lit(v) ? "[" + text + "]" : text);
            } else if (v instanceof SeekBar) {
                bars.append(' ').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
            }
        }
        System.out.println(texts);
        System.out.println(bars);
        System.out.println("service: " + (host.service == null ? "not running"
                : shadowOf(host.service.get()).getLastForegroundNotification() != null
                        && !shadowOf(host.service.get()).isForegroundStopped() ? "running, foreground" : "running, background"));
        Notification n = host.notification();
        if (n != null) {
            StringBuilder line = new StringBuilder("notification: ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions) line.append(" [").append(a.title).append(']');
            System.out.println(line);
        }
        SparseArray<?> sessions = host.sessions();
        for (int i = 0; i < sessions.size(); i++) {
            for (String name : new String[]{"equalizer", "bassBoost", "loudness"}) {
                AudioEffect effect = host.effect(sessions.keyAt(i), name);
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
}
