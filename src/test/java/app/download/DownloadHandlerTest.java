/*
 * Robolectric tests of the download listener that the activity installs on its web view. An https
 * URL becomes a DownloadManager request with toasts on start and completion. Data URLs are decoded
 * straight into the public Downloads folder under a generated name. A scheme that DownloadManager
 * can't fetch raises a refusal dialog and starts nothing.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import za.co.dorbetor.ei.R;
import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets a freshly created, started and
     * resumed activity with its listener already set.
     */
    private final EnergyInsightWebViewActivity activity = Robolectric.setupActivity(EnergyInsightWebViewActivity.class);
    private final DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
    /**
     * The shadow records enqueued requests and added completed downloads instead of fetching
     * anything, which lets the tests read them back by index.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));

    @Test
    public void enqueuesHttpDownloadAndToastsOnCompletion() {
        // The arguments are url, user agent, content disposition, mime type and length; with no
        // disposition given, the title is expected to come from the URL's last path segment,
        // "report.pdf".
        listener.onDownloadStart("https://localhost/files/report.pdf", "agent", null, "application/pdf", 10);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        // Completion is announced by a receiver of ACTION_DOWNLOAD_COMPLETE; idling the main
        // looper delivers the broadcast before the toast is checked.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesDataUrlsNamedByMimeType() throws Exception {
        // The folder must exist, because each saved file is read back from it to compare bytes.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        byte[] data = {1, 2, 3, 4};
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        // Each row pairs a mime type with its expected extension; a type outside png, pdf and jpeg
        // falls back to ".tmp".
        String[][] cases = {{"image/png", ".png"}, {"application/pdf", ".pdf"}, {"image/jpeg", ".jpg"}, {"text/plain", ".tmp"}};
        for (int i = 0; i < cases.length; i++) {
            listener.onDownloadStart("data:" + cases[i][0] + ";base64," + base64, null, null, cases[i][0], 0);
            // Every data URL is recorded as a completed download, so the i-th call is found at
            // index i.
            ShadowDownloadManager.CompletedDownload saved = downloads.getCompletedDownload(i);
            // The expected name is "Energy_Insight--", then exactly fourteen digits, then the
            // extension; the backslash escapes the extension's dot in the regex.
            assertTrue(saved.getTitle().toString().matches("Energy_Insight--\\d{14}\\" + cases[i][1]));
            assertEquals(cases[i][0], saved.getMimeType());
            assertArrayEquals(data, Files.readAllBytes(new File(folder, saved.getTitle().toString()).toPath()));
        }
    }

    @Test
    public void refusesUrlDownloadManagerCannotFetch() {
        // DownloadManager.Request accepts only http and https URLs, so this ftp URL takes the
        // refusal path.
        listener.onDownloadStart("ftp://localhost/file.bin", null, null, null, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cannot_download_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.cannot_download_content), shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses; idling lets the dismissal finish before isShowing is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // A null latest toast shows that no "Downloading..." message was shown, and the zero
        // request count shows that nothing was enqueued.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }
}
