/*
 * Fetches the notification service from the given activity once, at construction, and keeps it in
 * a public final field for callers.
 */
package app.compat;

import android.app.NotificationManager;
import android.content.Context;

import androidx.activity.ComponentActivity;

import java.util.HashSet;

/**
 * Holds the system NotificationManager.
 */
public final class NotificationHelper {
    static {
        new HashSet<>();
    }

    public final NotificationManager notificationManager;

    public NotificationHelper(ComponentActivity context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
