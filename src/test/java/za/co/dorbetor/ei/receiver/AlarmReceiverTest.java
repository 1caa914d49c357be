/*
 * Tests the half-hourly refresh end to end against a local HTTPS server. Stored usage-point and
 * customer-account ids are posted as an "up:[…];ca:[…]" payload, and the answer is drawn onto the
 * widget. The tests also pin how AlarmReceiver.joinIds joins ids, and which payload each mix of
 * stored sets produces, including none.
 */
package za.co.dorbetor.ei.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stub.WidgetServer;

import za.co.dorbetor.ei.EnergyInsightApp;
import za.co.dorbetor.ei.R;
import za.co.dorbetor.ei.widget.AppWidget;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private WidgetServer server;

    @Before
    public void startServer() throws Exception {
        // The server binds the homepage URL's port, so requests the app makes there reach it;
        // Uri.getPort gives -1 when the URL names no port.
        server = WidgetServer.start(Uri.parse(app.getString(R.string.ei_homepage)).getPort());
        // This replaces the process-wide default socket factory so that HttpsURLConnection trusts
        // the server's self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(WidgetServer.sslContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scheduledAlarmRedrawsWidgetFromServer() throws Exception {
        // A widget must exist, or the receiver has no id to redraw.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget.class, R.layout.WBR);
        store(Collections.singleton("3"), Collections.singleton("7"));
        // The alarm is expected to be the one EnergyInsightApp.onCreate scheduled, which
        // Robolectric runs before each test.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // Usage points come before accounts in the payload, each set in brackets; the poll waits
        // up to 10 s for the request.
        assertEquals("up:[3];ca:[7]", server.payloads.poll(10, TimeUnit.SECONDS));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        TextView sum = widget.findViewById(R.id.widgetTileSum);
        // The answer arrives asynchronously, so the test polls up to 200 times, 25 ms apart (about
        // 5 s), until the text leaves its placed value "R0".
        for (int i = 0; i < 200 && sum.getText().toString().equals("R0"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("R120.5", sum.getText().toString());
    }

    @Test
    public void requestNamesEachStoredKindOfIds() throws Exception {
        // Ids are joined with commas in iteration order; the LinkedHashSet fixes that order as
        // "11,12".
        assertEquals("11,12", AlarmReceiver.joinIds(new LinkedHashSet<>(List.of("11", "12"))));
        // An empty set throws, so the receiver must not pass an empty set to joinIds.
        assertThrows(StringIndexOutOfBoundsException.class, () -> AlarmReceiver.joinIds(Collections.emptySet()));
        // A null set removes the preference key, so only the "up" part is sent.
        store(new LinkedHashSet<>(List.of("3", "4")), null);
        assertEquals("up:[3,4]", fire());
        // An empty account-id set is left out just like a missing one.
        store(Collections.emptySet(), Collections.singleton("8"));
        assertEquals("ca:[8]", fire());
        store(null, Collections.emptySet());
        // With no usable ids, nothing is posted, and the poll returns null.
        assertNull(fire());
    }

    private String fire() throws InterruptedException {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // This waits at most 2 s for a request and returns null if none arrives.
        return server.payloads.poll(2, TimeUnit.SECONDS);
    }

    private static void store(Set<String> usagePoints, Set<String> customerAccounts) {
        // commit writes synchronously, so the ids are stored before the alarm fires.
        EnergyInsightApp.preferences.edit().putStringSet("usage_point_ids", usagePoints)
                .putStringSet("customer_account_ids", customerAccounts).commit();
    }
}
