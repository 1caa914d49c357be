/*
 * Launches the activity through the manifest's launcher intent and checks its setup. The web view
 * loads the homepage resource with JavaScript and DOM storage on, and carries the "mobile" bridge,
 * the refreshing client and the download handler. Storage permission is requested unless a
 * rationale is due. The tests also cover pull-to-refresh through page finish, and back-key
 * handling over web history.
 */
package za.co.dorbetor.ei.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.DownloadHandler;
import app.download.RefreshingWebViewClient;
import app.download.WidgetBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import za.co.dorbetor.ei.R;

@RunWith(RobolectricTestRunner.class)
public class EnergyInsightWebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The assertNotNull fails when the manifest declares no launcher activity; the activity class
     * built here is fixed, not read from the intent. setup() runs create, start and resume.
     */
    private EnergyInsightWebViewActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        ActivityController<EnergyInsightWebViewActivity> controller = Robolectric.buildActivity(EnergyInsightWebViewActivity.class, launcher);
        return controller.setup().get();
    }

    @Test
    public void opensHomepageWithBridgeAndAsksForStorage() {
        EnergyInsightWebViewActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals(app.getString(R.string.ei_homepage), webView.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // The bridge must be registered under the JavaScript name "mobile", since that is the name
        // the page calls it by.
        assertTrue(webView.getJavascriptInterface("mobile") instanceof WidgetBridge);
        assertTrue(webView.getWebViewClient() instanceof RefreshingWebViewClient);
        assertTrue(webView.getDownloadListener() instanceof DownloadHandler);
        // The request is made during setup, with request code 100 and the single write-storage
        // permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void showsRationaleInsteadOfAsking() {
        // With the rationale flag set before launch, the activity must toast the rationale and
        // make no permission request at all.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        EnergyInsightWebViewActivity activity = launch();
        assertEquals(app.getString(R.string.storage_permission_rationale), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pullToRefreshReloadsAndPageFinishStopsSpinner() throws Exception {
        EnergyInsightWebViewActivity activity = launch();
        SwipeRefreshLayout layout = activity.swipeRefreshLayout;
        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection; this breaks if AndroidX renames that field.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, so the final assertion proves that onPageFinished, not
        // the initial state, turned the spinner off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // One pull must cause exactly one reload of the web view.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, app.getString(R.string.ei_homepage));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void backKeyWalksHistoryThenFinishes() {
        EnergyInsightWebViewActivity activity = launch();
        WebView webView = activity.webView;
        // While history exists, back must call goBack once and leave the activity running.
        shadowOf(webView).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Without history, back finishes the activity, and the goBack count stays at 1.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Both down and up events are sent, as a real key press would send them, since back handling
     * may act on either.
     */
    private static void pressBack(EnergyInsightWebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
