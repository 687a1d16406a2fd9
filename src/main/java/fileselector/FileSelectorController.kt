/*
 * Serves the three file_selector_android Pigeon channels, each with a FilePickerHandler given its
 * list index: 0 for openFile, 1 for openFiles, 2 for getDirectoryPath. A handler starts the system
 * picker through launchForResult, which records a listener under the request code. The attached
 * activity's result reaches onActivityResult, which removes that listener and calls it once. The
 * activity binding is held only while attached. The companion's helpers fill the picker intent's
 * MIME types and starting folder.
 */
package fileselector

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import app.filepicker.FilePickerHandler
import dev.flutter.packages.file_selector_android.FileTypes
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec

/**
 * The file selector plugin: answers file_selector_android's three Pigeon channels through
 * FilePickerHandler and starts the system document picker for a result.
 */
class FileSelectorController : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
    /** Told of the picker's result for one request. */
    fun interface ResultListener {
        /**
         * Called once with the activity's result code and its data, which may be null.
         */
        fun onResult(resultCode: Int, data: Intent?)
    }

    /**
     * Null while no activity is attached, including during a configuration change.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * One listener per request code: a second launch with the same code replaces the first, which
     * is then never called.
     */
    private val listeners = HashMap<Int, ResultListener>()

    /** The app's context, through whose ContentResolver picked documents are read. */
    lateinit var context: Context
        /**
         * Set on engine attach; reading it before then throws.
         */
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The index becomes the handler's kind, so reordering this list changes which call each
        // channel makes.
        listOf("openFile", "openFiles", "getDirectoryPath").forEachIndexed { index, name ->
            BasicMessageChannel(
                binding.binaryMessenger,
                "dev.flutter.pigeon.file_selector_android.FileSelectorApi.$name",
                StandardMessageCodec.INSTANCE,
            ).setMessageHandler(FilePickerHandler(this, index))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

    /** Starts the picker; its result goes to listener. Throws when no activity is attached. */
    fun launchForResult(intent: Intent, requestCode: Int, listener: ResultListener) {
        // Fails before the listener is stored, so a missing activity leaves no stale entry.
        val activity: Activity = activityBinding?.activity ?: throw IllegalStateException("No activity is attached")
        activity.startActivityForResult(intent, requestCode)
        // The result comes back through onActivityResult after this returns, so storing the
        // listener after the start still catches it.
        listeners[requestCode] = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Codes this controller did not launch return false, leaving them to other result
        // listeners.
        val listener = listeners.remove(requestCode) ?: return false
        listener.onResult(resultCode, data)
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Results reach onActivityResult only while this registration stands;
        // onDetachedFromActivity removes it.
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change drops the binding like a full detach, but the listener map is kept. A
     * request started before the change can still be answered after reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    companion object {
        /** Sets the MIME types to pick: those given, plus those of the given extensions. */
        @JvmStatic
        fun applyFileTypes(intent: Intent, fileTypes: FileTypes) {
            // A LinkedHashSet keeps the given order and drops duplicates, such as an extension
            // mapping to a type already listed.
            val mimeTypes = LinkedHashSet(fileTypes.mimeTypes)
            for (extension in fileTypes.extensions) {
                // Extensions the platform does not know add nothing.
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { mimeTypes.add(it) }
            }
            when (mimeTypes.size) {
                // No types at all means any file.
                0 -> intent.type = "*/*"
                1 -> intent.type = mimeTypes.first()
                else -> {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
            }
        }

        /** Opens the picker at the initial directory's URI, when one is given. */
        @JvmStatic
        fun applyInitialDirectory(initialDirectory: String?, intent: Intent) {
            if (initialDirectory != null) {
                // The string is parsed as given, with no check that it names a folder.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialDirectory))
            }
        }
    }
}
