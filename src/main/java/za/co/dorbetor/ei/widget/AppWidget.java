/*
 * Draws home screen widgets from a JSON payload carried in an APPWIDGET_UPDATE broadcast.
 * onReceive sizes a Place array to the account and reading counts, stores it in summaries, and has
 * parseSummaries fill it: accounts first with empty names, then readings named by their unit.
 * onUpdate then reads that shared field to build one RemoteViews per widget id. Each widget shows
 * a formatted total and colours up to seven tiles by value against average, with one colour scheme
 * for accounts and another for readings. A tap on the widget opens EnergyInsightWebViewActivity.
 */
package za.co.dorbetor.ei.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

import app.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

import za.co.dorbetor.ei.R;
import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;

/**
 * This class handles the drawing of the Widget and it's data.
 */
public final class AppWidget extends AppWidgetProvider {
    /**
     * Written by onReceive before onUpdate reads it. The empty default makes onUpdate draw the
     * zero placeholder if it runs before any payload is parsed.
     */
    public Place[] summaries = new Place[0];
    /**
     * Prefix for money amounts, in both the placeholder and the currency label.
     */
    public final String currencySymbol = "R";

    /**
     * Static function to add color to widget background.
     * */
    public static void setTileColors(RemoteViews remoteViews, int i) {
        // Paints all seven tiles one colour. onUpdate calls it with the border colour to reset
        // every tile before filling some, so tiles left unfilled show the border colour.
        for (int i2 : new int[]{R.id.tileOne, R.id.tileTwo, R.id.tileThree, R.id.tileFour, R.id.tileFive, R.id.tileFrench, R.id.tileSumMinus}) {
            remoteViews.setInt(i2, "setBackgroundColor", i);
        }
    }

    /**
     * Static function to fill the summary array from the data payload.
     * @param jsonObject The data payload.
     * @param summaries The summary array.
     */
    public static void parseSummaries(JSONObject jsonObject, Place[] summaries) throws JSONException {
        // Accounts fill indexes 0 to a-1 and readings follow at a+i, so summaries must hold at
        // least accounts plus readings, or an ArrayIndexOutOfBoundsException is thrown.
        JSONArray jSONArrayOptJSONArray = jsonObject.optJSONArray("accounts");
        JSONArray jSONArrayOptJSONArray2 = jsonObject.optJSONArray("readings");
        int i = 0;
        if (jSONArrayOptJSONArray != null) {
            int length = jSONArrayOptJSONArray.length();
            for (int i2 = 0; i2 < length; i2++) {
                // Balance and average are read as strings that default to "0" and are parsed with
                // Double.parseDouble. A missing key therefore gives 0.0, while a non-numeric
                // string throws NumberFormatException.
                String strOptString = jSONArrayOptJSONArray.getJSONObject(i2).optString("balance", "0");
                Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                String strOptString2 = jSONArrayOptJSONArray.getJSONObject(i2).optString("average", "0");
                Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
                Place summary = new Place();
                summary.value = Double.parseDouble(strOptString);
                summary.average = Double.parseDouble(strOptString2);
                // The empty name marks this entry as an account, so onUpdate gives it the currency
                // label and the grey-first colour scheme.
                summary.name = "";
                summaries[i2] = summary;
            }
        }
        if (jSONArrayOptJSONArray2 != null) {
            // length2 is the account count, or 0 when there is no accounts array, so in that case
            // readings start at index 0.
            int length2 = jSONArrayOptJSONArray != null ? jSONArrayOptJSONArray.length() : 0;
            int length3 = jSONArrayOptJSONArray2.length();
            while (i < length3) {
                // Unlike the account fields, unit, reading and average are required. getString and
                // getDouble throw JSONException when one is missing, which ends parsing and leaves
                // the later slots null.
                String string = jSONArrayOptJSONArray2.getJSONObject(i).getString("unit");
                double d = jSONArrayOptJSONArray2.getJSONObject(i).getDouble("reading");
                double d2 = jSONArrayOptJSONArray2.getJSONObject(i).getDouble("average");
                Place summary2 = new Place();
                summary2.name = string;
                summary2.value = d;
                summary2.average = d2;
                summaries[i + length2] = summary2;
                i++;
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // super.onReceive is not called, so every other broadcast is ignored here, and this action
        // reaches onUpdate only through the code below.
        if ("android.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // appWidgetIds is the key of AppWidgetManager.EXTRA_APPWIDGET_IDS. The payload is
                // a JSON object string; a missing one parses as {} and yields an empty array.
                int[] intArray = extras.getIntArray("appWidgetIds");
                try {
                    JSONObject jSONObject = new JSONObject(extras.getString("payload", "{}"));
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("accounts");
                    JSONArray jSONArrayOptJSONArray2 = jSONObject.optJSONArray("readings");
                    // The array length is readings plus accounts, with a missing array counted as
                    // 0. For example, 2 accounts and 3 readings give 5, the same slots
                    // parseSummaries writes.
                    int length = jSONArrayOptJSONArray2 != null ? jSONArrayOptJSONArray != null ? jSONArrayOptJSONArray2.length() + jSONArrayOptJSONArray.length() : jSONArrayOptJSONArray2.length() : jSONArrayOptJSONArray != null ? jSONArrayOptJSONArray.length() : 0;
                    Place[] summaries = new Place[length];
                    // Assigned before parsing, so after a JSONException every unfilled slot stays
                    // null; the widgets are then left as they were.
                    this.summaries = summaries;
                    parseSummaries(jSONObject, summaries);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // With no widget ids the parsed data stays in summaries, but nothing is redrawn.
                if (intArray != null && intArray.length != 0) {
                    AppWidgetManager appWidgetManagerInstance = AppWidgetManager.getInstance(context);
                    Intrinsics.checkNotNullExpressionValue(appWidgetManagerInstance, "getInstance(...)");
                    onUpdate(context, appWidgetManagerInstance, intArray);
                }
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(widgetManager, "widgetManager");
        Intrinsics.checkNotNullParameter(widgetIds, "widgetIds");
        Place[] placeArr = this.summaries;
        // A null summaries field is treated the same as an empty one.
        int length = placeArr != null ? placeArr.length : 0;
        for (int index = 0; index < widgetIds.length; index++) {
            int i = widgetIds[index];
            // Each widget gets a fresh RemoteViews, so nothing from one widget's tiles carries
            // into the next.
            RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.WBR);
            // With no data, each widget gets border-coloured tiles and the currency label for
            // zero, R0.
            if (this.summaries == null || length == 0) {
                setTileColors(tile, ContextCompat.getColor(context, R.color.widgetBorder));
                tile.setTextViewText(R.id.widgetTileSum, context.getString(R.string.ei_else, this.currencySymbol + "0"));
            } else {
                // Widgets beyond the available summaries reuse the last one.
                Place summary = this.summaries[index >= length ? length - 1 : index];
                Intrinsics.checkNotNull(summary);
                // The average is spread over seven tiles, so step is the value of one tile. For
                // example, average 70 and value 35 give step 10 and ceil(3.5) = 4 tiles. With a
                // zero average the value itself is spread over seven tiles: value 20 gives step
                // ceil(2.86) = 3 and then ceil(6.67) = 7 tiles.
                double step = Math.abs(summary.average) / 7;
                if (step == 0.0d) {
                    step = Math.ceil(summary.value / 7);
                }
                // The count is capped at 7. When value and average are both 0, step stays 0 and
                // 0/0 is NaN. Casting NaN to int gives 0, so the default case fills one tile. A
                // negative value with a non-zero average also gives a count of 0 or less.
                int tileToFill = Math.min((int) Math.ceil(summary.value / step), 7);

                double total = summary.value;
                String multiplier = "";
                // Totals of 1000 or more are shown in thousands with a k before the unit, e.g.
                // 2500 with unit Wh becomes 2.5 kWh. Smaller values keep their plain double form,
                // such as 800.0.
                if (total >= 1000.0d) {
                    total /= 1000;
                    multiplier = "k";
                }
                CharSequence sum;
                // The unit suffix picks the label resource, checked in the order Wh, l, m, and
                // otherwise a currency amount. Accounts have empty names, so they always take the
                // currency branch.
                if (StringsKt.endsWith(summary.name, "Wh", false)) {
                    sum = context.getString(R.string.ei_baker, String.valueOf(total) + " " + multiplier + summary.name);
                    Intrinsics.checkNotNull(sum);
                } else if (StringsKt.endsWith(summary.name, "l", false)) {
                    sum = context.getString(R.string.ei_bake, String.valueOf(total) + " " + multiplier + summary.name);
                    Intrinsics.checkNotNull(sum);
                } else if (StringsKt.endsWith(summary.name, "m", false)) {
                    Spanned spannedFromHtml;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Flag 0 is the legacy HTML mode. The flagged overload exists only from
                        // API 24, so older levels use the one-argument form.
                        spannedFromHtml = Html.fromHtml("<sup>3</sup>", 0);
                    } else {
                        spannedFromHtml = Html.fromHtml("<sup>3</sup>");
                    }
                    Intrinsics.checkNotNullExpressionValue(spannedFromHtml, "fromHtml(...)");
                    // The superscript goes in as a span, right after the unit, so that it stays one.
                    String unit = String.valueOf(summary.value) + " " + summary.name;
                    String label = context.getString(R.string.ei_is, unit);
                    sum = new SpannableStringBuilder(label).insert(label.indexOf(unit) + unit.length(), spannedFromHtml);
                    Intrinsics.checkNotNull(sum);
                } else {
                    // Any other unit, and every account, shows the currency symbol before the
                    // unscaled value, e.g. R150.0.
                    sum = context.getString(R.string.ei_else, this.currencySymbol + summary.value);
                    Intrinsics.checkNotNull(sum);
                }
                tile.setTextViewText(R.id.widgetTileSum, sum);

                // Readings, which have non-empty names, and null names use the orange-led scheme:
                // orange from the first tile, yellow on the fifth and sixth, and grey on the
                // seventh.
                if (summary.name == null || summary.name.length() != 0) {
                    int colorOrange = ContextCompat.getColor(context, R.color.widgetOrangeFill);
                    int colorYellow = ContextCompat.getColor(context, R.color.widgetYellowFill);
                    int colorGrey = ContextCompat.getColor(context, R.color.widgetGreyFill);
                    setTileColors(tile, ContextCompat.getColor(context, R.color.widgetBorder));
                    // Each case colours the tiles from tileOne up to the count. Counts below 2,
                    // including 0 and negatives, fall to default and fill only tileOne. The cap
                    // keeps every count at 7 or below.
                    switch (tileToFill) {
                        case 2:
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        case 3:
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        case 4:
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        case 5:
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        case 6:
                            tile.setInt(R.id.tileFrench, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        case 7:
                            tile.setInt(R.id.tileSumMinus, "setBackgroundColor", colorGrey);
                            tile.setInt(R.id.tileFrench, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                        default:
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorOrange);
                            break;
                    }
                } else {
                    // Accounts use the reverse scheme: a grey first tile, yellow on the second and
                    // third, and orange from the fourth tile on.
                    int colorOrange = ContextCompat.getColor(context, R.color.widgetOrangeFill);
                    int colorYellow = ContextCompat.getColor(context, R.color.widgetYellowFill);
                    int colorGrey = ContextCompat.getColor(context, R.color.widgetGreyFill);
                    setTileColors(tile, ContextCompat.getColor(context, R.color.widgetBorder));
                    switch (tileToFill) {
                        case 2:
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        case 3:
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        case 4:
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        case 5:
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        case 6:
                            tile.setInt(R.id.tileFrench, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        case 7:
                            tile.setInt(R.id.tileSumMinus, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFrench, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFive, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileFour, "setBackgroundColor", colorOrange);
                            tile.setInt(R.id.tileThree, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileTwo, "setBackgroundColor", colorYellow);
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                        default:
                            tile.setInt(R.id.tileOne, "setBackgroundColor", colorGrey);
                            break;
                    }
                }
            }
            // NEW_TASK is needed when starting an activity from outside one. FLAG_IMMUTABLE exists
            // only from API 23, so older levels get FLAG_UPDATE_CURRENT alone. Using the widget id
            // as the request code keeps one PendingIntent per widget.
            PendingIntent activity = PendingIntent.getActivity(context, i, new Intent(context, EnergyInsightWebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
            // A tap on rootTile launches the activity. With CLEAR_TOP, an instance already in the
            // task is reused and the activities above it are closed.
            tile.setOnClickPendingIntent(R.id.rootTile, activity);
            // Each widget id gets its own update, with its own label and tile colours.
            widgetManager.updateAppWidget(i, tile);
        }
    }
}
