/*
 * Stand-in for the Android host: under Robolectric it starts the app as Android does (the
 * Application from the manifest, the activity from the launcher intent), places the home-screen
 * widget, hands the page's widget payload to the `mobile` bridge as the page script would, lets
 * the app's refresh alarm fire against WidgetServer and prints what the app shows.
 * Run it with: mvn -B -q test -Dtest=AndroidLauncher
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import app.download.WidgetBridge;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import za.co.dorbetor.ei.R;
import za.co.dorbetor.ei.widget.AppWidget;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AndroidLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WidgetServer server = WidgetServer.start(Uri.parse(app.getString(R.string.ei_homepage)).getPort());
        HttpsURLConnection.setDefaultSSLSocketFactory(WidgetServer.sslContext().getSocketFactory());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            WebView webView = activity.findViewById(R.id.webViewActivity);
            System.out.println("Activity " + activity.getLocalClassName() + " loaded " + shadowOf(webView).getLastLoadedUrl());

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widget = widgets.createWidget(AppWidget.class, R.layout.WBR);
            TextView sum = widgets.getViewFor(widget).findViewById(R.id.widgetTileSum);
            System.out.println("Widget placed: " + sum.getText());

            String payload = "{\"accounts\":[{\"ca\":8,\"balance\":\"0\",\"average\":\"0\"}],\"readings\":[{\"up\":3,\"unit\":\"Wh\",\"reading\":0,\"average\":0}]}";
            ((WidgetBridge) shadowOf(webView).getJavascriptInterface("mobile")).setPayload(payload);
            ShadowLooper.idleMainLooper();
            System.out.println("Widget after the page's payload: " + sum.getText());

            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // This fires the next alarm at once, whereas AlarmManager would hold it until its
            // half-hour trigger time.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            ShadowLooper.idleMainLooper();
            System.out.println("Refresh alarm posted " + server.payloads.take());
            String before = sum.getText().toString();
            for (int i = 0; i < 200 && sum.getText().toString().equals(before); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("Widget after the refresh alarm: " + sum.getText());
        } finally {
            server.stop();
        }
    }
}
