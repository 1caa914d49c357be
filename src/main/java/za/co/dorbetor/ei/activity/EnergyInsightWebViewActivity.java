/*
 * Hosts a web app in a WebView and connects it to the rest of the program. onCreate first shows a
 * storage rationale toast or requests WRITE_EXTERNAL_STORAGE. It then binds the WebView and
 * SwipeRefreshLayout from the layout, turns on JavaScript and DOM storage with caching off, and
 * gives page scripts a WidgetBridge. It attaches a RefreshingWebViewClient holding the refresh
 * layout and a DownloadHandler, then loads the ei_homepage string. onKeyDown later reads the same
 * webView field to send the back key through the page history.
 */
package za.co.dorbetor.ei.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callback.ResponseListener;

import app.compat.LifecycleActivity;

import java.util.Arrays;
import java.util.HashSet;

import kotlin.jvm.internal.Intrinsics;

import app.compat.DispatchRunnable;
import androidx.core.app.ActivityCompat;

import app.download.DownloadHandler;
import app.download.RefreshingWebViewClient;
import app.download.WidgetBridge;

import za.co.dorbetor.ei.R;

/**
 * This activity contains and handles the EnergyInsight web app.
 */
public final class EnergyInsightWebViewActivity extends LifecycleActivity {

    /**
     * Set once in onCreate from the layout. Every later read checks it for null and throws
     * UninitializedPropertyAccessException naming the field if onCreate has not run.
     */
    public WebView webView;
    /**
     * Given a ResponseListener built on this activity as its pull-to-refresh listener, and handed
     * to the RefreshingWebViewClient.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.Ei);
        // Explain why storage access is needed, otherwise ask for it.
        boolean showRationale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // ActivityCompat answers for every level from 23. Below 23 permissions are granted
            // at install, so there is no rationale to show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                showRationale = false;
            }
        } else {
            showRationale = false;
        }
        // The labelled block lets the filtering below leave early, skipping both the request and
        // the fallback post, once it has removed the only permission.
        requestPermission:
        {
            if (showRationale) {
                Toast.makeText(this, getString(R.string.storage_permission_rationale), Toast.LENGTH_LONG).show();
            } else {
                final String[] strArrV = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                HashSet set = new HashSet();
                // Rejects an empty permission name before any request is made.
                if (TextUtils.isEmpty(strArrV[0])) {
                    throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(strArrV) + " must not contain null or empty values");
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(strArrV[0], "android.permission.POST_NOTIFICATIONS")) {
                    set.add(0);
                }
                // The permission here is never POST_NOTIFICATIONS, so set stays empty and size is
                // 0. strArr is then the same array as strArrV, and the removal branch is not
                // entered.
                int size = set.size();
                final String[] strArr = size > 0 ? new String[1 - size] : strArrV;
                if (size > 0) {
                    if (size == 1) {
                        break requestPermission;
                    }
                    for (int i = 0; i < 1; i++) {
                        if (!set.contains(0)) {
                            strArr[0] = strArrV[0];
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The user's answer comes back to onRequestPermissionsResult with request code
                    // 100.
                    ActivityCompat.requestPermissions(this, strArrV, 100);
                } else {
                    // Below API 23 no request is sent. A DispatchRunnable holding the permission
                    // array, 0 and this activity is posted to the main thread's queue instead, so
                    // it runs after onCreate returns.
                    new Handler(Looper.getMainLooper()).post(new DispatchRunnable(strArr, 0, this));
                }
            }
        }
        View viewFindViewById = findViewById(R.id.webViewActivity);
        // Throws if the layout has no view with this id, before the cast is tried.
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        this.webView = (WebView) viewFindViewById;
        View viewFindViewById2 = findViewById(R.id.swipeRefreshActivity);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
        this.swipeRefreshLayout = (SwipeRefreshLayout) viewFindViewById2;
        this.swipeRefreshLayout.setOnRefreshListener(new ResponseListener(this));
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        // JavaScript is needed for page scripts to call the object registered as mobile below.
        settings.setJavaScriptEnabled(true);
        // Every page is loaded from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Page scripts reach this WidgetBridge as the global object mobile. From API 17 only its
        // methods annotated with @JavascriptInterface can be called.
        webView2.addJavascriptInterface(new WidgetBridge(this), "mobile");
        WebView webView3 = this.webView;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        SwipeRefreshLayout swipeRefreshLayout2 = this.swipeRefreshLayout;
        if (swipeRefreshLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
            throw null;
        }
        webView3.setWebViewClient(new RefreshingWebViewClient(swipeRefreshLayout2));
        WebView webView4 = this.webView;
        if (webView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Downloads started by the page go to DownloadHandler instead of being loaded in the
        // WebView.
        webView4.setDownloadListener(new DownloadHandler(this));
        WebView webView5 = this.webView;
        if (webView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The page is loaded last, after the client and listeners are set, so the first page load
        // already uses them.
        webView5.loadUrl(getString(R.string.ei_homepage));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A null event fails this check.
        Intrinsics.checkNotNullParameter(keyEvent, "event");
        // The back key walks the web history first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = this.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            // goBack is called only when history exists. With none, the key falls through to the
            // default handling in super.
            if (webView.canGoBack()) {
                WebView webView2 = this.webView;
                if (webView2 != null) {
                    webView2.goBack();
                    return true;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
