/*
 * Runs on every process start: it opens the private preferences named after the package, then
 * schedules an inexact half-hourly broadcast of WIDGET_ALARM_UPDATE to AlarmReceiver, first due
 * half an hour after start.
 */
package za.co.dorbetor.ei;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import za.co.dorbetor.ei.receiver.AlarmReceiver;

/**
 * The application: opens the preferences the widget ids are kept in and schedules the widget
 * refresh alarm.
 */
public final class EnergyInsightApp extends Application {
    /**
     * Written by WidgetBridge, read by AlarmReceiver.
     */
    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Intent alarm = new Intent(this, AlarmReceiver.class).setAction("za.co.dorbetor.ei.WIDGET_ALARM_UPDATE");
        // The same request code, intent and FLAG_UPDATE_CURRENT give an equal PendingIntent on
        // each start, and AlarmManager replaces an alarm with an equal PendingIntent, so restarts
        // keep one alarm rather than stacking them.
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and doesn't wake the device, so an alarm that falls
        // due during sleep is delivered when the device next wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, operation);
    }
}
