package app.download;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A WebViewClient signalling refresh completion.
 */
public final class RefreshingWebViewClient extends WebViewClient {
    /**
     * The SwipeRefreshLayout holding the WebView.
     */
    public final SwipeRefreshLayout refreshLayout;

    /**
     * Creates a new RefreshingWebViewClient.
     *
     * @param swipeRefreshLayout The SwipeRefreshLayout holding the WebView.
     */
    public RefreshingWebViewClient(SwipeRefreshLayout swipeRefreshLayout) {
        refreshLayout = swipeRefreshLayout;
    }

    /**
     * Stops the refresh indicator once a page has finished loading.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after every finished page load, not only swipe-started ones, so a spinner left by
        // any load is cleared.
        refreshLayout.setRefreshing(false);
    }
}
