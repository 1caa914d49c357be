package app.download;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.dorbetor.ei.EnergyInsightApp;
import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;
import za.co.dorbetor.ei.widget.AppWidget;

/**
 * A WebView.addJavascriptInterface bridge whose setPayload method passes a payload on to the home screen widget.
 */
public final class WidgetBridge {
    /**
     * The EnergyInsightWebViewActivity referenced by the javascript interface.
     */
    public final EnergyInsightWebViewActivity activity;

    /**
     * Creates a new WidgetBridge.
     *
     * @param energyInsightWebViewActivity The EnergyInsightWebViewActivity referenced by the javascript interface.
     */
    public WidgetBridge(EnergyInsightWebViewActivity energyInsightWebViewActivity) {
        activity = energyInsightWebViewActivity;
    }

    /**
     * Collects a set of ids for a given key in a JSONArray.
     *
     * @param jsonArray The object containing records with id keys.
     * @param key       The id key.
     * @return A set of ids.
     */
    public static HashSet<String> collectIds(final JSONArray jsonArray, final String key) {
        HashSet<String> ids = new HashSet<>();
        // A null array yields an empty set rather than an exception.
        if (jsonArray != null) {
            try {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // optLong returns 0 when the key is missing or not convertible, so such
                    // records are skipped. For example, ids 5, 0 and 5 give the set {"5"}.
                    long id = jsonObject.optLong(key);
                    if (id != 0) {
                        ids.add(Long.toString(id));
                    }
                }
            } catch (JSONException e) {
                // A non-object element ends the loop early; ids collected before it are still
                // returned.
                Log.e(WidgetBridge.class.getSimpleName(), "Error creating StringSet.", e);
            }
        }
        return ids;
    }

    /**
     * Broadcasts the payload to the widget and stores the usage point and customer account ids it contains.
     *
     * @param payload A JSON payload for the widget.
     */
    @JavascriptInterface
    public final void setPayload(String payload) {
        // Invoked from page JavaScript rather than from the main thread. A null payload does
        // nothing at all.
        if (payload != null) {
            ComponentName appWidget = new ComponentName(activity, AppWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);
            Intent broadcast = new Intent(activity, AppWidget.class);
            broadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Every placed instance of the widget is updated, and the raw payload travels as the
            // "payload" extra.
            broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            broadcast.putExtra("payload", payload);
            activity.sendBroadcast(broadcast);

            // The broadcast goes out before parsing, so even a malformed payload reaches the
            // widget; only storing the ids is skipped.
            try {
                JSONObject jsonObject = new JSONObject(payload);
                JSONArray accounts = jsonObject.optJSONArray("accounts");
                JSONArray readings = jsonObject.optJSONArray("readings");
                if (EnergyInsightApp.preferences != null) {
                    SharedPreferences.Editor editor = EnergyInsightApp.preferences.edit();
                    if (editor != null) {
                        // Both id sets are written in one edit and applied asynchronously. A
                        // missing array stores an empty set, replacing any earlier ids.
                        SharedPreferences.Editor editor2 = editor.putStringSet("usage_point_ids", collectIds(readings, "up"));
                        if (editor2 != null) {
                            SharedPreferences.Editor editor3 = editor2.putStringSet("customer_account_ids", collectIds(accounts, "ca"));
                            if (editor3 != null) {
                                editor3.apply();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(WidgetBridge.class.getSimpleName(), "Error saving preferences.", e);
            }
        }
    }
}
