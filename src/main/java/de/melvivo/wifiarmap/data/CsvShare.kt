/*
 * Shares a file from app storage through the system chooser: share and sharePng differ only in
 * MIME type and chooser title, and both pass to shareFile, which turns the file into a content URI
 * of the app's FileProvider and grants the receiving app read access.
 */
package de.melvivo.wifiarmap.data

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import de.melvivo.wifiarmap.R
import java.io.File

/** Shares a measurement CSV via the system share sheet. */
object CsvShare {

    fun share(
        context: Context,
        file: File,
    ) {
        shareFile(context, file, "text/csv", context.getString(R.string.share_title_csv))
    }

    /** Shares the heatmap bitmap as PNG. */
    fun sharePng(
        context: Context,
        file: File,
    ) {
        shareFile(context, file, "image/png", context.getString(R.string.share_title_png))
    }

    private fun shareFile(
        context: Context,
        file: File,
        mimeType: String,
        chooserTitle: String,
    ) {
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        // The URI is also set as ClipData because the read-grant flag applies to the intent's data
        // and clip URIs, not to extras alone.
        val send = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(file.name, uri) }
        val chooser = Intent.createChooser(send, chooserTitle)
        // Starting an activity from a non-Activity context requires a new task.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
