/*
 * Reloads the web view when the user pulls to refresh. onRefresh casts the stored context to
 * EnergyInsightWebViewActivity, so a listener built from any other context throws
 * ClassCastException on its first refresh, and a null context gives NullPointerException.
 */
package callback;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;

/**
 * A pull-to-refresh listener holding the context it was made with.
 */
public final class ResponseListener implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The activity whose web view is reloaded, or the context a widget response is sent from.
     */
    public final Context context;

    public ResponseListener(Context context) {
        this.context = context;
    }

    /**
     * Reloads the page of the activity this listener was made with.
     */
    @Override
    public final void onRefresh() {
        ((EnergyInsightWebViewActivity) context).webView.reload();
    }
}
