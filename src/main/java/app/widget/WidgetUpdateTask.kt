/*
 * Runs one of three jobs chosen by kind, casting first and second to the types that job expects.
 * Kind 0 runs a task under an ExclusiveLocker, kind 1 POSTs a form-encoded body and broadcasts the
 * reply to the app's home screen widgets, and every other kind hands a Typeface to a FontCallback.
 * A pairing that does not match the kind fails with ClassCastException when run.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat.FontCallback
import callback.ResponseListener
import request.WidgetRequest
import za.co.dorbetor.ei.widget.AppWidget
import java.io.StringWriter
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

class WidgetUpdateTask(
    val first: Any?,
    val kind: Int,
    val second: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            // Runs the task and always releases the locker afterwards
            0 -> {
                // For this kind, second holds the task and first holds the locker.
                val (task, locker) = second as Runnable to first as ExclusiveLocker
                try {
                    task.run()
                } finally {
                    locker.release()
                }
            }
            // Posts the payload and forwards the response to the home screen widgets
            1 -> {
                val data = first as WidgetRequest
                val listener = second as ResponseListener
                // The cast means a URL that does not open an HTTPS connection fails here with
                // ClassCastException.
                val connection = URL(data.url).openConnection() as HttpsURLConnection
                connection.run {
                    requestMethod = "POST"
                    doInput = true
                    doOutput = true
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                }
                // The body is sent as the single form field payload=<URL-encoded body>, and the
                // writer is closed before the response is read.
                connection.outputStream.writer().let { writer ->
                    writer.append("payload").append("=")
                        .append(URLEncoder.encode(data.body, "UTF-8"))
                        .flush()
                    writer.close()
                }
                // Reads the whole reply as UTF-8 in 1024-char chunks until read returns -1.
                val response = connection.inputStream.let { inputStream ->
                    val inputReader = inputStream.bufferedReader(charset = Charsets.UTF_8)
                    val inBuffer = CharArray(size = 1024)
                    val output = StringWriter()
                    inputStream.use {
                        while (true) {
                            val read = inputReader.read(inBuffer)
                            if (read == -1) break
                            output.write(inBuffer, 0, read)
                        }
                        output.flush()
                    }
                    output.toString()
                }
                // The raw response travels as the "payload" extra, and the broadcast is still sent
                // when no widget IDs are found.
                listener.context.let { context ->
                    val componentName = ComponentName(context, AppWidget::class.java)
                    val appWidgetManager = AppWidgetManager.getInstance(context);
                    Intent(context, AppWidget::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        // Array of appWidget IDs that need updating
                        val ids = appWidgetManager.getAppWidgetIds(componentName)
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        putExtra("payload", response)
                    }.let(context::sendBroadcast)
                }
            }
            else -> (first as FontCallback).onFontRetrieved(second as Typeface)
        }
    }
}
