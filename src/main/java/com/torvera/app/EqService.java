/*
 * Runs as a foreground service that attaches Equalizer, BassBoost and LoudnessEnhancer effects to
 * the global output mix (session 0) and to each app session announced by the platform open/close
 * broadcasts. It then pushes the saved EqPrefs values into all of them. A start command either
 * tears everything down and stops (disable action or EQ off), or goes foreground, attaches session
 * 0 and re-applies settings; the receiver adds or drops app sessions in between. Effects live in
 * activeSessions keyed by session id, and each change recomputes a static status string and
 * announces it with a package-scoped broadcast.
 */
package com.torvera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

public class EqService extends Service {
    public static final String ACTION_APPLY_SETTINGS = "com.torvera.app.APPLY_SETTINGS";
    public static final String ACTION_STATUS_CHANGED = "com.torvera.app.STATUS_CHANGED";
    public static final String ACTION_DISABLE_EQ = "com.torvera.app.DISABLE_EQ";

    private static final String CHANNEL_ID = "nothing_eq_channel";
    private static final int NOTIF_ID = 1001;
    /**
     * It is static and volatile so other components can read the latest status through
     * getCurrentStatus without binding. It reads "STANDBY" whenever the EQ is off or the service
     * has been torn down.
     */
    private static volatile String currentStatus = "STANDBY";

    /**
     * Any of the three fields may be null when creating that effect failed for the session. A
     * holder is only stored when at least one field is non-null.
     */
    private static class SessionEffects {
        Equalizer equalizer;
        BassBoost bassBoost;
        LoudnessEnhancer loudness;
    }

    /**
     * Keyed by audio session id. Key 0 is the global output mix, and its presence drives the
     * GLOBAL wording in updateStatus.
     */
    private final SparseArray<SessionEffects> activeSessions = new SparseArray<>();
    private boolean receiverRegistered = false;

    private final BroadcastReceiver audioSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            int sessionId = intent.getIntExtra(android.media.audiofx.AudioEffect.EXTRA_AUDIO_SESSION, -1);
            // Ids of 0 or less are dropped, so these broadcasts can never attach or release the
            // global mix entry under key 0.
            if (sessionId <= 0) return;

            String action = intent.getAction();
            if (android.media.audiofx.AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
                attachSession(sessionId);
                // Re-applies settings to every session, not just the new one, and refreshes the
                // status as a side effect.
                applyToAllSessions();
            } else if (android.media.audiofx.AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
                releaseSession(sessionId);
                updateStatus();
            }
        }
    };

    public static String getCurrentStatus() {
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        registerAudioSessionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which has no action and so falls through to the
        // enabled check below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DISABLE_EQ.equals(action)) {
            // Persisting the off flag means a later sticky restart sees the EQ disabled and stops
            // instead of returning to the foreground.
            EqPrefs.setEnabled(this, false);
            releaseAllSessions();
            currentStatus = "STANDBY";
            notifyStatusChanged();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!EqPrefs.isEnabled(this)) {
            releaseAllSessions();
            currentStatus = "STANDBY";
            notifyStatusChanged();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeated start commands reuse the existing session 0 effects, because attachSession
        // returns early for known ids.
        startForeground(NOTIF_ID, buildNotification());
        attachSession(0); // Global output mix.
        applyToAllSessions();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops session broadcasts from attaching new effects while everything
        // is being released.
        if (receiverRegistered) {
            try {
                unregisterReceiver(audioSessionReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        releaseAllSessions();
        currentStatus = "STANDBY";
        notifyStatusChanged();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerAudioSessionReceiver() {
        if (receiverRegistered) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.media.audiofx.AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        filter.addAction(android.media.audiofx.AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        // On Android 13 and later the receiver is registered with an explicit exported flag, so
        // session broadcasts sent by other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioSessionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioSessionReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void attachSession(int sessionId) {
        // A duplicate open for the same id keeps the existing effects rather than creating a
        // second set.
        if (activeSessions.get(sessionId) != null) return;

        SessionEffects effects = new SessionEffects();
        try {
            // Each effect is created in its own try, so one failing constructor still leaves the
            // others usable.
            effects.equalizer = new Equalizer(100, sessionId);
        } catch (Exception e) {
            effects.equalizer = null;
        }
        try {
            effects.bassBoost = new BassBoost(100, sessionId);
        } catch (Exception e) {
            effects.bassBoost = null;
        }
        try {
            effects.loudness = new LoudnessEnhancer(sessionId);
        } catch (Exception e) {
            effects.loudness = null;
        }

        // A session where no effect could be created is not stored, so it neither counts toward
        // the status nor gets released later.
        if (effects.equalizer == null && effects.bassBoost == null && effects.loudness == null) {
            return;
        }
        activeSessions.put(sessionId, effects);
    }

    private void applyToAllSessions() {
        boolean enabled = EqPrefs.isEnabled(this);
        int bass = EqPrefs.getBassBoost(this);
        int loudness = EqPrefs.getLoudness(this);

        for (int i = 0; i < activeSessions.size(); i++) {
            SessionEffects effects = activeSessions.valueAt(i);
            if (effects == null) continue;

            if (effects.equalizer != null) {
                try {
                    // Saved levels are clamped into the device range, e.g. with range -1500..1500
                    // a saved 2000 becomes 1500, and bands never saved read as 0. An exception
                    // mid-loop skips the remaining bands and the enable call, for this session
                    // only.
                    short bands = effects.equalizer.getNumberOfBands();
                    short[] range = effects.equalizer.getBandLevelRange();
                    short min = range[0];
                    short max = range[1];
                    for (short band = 0; band < bands; band++) {
                        int saved = EqPrefs.getBandLevel(this, band);
                        short level = (short) Math.max(min, Math.min(max, saved));
                        effects.equalizer.setBandLevel(band, level);
                    }
                    effects.equalizer.setEnabled(enabled);
                } catch (Exception ignored) {
                }
            }

            if (effects.bassBoost != null) {
                try {
                    if (effects.bassBoost.getStrengthSupported()) {
                        // Strength is clamped to 0..1000. The effect is enabled only when the EQ
                        // is on and the saved strength is above zero, so a strength of 0 turns
                        // bass boost off.
                        short strength = (short) Math.max(0, Math.min(1000, bass));
                        effects.bassBoost.setStrength(strength);
                    }
                    effects.bassBoost.setEnabled(enabled && bass > 0);
                } catch (Exception ignored) {
                }
            }

            if (effects.loudness != null) {
                try {
                    // Target gain is clamped to 0..1500, and the enhancer runs only for a positive
                    // gain while the EQ is on.
                    effects.loudness.setTargetGain(Math.max(0, Math.min(1500, loudness)));
                    effects.loudness.setEnabled(enabled && loudness > 0);
                } catch (Exception ignored) {
                }
            }
        }
        updateStatus();
    }

    private void updateStatus() {
        if (!EqPrefs.isEnabled(this)) {
            currentStatus = "STANDBY";
        } else {
            int count = activeSessions.size();
            boolean global = activeSessions.get(0) != null;
            // The global entry counts as one session, so three stored entries including key 0 read
            // "ACTIVE • GLOBAL + 2 APP".
            if (global && count > 1) {
                currentStatus = "ACTIVE • GLOBAL + " + (count - 1) + " APP";
            } else if (global) {
                currentStatus = "ACTIVE • GLOBAL MIX";
            } else if (count > 0) {
                currentStatus = "ACTIVE • " + count + " SESSION";
            } else {
                // This is the enabled state with nothing attached, for example when no effect
                // could be created for the global mix.
                currentStatus = "ACTIVE • WAITING FOR AUDIO";
            }
        }
        notifyStatusChanged();
    }

    private void notifyStatusChanged() {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);
        // Restricting the broadcast to this package keeps status updates inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void releaseSession(int sessionId) {
        SessionEffects effects = activeSessions.get(sessionId);
        if (effects == null) return;
        releaseEffects(effects);
        activeSessions.remove(sessionId);
    }

    private void releaseAllSessions() {
        for (int i = 0; i < activeSessions.size(); i++) {
            releaseEffects(activeSessions.valueAt(i));
        }
        // Every stored holder's effects are disabled and released before the map is emptied.
        activeSessions.clear();
    }

    private void releaseEffects(SessionEffects effects) {
        if (effects == null) return;
        try {
            if (effects.equalizer != null) {
                effects.equalizer.setEnabled(false);
                effects.equalizer.release();
            }
        } catch (Exception ignored) {
        }
        try {
            if (effects.bassBoost != null) {
                effects.bassBoost.setEnabled(false);
                effects.bassBoost.release();
            }
        } catch (Exception ignored) {
        }
        try {
            if (effects.loudness != null) {
                effects.loudness.setEnabled(false);
                effects.loudness.release();
            }
        } catch (Exception ignored) {
        }
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Distinct request codes 0 and 1 keep the open and disable PendingIntents separate. The
        // disable one re-enters onStartCommand with ACTION_DISABLE_EQ.
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent disableIntent = new Intent(this, EqService.class);
        disableIntent.setAction(ACTION_DISABLE_EQ);
        PendingIntent disablePending = PendingIntent.getService(
                this,
                1,
                disableIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_eq_notif)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setContentIntent(openPending)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, getString(R.string.action_disable), disablePending).build())
                .build();
    }
}
