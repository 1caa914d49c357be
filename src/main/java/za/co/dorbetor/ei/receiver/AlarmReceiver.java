/*
 * Builds a widget data request whenever the widget alarm broadcast arrives. onReceive reads the
 * stored usage point and customer account id sets from the shared preferences. It formats them
 * with joinIds into a parameter such as up:[1,2];ca:[9]. If any ids exist, it submits a
 * WidgetUpdateTask for the widget URL on a background thread, with a ResponseListener for this
 * context.
 */
package za.co.dorbetor.ei.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import callback.ResponseListener;

import app.widget.WidgetUpdateTask;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

import request.WidgetRequest;

import za.co.dorbetor.ei.EnergyInsightApp;
import za.co.dorbetor.ei.R;

/**
 * Receives the widget update alarm and starts fetching fresh widget data.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static join string function.
     * @param ids Ids of the accounts/usage points.
     * @return Returns joined string.
     */
    public static String joinIds(Set<String> ids) {
        // Puts a comma before each id and then removes the first comma, e.g. {a, b} gives ",a,b"
        // and then "a,b". Ids come out in the set's iteration order. The set must not be empty:
        // with no ids, deleteCharAt(0) on an empty builder throws StringIndexOutOfBoundsException.
        // onReceive calls this only after an isEmpty check.
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            sb.append(",");
            sb.append(it.next());
        }
        sb.deleteCharAt(0);
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Broadcasts with any other action are ignored.
        if ("za.co.dorbetor.ei.WIDGET_ALARM_UPDATE".equals(intent.getAction())) {
            SharedPreferences sharedPreferences = EnergyInsightApp.preferences;
            // A null preferences object is treated as having no stored ids.
            Set<String> stringSet = sharedPreferences != null ? sharedPreferences.getStringSet("usage_point_ids", null) : null;
            Set<String> stringSet2 = sharedPreferences != null ? sharedPreferences.getStringSet("customer_account_ids", null) : null;
            StringBuilder param = new StringBuilder();
            // Usage points come first and always end with a separator, e.g. up:[1,2]; . Accounts
            // follow without one, e.g. ca:[9], which together give up:[1,2];ca:[9].
            if (stringSet != null && (!stringSet.isEmpty())) {
                param.append("up:[");
                param.append(joinIds(stringSet));
                param.append("];");
            }
            if (stringSet2 != null && (!stringSet2.isEmpty())) {
                param.append("ca:[");
                param.append(joinIds(stringSet2));
                param.append(']');
            }
            String string = param.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            String string2 = string.trim();
            // Drop the separator left when only usage points were added.
            if (string2.length() > 0 && string2.charAt(string2.length() - 1) == ';') {
                String strSubstring = string2.substring(0, string2.length() - 1);
                Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                string2 = strSubstring.trim();
            }
            // When neither set has ids the string is empty and no request is made.
            if (string2.length() > 0) {
                // The widget URL is the ei_widget_url format filled in with the homepage string.
                String string4 = context.getString(R.string.ei_widget_url, context.getString(R.string.ei_homepage));
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                WidgetRequest request = new WidgetRequest(string4, string2);
                ResponseListener listener = new ResponseListener(context);
                // The fetch runs off the main thread, on a new single-thread executor for each
                // alarm, which is shut down so that its thread ends once the fetch is done.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new WidgetUpdateTask(request, 1, listener));
                executor.shutdown();
            }
        }
    }
}
