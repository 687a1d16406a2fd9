/*
 * Launches an Android document picker for a Flutter basic message channel and routes the chosen
 * result back to Dart. The caseIndex fixed at construction picks the picker: 0 opens a single
 * document, 1 opens several, and any other value opens a directory tree. Each branch reads
 * positional arguments, wraps the reply in a ReplyCallback, and builds an Intent through the
 * FileSelectorController helpers. It then launches the Intent on host with its own request code
 * and a PickResultListener. A launch exception goes to the same callback through
 * CallbackResults.fail instead of propagating.
 */
package app.filepicker

import io.flutter.plugin.common.BasicMessageChannel

import fileselector.FileSelectorController

import replies.ReplyCallback

import results.CallbackResults

import android.content.Intent

import dev.flutter.packages.file_selector_android.FileTypes

/**
 * One instance serves one picker kind, so each channel needs its own handler with the matching
 * caseIndex.
 */
class FilePickerHandler(
    val host: FileSelectorController,
    val caseIndex: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (caseIndex) {
            0 -> {
                // Arguments are positional: index 0 is a nullable string handed to
                // applyInitialDirectory, and index 1 is the FileTypes filter.
                val args = message as List<Any?>
                val accept = args[0] as String?
                val fileTypes = args[1] as FileTypes

                val callback = ReplyCallback(reply, 9)

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    FileSelectorController.applyFileTypes(this, fileTypes)
                    FileSelectorController.applyInitialDirectory(accept, this)
                }
                try {
                    // Request code 221 and listener index 0 tie this launch to the single-document
                    // result path. The other branches pair 222 with 1 and 223 with 2.
                    host.launchForResult(intent, 221, PickResultListener(host, callback, 0))
                } catch (ex: Exception) {
                    CallbackResults.fail(callback, ex)
                }
            }
            1 -> {
                val args = message as List<Any?>
                val accept = args[0] as String?
                val fileTypes = args[1] as FileTypes

                val callback = ReplyCallback(reply, 10)

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Apart from the reply number, request code and listener index, this extra is
                    // the only difference from branch 0.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    FileSelectorController.applyFileTypes(this, fileTypes)
                    FileSelectorController.applyInitialDirectory(accept, this)
                }
                try {
                    host.launchForResult(intent, 222, PickResultListener(host, callback, 1))
                } catch (ex: Exception) {
                    CallbackResults.fail(callback, ex)
                }
            }
            else -> {
                // The tree picker reads only the first argument and applies no file-type filter.
                val accept = (message as List<Any?>)[0] as String?
                val callback = ReplyCallback(reply, 8)

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .also { FileSelectorController.applyInitialDirectory(accept, it) }
                try {
                    host.launchForResult(intent, 223, PickResultListener(host, callback, 2))
                } catch (ex: Exception) {
                    CallbackResults.fail(callback, ex)
                }
            }
        }
    }

}
