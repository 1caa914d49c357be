/*
 * Tests how AppWidget turns a JSON payload into a sum text and seven tile colours. Payloads arrive
 * either through the web view's "mobile" bridge, which also stores the ids, or as a "payload"
 * extra on an update broadcast. The first widget gets the first summary, accounts before readings.
 * The tests trace the unit scaling, the share of average that sets how many tiles light, and the
 * colour order for accounts and for readings.
 */
package za.co.dorbetor.ei.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import app.download.WidgetBridge;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import za.co.dorbetor.ei.EnergyInsightApp;
import za.co.dorbetor.ei.R;
import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * These are the tile ids in drawing order; assertWidget compares the i-th colour with the i-th
     * tile here.
     */
    private static final int[] TILES = {R.id.tileOne, R.id.tileTwo, R.id.tileThree, R.id.tileFour, R.id.tileFive, R.id.tileFrench, R.id.tileSumMinus};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Expected colours are read from resources, so the tests follow any change to the palette.
     */
    private final int border = app.getColor(R.color.widgetBorder);
    private final int orange = app.getColor(R.color.widgetOrangeFill);
    private final int yellow = app.getColor(R.color.widgetYellowFill);
    private final int grey = app.getColor(R.color.widgetGreyFill);

    @Test
    public void pageScriptPayloadRedrawsEveryWidgetAndStoresIds() {
        int[] ids = widgets.createWidgets(AppWidget.class, R.layout.WBR, 2);
        EnergyInsightWebViewActivity activity = Robolectric.setupActivity(EnergyInsightWebViewActivity.class);
        WidgetBridge bridge = (WidgetBridge) shadowOf(activity.webView).getJavascriptInterface("mobile");
        // The payload holds one account (ca 7) and one reading (up 3); the bridge stores both ids
        // and redraws every widget, account on the first widget and reading on the second.
        bridge.setPayload("{\"accounts\":[{\"ca\":7,\"balance\":\"120.5\",\"average\":\"100\"}],"
                + "\"readings\":[{\"up\":3,\"unit\":\"Wh\",\"reading\":2500,\"average\":7000}]}");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singleton("3"), EnergyInsightApp.preferences.getStringSet("usage_point_ids", null));
        assertEquals(Collections.singleton("7"), EnergyInsightApp.preferences.getStringSet("customer_account_ids", null));
        // A balance of 120.5 against an average of 100 exceeds seven sevenths, so all tiles light:
        // grey, two yellow, then orange.
        assertWidget(ids[0], "R120.5", grey, yellow, yellow, orange, orange, orange, orange);
        // 2500 Wh is scaled to "2.5 kWh"; 2500 of 7000 is 2.5 sevenths and lights three orange
        // tiles.
        assertWidget(ids[1], "2.5 kWh used", orange, orange, orange, border, border, border, border);
    }

    @Test
    public void placedWidgetShowsZeroAndTapOpensActivity() {
        int id = widgets.createWidget(AppWidget.class, R.layout.WBR);
        // A freshly placed widget shows "R0", unlike a drawn zero balance, which shows "R0.0", and
        // every tile keeps the border colour.
        assertWidget(id, "R0", border, border, border, border, border, border, border);
        // Tapping the root tile must start EnergyInsightWebViewActivity.
        widgets.getViewFor(id).findViewById(R.id.rootTile).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EnergyInsightWebViewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sumTextAndTilesFollowUnitAndShareOfAverage() {
        int[] ids = widgets.createWidgets(AppWidget.class, R.layout.WBR, 2);
        int id = ids[0];
        // Readings: litres scale from 1000 up; a zero average steps by a seventh of the value.
        draw("{\"readings\":[{\"unit\":\"l\",\"reading\":1500,\"average\":0}]}", id);
        // 1500 l is scaled to "1.5 kl"; all seven tiles light, in reading order: four orange, two
        // yellow, one grey.
        assertWidget(id, "1.5 kl used", orange, orange, orange, orange, yellow, yellow, grey);
        draw("{\"readings\":[{\"unit\":\"m\",\"reading\":1500,\"average\":7000}]}", id);
        // m3 is never scaled: 1500 stays "1500.0 m3", and 1500 of 7000 is 1.5 sevenths, which
        // lights two tiles.
        assertWidget(id, "1500.0 m3 used", orange, orange, border, border, border, border, border);
        draw("{\"readings\":[{\"unit\":\"Wh\",\"reading\":500,\"average\":700}]}", id);
        // 500 Wh stays below the kilo step; 500 of 700 is five sevenths, so four orange tiles and
        // one yellow.
        assertWidget(id, "500.0 Wh used", orange, orange, orange, orange, yellow, border, border);
        // Accounts: grey first, then yellow, then orange from tile four; nothing to share gives one tile.
        draw("{\"accounts\":[{\"balance\":\"40\",\"average\":\"70\"}]}", id);
        // 40 of 70 is four sevenths, which lights four tiles in account order: grey, yellow,
        // yellow, orange.
        assertWidget(id, "R40.0", grey, yellow, yellow, orange, border, border, border);
        draw("{\"accounts\":[{}]}", id);
        // A missing balance reads as 0.
        assertWidget(id, "R0.0", grey, border, border, border, border, border, border);
        // A reading without a required field leaves the widget as it was.
        draw("{\"readings\":[{\"unit\":\"Wh\",\"reading\":5}]}", id);
        assertWidget(id, "R0.0", grey, border, border, border, border, border, border);
        // A unit of none of the kinds is drawn as currency, with reading colours; a widget beyond
        // the summaries reuses the last one.
        draw("{\"readings\":[{\"unit\":\"kVA\",\"reading\":2,\"average\":7}]}", ids);
        assertWidget(ids[1], "R2.0", orange, orange, border, border, border, border, border);
    }

    /**
     * Sends the update broadcast straight to AppWidget with a "payload" extra, skipping the bridge
     * and the stored ids.
     */
    private void draw(String payload, int... ids) {
        app.sendBroadcast(new Intent(app, AppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra("payload", payload));
        ShadowLooper.idleMainLooper();
    }

    /**
     * colors needs at least seven entries; each tile background must be a ColorDrawable or the
     * cast fails, and failure messages number tiles from 1.
     */
    private void assertWidget(int id, String text, int... colors) {
        View view = widgets.getViewFor(id);
        assertEquals(text, ((TextView) view.findViewById(R.id.widgetTileSum)).getText().toString());
        for (int i = 0; i < TILES.length; i++) {
            assertEquals("tile " + (i + 1), colors[i], ((ColorDrawable) view.findViewById(TILES[i]).getBackground()).getColor());
        }
    }
}
