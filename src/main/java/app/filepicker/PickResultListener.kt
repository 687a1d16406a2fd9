package app.filepicker

import android.app.Activity
import android.content.Intent
import fileselector.FileSelectorController
import replies.ReplyCallback

/**
 * Answers a picker call from its result as URI strings: kind 0 the chosen document, 1 the chosen
 * documents, any other kind the chosen tree. A cancelled pick answers null, or no documents.
 */
class PickResultListener(
    val host: FileSelectorController,
    val callback: ReplyCallback,
    val kind: Int,
) : FileSelectorController.ResultListener {
    override fun onResult(resultCode: Int, data: Intent?) {
        val picked = if (resultCode == Activity.RESULT_OK) data else null
        if (kind != 1) {
            callback.success(picked?.data?.toString())
            return
        }
        val clip = picked?.clipData
        val uris =
            when {
                clip != null -> (0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() }
                picked?.data != null -> listOf(picked.data.toString())
                else -> emptyList()
            }
        callback.success(uris)
    }
}
