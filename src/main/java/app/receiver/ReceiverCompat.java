/*
 * Static wrappers around Context calls for registering broadcast receivers and starting a
 * foreground service, with no shared state.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

/**
 * Helpers for registering broadcast receivers and starting foreground services.
 */
public abstract class ReceiverCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // With the not-exported flag set and no permission given, an app-specific permission
        // guards the receiver instead. The app must hold it, or a RuntimeException is thrown.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0 && broadcastPermission == null) {
            final String receiverNotExportedPermission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            if (ContextCompat.checkSelfPermission(context, receiverNotExportedPermission) == PackageManager.PERMISSION_GRANTED) {
                return context.registerReceiver(receiver, filter, receiverNotExportedPermission, scheduler);
            } else {
                throw new RuntimeException("Permission " + receiverNotExportedPermission + " is required by your application to receive broadcasts, please add it to your manifest");
            }
        }
        // Only the visible-to-instant-apps bit of flags is passed on. Other bits are dropped,
        // including the not-exported flag when a permission was supplied.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    public static ComponentName startForegroundServiceCompat(Context context, Intent invokeServiceIntent) {
        return context.startForegroundService(invokeServiceIntent);
    }
}
