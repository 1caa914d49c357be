package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * A BroadcastReceiver announcing a finished download with a toast.
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Shows the same short toast for every broadcast received; the intent's contents are never
        // read.
        Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
    }
}
