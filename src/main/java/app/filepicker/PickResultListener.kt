/*
 * Turns the document picker's activity result into the reply for one file_selector call. Kinds 0
 * and 1 read every picked URI: from clip data when present, otherwise from the intent's data. Each
 * document is copied into a fresh cache folder and answered as a FileResponse. Other kinds answer
 * only the returned URI as a string. Any exception while copying answers an error through
 * CallbackResults instead of a value.
 */
package app.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import dev.flutter.packages.file_selector_android.FileResponse
import fileselector.FileSelectorController
import java.io.File
import java.util.UUID
import replies.ReplyCallback
import results.CallbackResults

/**
 * Answers a picker call from its result: kind 0 a FileResponse for the chosen document, 1 one for
 * each chosen document, any other kind the chosen tree's URI string. A cancelled pick answers null,
 * or no documents. A document that cannot be read answers an error.
 */
class PickResultListener(
    val host: FileSelectorController,
    val callback: ReplyCallback,
    val kind: Int,
) : FileSelectorController.ResultListener {
    override fun onResult(resultCode: Int, data: Intent?) {
        // Any result code but OK is treated as no data, so a cancel falls into the empty cases
        // below.
        val picked = if (resultCode == Activity.RESULT_OK) data else null
        if (kind != 0 && kind != 1) {
            // For a directory pick, a cancel answers null.
            callback.success(picked?.data?.toString())
            return
        }
        val clip = picked?.clipData
        // Clip data wins over the single data URI. With neither, the list is empty, so kind 0
        // answers null and kind 1 an empty list.
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(picked?.data)
        try {
            val responses = uris.map { response(it) }
            // Kind 0 keeps only the first response, yet every picked document is still copied:
            // with three picked, three copies are made and the first is answered.
            callback.success(if (kind == 0) responses.firstOrNull() else responses)
        } catch (e: Exception) {
            CallbackResults.fail(callback, e)
        }
    }

    /** Copies the document into the app's cache folder, where the Dart side opens it. */
    private fun response(uri: Uri): FileResponse {
        val resolver = host.context.contentResolver
        // Prefers the provider's display name, then the URI's last path segment, then "document"
        // below.
        val name =
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: uri.lastPathSegment
        // A random folder per copy keeps two picks of the same name apart. File(name).name drops
        // any directory part, so a name like a/b.txt is written as b.txt inside that folder.
        val copy = File(File(host.context.cacheDir, "file_selector/" + UUID.randomUUID()), File(name ?: "document").name)
        copy.parentFile!!.mkdirs()
        // A null stream from the resolver throws here, and onResult turns that into an error
        // reply.
        resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        val mimeType =
            resolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(copy.extension.lowercase())
        // The content bytes are left empty; the size is the copy's length on disk.
        return FileResponse(copy.absolutePath, mimeType, name, copy.length(), ByteArray(0))
    }
}
