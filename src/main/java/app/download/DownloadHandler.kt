/*
 * Saves files the web view asks to download and then listens for download completion.
 * onDownloadStart takes one of two paths: a base64 data URL is decoded and written straight into
 * the public Downloads folder and then listed with DownloadManager, while any other URL is queued
 * with DownloadManager. Both paths end by showing a toast and registering the shared receiver for
 * ACTION_DOWNLOAD_COMPLETE; a URL that DownloadManager rejects shows an alert instead.
 */
package app.download

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.receiver.ReceiverCompat
import za.co.dorbetor.ei.R
import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DownloadHandler(val activity: EnergyInsightWebViewActivity) : DownloadListener {

    /**
     * One receiver instance is reused for every registration made by this handler.
     */
    val receiver: DownloadCompleteReceiver = DownloadCompleteReceiver()


    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // A null URL is ignored, with no toast and no receiver registration.
        if (url != null) {
            val context: Context = activity;

            // Inline data URLs carry their content in the URL, so there is nothing for
            // DownloadManager to fetch.
            if (url.startsWith("data:") && url.contains("base64")) {
                // The payload is everything after the first comma.
                var startIndex = url.indexOf(",", 0) + 1
                val base64Data: String = url.substring(startIndex)

                // The text between the first ':' and the first ';' is the MIME type, e.g.
                // "data:application/pdf;base64,..." yields "application/pdf", which picks ".pdf"
                // below and is also passed to addCompletedDownload as the MIME type.
                startIndex = url.indexOf(":", 0) + 1
                val extension = url.substring(startIndex, url.indexOf(";", 0))

                val dateTimeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Date())
                // Whitespace runs in the app name become underscores, so "Foo Bar" gives
                // "Foo_Bar--" plus a 14-digit local timestamp.
                var filename = context.getString(R.string.app_name).replace("\\s+".toRegex(), "_") + "--" + dateTimeStamp
                // Checks run in order, and any MIME type matching none of them is saved as ".tmp".
                filename += when {
                    extension.contains("png") -> ".png"
                    extension.contains("pdf") -> ".pdf"
                    extension.contains("jpeg") || extension.contains("jpg") -> ".jpg"
                    else -> ".tmp"
                }

                val downloadsPath: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                val file = File(downloadsPath, filename);
                // Writes into the public Downloads directory, truncating any file of the same
                // name.
                file.outputStream().use { outputStream ->
                    outputStream.write(Base64.decode(base64Data, Base64.DEFAULT))
                }
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Lists the finished file in the system Downloads app and shows a notification for
                // it.
                downloadManager.addCompletedDownload(filename, filename, file.isFile, extension, file.path, file.length(), true)
            } else {
                try {
                    // Request rejects URIs that are not http or https by throwing
                    // IllegalArgumentException, which lands in the catch below.
                    val request = DownloadManager.Request(Uri.parse(url))
                    val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)

                    request.apply {
                        setTitle(filename)
                        setDescription("Downloading...")
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    }

                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    manager.enqueue(request)

                } catch (e: IllegalArgumentException) {
                    AlertDialog.Builder(context).apply {
                        setTitle(context.getString(R.string.cannot_download_title))
                        setMessage(context.getString(R.string.cannot_download_content))
                        setIcon(android.R.drawable.ic_dialog_alert)
                        setNegativeButton("Cancel", DismissOnClickListener())
                        show()
                    }
                    // Returning here skips the toast and the receiver registration.
                    return
                }
            }

            Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show()
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

            // Picks the registration call by SDK level, and on TIRAMISU and above the receiver is
            // flagged as exported.
            context.let { c ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ContextCompat.registerReceiver(c, receiver, filter, null, null, Context.RECEIVER_EXPORTED)
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ReceiverCompat.registerReceiverCompat(c, receiver, filter, null, null, Context.RECEIVER_EXPORTED)
                else
                    c.registerReceiver(receiver, filter, null, null)
            }
        }
    }

}
