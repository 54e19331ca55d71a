package com.zalvarex.salah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Platform calls whose API differs between Android versions, behind one door,
 * so that every supported device gets the same behaviour.
 */
final class Compat {
    private Compat() {}

    /**
     * Create (or reconfigure) a notification channel, on any API level.
     *
     * The channel controls sound from API 26 up; below that the same job is
     * done per-notification. Passing a non-null {@code uri} plays that sound;
     * null plays the platform default; passing {@code silent=true} plays
     * nothing at all.
     */
    static void channel(NotificationManager mgr, String id, String name, int importance,
            Uri uri, AudioAttributes attrs, boolean silent) {
        if (Build.VERSION.SDK_INT < 26) return;   // per-notification sound does the job here
        // Recreating an existing channel id updates only its name and description. Sound,
        // vibration and importance keep their first values, so changes need a fresh install or a
        // new id.
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        // silent takes precedence over uri and also turns vibration off.
        if (silent) { ch.setSound(null, null); ch.enableVibration(false); }
        else if (uri != null) ch.setSound(uri, attrs);
        mgr.createNotificationChannel(ch);
    }

    /**
     * A builder that is ready to {@code notify()} on any API level.
     *
     * From API 26 the sound and priority belong to the channel, so they are
     * only set on the notification below that.
     */
    static Notification.Builder builder(Context c, String channelId, int legacyPriority,
            Uri uri, AudioAttributes attrs) {
        // legacyPriority, uri and attrs are ignored here, and the channel must already exist with
        // the wanted settings.
        if (Build.VERSION.SDK_INT >= 26) return new Notification.Builder(c, channelId);
        Notification.Builder b = new Notification.Builder(c).setPriority(legacyPriority);
        if (uri != null) b.setSound(uri, attrs);
        return b;
    }

    /**
     * Start a service that will put itself in the foreground.
     *
     * startForegroundService exists from API 26; below that startService is used.
     */
    static void startFg(Context c, Intent i) {
        // The started service must call startForeground shortly after, or the system stops the
        // app.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }
}
