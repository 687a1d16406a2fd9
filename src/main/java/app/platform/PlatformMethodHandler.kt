/*
 * Answers several unrelated Flutter method-channel calls, with caseIndex choosing which method
 * names this instance accepts; any other name gets notImplemented. Instance 0 shares text through
 * a chooser. Instance 1 reads a value from an ID-value pair in the app's own APK Signing Block.
 * Instance 2 reports "production" or "test" from the debuggable flag and the signing certificate
 * digest. Instance 3 returns the music-stream volume as a fraction, and every other index reports
 * free storage and switches background downloads on or off.
 */
package app.platform

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build

import com.zennoto.bitbinestechnology.MainActivity

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.regex.Pattern

class PlatformMethodHandler(
    val activity: MainActivity,
    val caseIndex: Int
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (caseIndex) {
            0 -> {
                if (call.method != "shareText") {
                    result.notImplemented()
                } else {
                    val text = call.argument<String>("text")
                    // A null or blank text, or one over 500 characters, returns false rather than
                    // an error.
                    if (text.isNullOrBlank() || text.length > 500) {
                        result.success(false)
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            // Success means the chooser was started, not that anything was shared;
                            // an exception while starting it turns into false.
                            activity.startActivity(Intent.createChooser(intent, "Share Nordly invite"))
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                }
            }
            1 -> {
                if (call.method == "readTicket") {
                    // sourceDir is the path of the installed base APK, which the parser below
                    // opens read-only.
                    val apkPath = activity.applicationInfo.sourceDir
                    // The ticket is stored as an ID-value pair inside the APK Signing Block.
                    val ticket = try {
                        java.io.RandomAccessFile(apkPath, "r").use { raf ->
                            val fileSize = raf.length()
                            // A file under 100 bytes is treated as holding no value, and the
                            // result is null.
                            if (fileSize < 100) {
                                null
                            } else {
                                // The End of Central Directory record is 22 bytes plus a comment
                                // of at most 65535 bytes, so the last 65557 bytes must contain it.
                                // A smaller file is read whole.
                                val tailSize = minOf(fileSize, 65557L).toInt()
                                val tailBuf = ByteArray(tailSize)
                                raf.seek(fileSize - tailSize)
                                raf.readFully(tailBuf)
                                val tailBb = ByteBuffer.wrap(tailBuf).order(ByteOrder.LITTLE_ENDIAN)

                                // Locate the End of Central Directory record.
                                var eocdOffset = -1
                                // The scan runs backward from the last offset where a 22-byte
                                // record fits. A signature match counts only if its comment length
                                // ends exactly at the end of the file, which rejects the same
                                // bytes appearing inside a comment. For example, with tailSize
                                // 65557, a match at 65535 with comment length 0 passes because
                                // 65535 + 22 + 0 = 65557.
                                for (i in tailSize - 22 downTo 0) {
                                    if (tailBb.getInt(i) == 0x06054b50) {
                                        val commentLen = tailBb.getShort(i + 20).toInt() and 0xFFFF
                                        if (i + 22 + commentLen == tailSize) {
                                            eocdOffset = i
                                            break
                                        }
                                    }
                                }
                                if (eocdOffset < 0) {
                                    null
                                } else {
                                    // Bytes 16 to 19 of the record hold the central directory
                                    // offset as an unsigned 32-bit value; the mask keeps offsets
                                    // above 2^31 positive.
                                    val cdOffset = (tailBb.getInt(eocdOffset + 16).toLong() and 0xFFFFFFFFL)
                                    if (cdOffset < 32 || cdOffset > fileSize) {
                                        null
                                    } else {
                                        val footer = ByteArray(24)
                                        // The signing block ends directly before the central
                                        // directory with a 24-byte footer: an 8-byte size, then 16
                                        // bytes of magic text.
                                        raf.seek(cdOffset - 24)
                                        raf.readFully(footer)
                                        if (!footer.copyOfRange(8, 24).contentEquals("APK Sig Block 42".toByteArray())) {
                                            null
                                        } else {
                                            // The size counts everything after the leading 8-byte
                                            // size field, so the block starts at cdOffset -
                                            // blockSize - 8. The 1 MiB cap bounds the allocation,
                                            // and the last check keeps that start at or after
                                            // offset 0.
                                            val blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong()
                                            if (blockSize < 24 || blockSize > 1048576 || blockSize + 8 > cdOffset) {
                                                null
                                            } else {
                                                val blockStart = cdOffset - blockSize - 8
                                                val block = ByteArray((blockSize + 8).toInt())
                                                raf.seek(blockStart)
                                                raf.readFully(block)
                                                val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)

                                                // The leading size field must equal the footer's
                                                // copy, or the bytes are not parsed as a block.
                                                if (bb.getLong() != blockSize) {
                                                    null
                                                } else {
                                                    var result: String? = null
                                                    // Pairs begin after the leading 8-byte size and end
                                                    // before the 24-byte footer. Each pair is an 8-byte
                                                    // length followed by that many bytes: a 4-byte ID,
                                                    // then the value.
                                                    var offset = 8
                                                    val limit = block.size - 24
                                                    while (offset + 12 <= limit) {
                                                        val valueSize = bb.getLong(offset)
                                                        // A length under 4 cannot hold the ID, and a larger
                                                        // one would run into the footer. Either way parsing
                                                        // stops and the result stays null.
                                                        if (valueSize < 4 || valueSize > limit - offset - 8) {
                                                            break
                                                        }
                                                        val id = bb.getInt(offset + 8)
                                                        // Only the first pair with this ID is examined, and
                                                        // it ends the scan whether or not it matches. Its
                                                        // length must be 50: 4 ID bytes plus 46 value bytes.
                                                        if (id == 0x56494143) {
                                                            if (valueSize != 50L) {
                                                                break
                                                            }
                                                            // The 46 bytes are decoded with the platform default
                                                            // charset. The pattern needs the literal
                                                            // three-character prefix plus 43 letters, digits,
                                                            // underscores or hyphens, because 3 + 43 = 46.
                                                            val valStr = String(block, offset + 12, 46)
                                                            if (Pattern.compile("^va_[A-Za-z0-9_-]{43}$").matcher(valStr).matches()) {
                                                                result = valStr
                                                            }
                                                            break
                                                        }
                                                        // Skips the 8-byte length field and the valueSize
                                                        // bytes it counts.
                                                        offset += (valueSize + 8).toInt()
                                                    }
                                                    result
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any I/O or buffer error becomes null, so Dart gets a null success rather
                        // than a channel error.
                        null
                    }
                    // Null means no well-formed value was found.
                    result.success(ticket)
                } else {
                    result.notImplemented()
                }
            }
            2 -> {
                when (call.method) {
                    "environment" -> {
                        // Only a non-debuggable build signed by the single expected certificate counts as production.
                        val environment = try {
                            val sdkInt = Build.VERSION.SDK_INT
                            // Android 9 (API 28) added GET_SIGNING_CERTIFICATES; older versions
                            // use the deprecated GET_SIGNATURES flag.
                            val packageInfo = if (sdkInt >= 28) {
                                activity.packageManager.getPackageInfo(
                                    activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                                )
                            } else {
                                activity.packageManager.getPackageInfo(
                                    activity.packageName, PackageManager.GET_SIGNATURES
                                )
                            }
                            val signatures = if (sdkInt >= 28) {
                                // A null signingInfo leaves signatures null, which makes the
                                // result "test".
                                packageInfo.signingInfo?.apkContentsSigners
                            } else {
                                packageInfo.signatures
                            }
                            val isDebuggable = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                            // The result is "production" only when the build is not debuggable and
                            // there is exactly one signer whose SHA-256 digest matches the
                            // constant. Null, zero or several signers yield "test".
                            if (!isDebuggable && signatures != null && signatures.size == 1 &&
                                signatures.all { signature ->
                                    val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                                    // "%02x" renders each byte as two lowercase hex digits, so the
                                    // 32-byte digest becomes a 64-character string comparable with
                                    // the constant.
                                    digest.joinToString("") { "%02x".format(it) } ==
                                        "874ca8c11949ddaa78cfb89a86076f1a317f0567f3ca23fb43a0d228613dbc5b"
                                }
                            ) {
                                "production"
                            } else {
                                "test"
                            }
                        } catch (e: Exception) {
                            "test"
                        }
                        // Any exception during the lookup falls back to "test".
                        result.success(environment)
                    }
                    else -> result.notImplemented()
                }
            }
            3 -> {
                when (call.method) {
                    "getVolume" -> {
                        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // The result is a fraction from 0.0 to 1.0; for example, volume 7 of a
                        // maximum 15 gives about 0.467. A zero maximum returns 0.0 instead of
                        // dividing by zero.
                        val volumeLevel = if (maxVolume > 0) currentVolume.toDouble() / maxVolume else 0.0
                        result.success(volumeLevel)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "freeBytes" -> {
                        val stat = android.os.StatFs(activity.filesDir.absolutePath)
                        // availableBytes is the space usable by the app on the filesystem holding
                        // its private files directory, returned to Dart as a Long.
                        result.success(stat.availableBytes)
                    }
                    "downloadsActive" -> {
                        try {
                            // Only a boolean true argument enables downloads; null, false or any
                            // other value takes the disable path.
                            if (call.arguments == true) {
                                if (Build.VERSION.SDK_INT >= 33 &&
                                    activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                                ) {
                                    // On API 33 and later the notification permission request,
                                    // with request code 78, runs asynchronously. The code carries
                                    // on without waiting for the user's answer.
                                    activity.requestPermissions(
                                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 78
                                    )
                                }
                                val accepted = DownloadServiceControl.setDownloadsActive(activity.applicationContext, true)
                                // A refusal is raised as an exception so it lands in the catch
                                // below, like any other failure.
                                if (!accepted) throw IllegalStateException("Background transfer limit reached")
                            } else {
                                DownloadServiceControl.setDownloadsActive(activity.applicationContext, false)
                            }
                            result.success(null)
                        } catch (e: Exception) {
                            // Every failure, including the refusal above, reaches Dart with the
                            // same fixed code and message; the exception's own detail is dropped.
                            result.error(
                                "BACKGROUND_UNAVAILABLE",
                                "Keep Nordly open to resume this download.",
                                null
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

}
