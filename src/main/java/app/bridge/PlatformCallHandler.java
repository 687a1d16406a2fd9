package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import app.callbacks.ReferrerCallback;
import app.functions.SecretHashSpec;
import app.listeners.ReferrerTimeoutTask;
import app.runnables.ResultCallback;
import app.runnables.ResultRunnable;

import com.zennoto.bitbinestechnology.MainActivity;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Answers Flutter method calls for one channel. The kind fixed at construction picks which method
 * names are handled: 0 recreateActivity, 1 event, 2 shareText, 3 readTicket, readInstallReferrer
 * and readDeferredPromo, 4 environment, and any other kind freeBytes. Every other name gets
 * notImplemented.
 */
public final class PlatformCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public PlatformCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                int i = MainActivity.NONE;
                if (!Intrinsics.areEqual(methodCall.method, "recreateActivity")) {
                    result.notImplemented();
                    break;
                } else {
                    // The reply is sent before the task is posted, and the task runs 150 ms later
                    // on the main looper. This way the channel call is answered before that task
                    // runs.
                    result.success(null);
                    new Handler(Looper.getMainLooper()).postDelayed(new ResultCallback(8, mainActivity), 150L);
                    break;
                }
            }
            case 1: {
                Activity eventActivity = this.activity;
                int i = MainActivity.NONE;
                if (!Intrinsics.areEqual(methodCall.method, "event")) {
                    result.notImplemented();
                    break;
                } else {
                    AppMeasurement appMeasurement = AppMeasurement.INSTANCE;
                    Application application = eventActivity.getApplication();
                    String name = (String) methodCall.argument("name");
                    String registrationMethod = (String) methodCall.argument("registrationMethod");
                    String deduplicationKey = (String) methodCall.argument("deduplicationKey");
                    boolean queued = false;
                    // Initialisation and logging share one lock on the singleton, so concurrent
                    // event calls are serialised. If sessionTracker is still null after
                    // initialize, nothing is logged and the reply is false.
                    synchronized (appMeasurement) {
                        appMeasurement.initialize(application);
                        AppEventsLogger measurementClient = AppMeasurement.sessionTracker;
                        if (measurementClient != null) {
                            Bundle bundle = new Bundle();
                            if (name != null) {
                                String eventName = null;
                                switch (name) {
                                    case "shared":
                                        eventName = "zennoto_shared";
                                        break;
                                    case "playback_started":
                                        eventName = "zennoto_playback_started";
                                        break;
                                    case "completed_registration":
                                        // A registration is logged only with one of the three
                                        // listed methods and a deduplication key of exactly 64
                                        // lowercase hex digits. Any other input falls through with
                                        // queued false.
                                        if (CollectionsKt.contains(SetsKt.setOf(new String[]{"username", "google", "apple"}), registrationMethod)
                                                && deduplicationKey != null) {
                                            Pattern keyPattern = Pattern.compile("^[0-9a-f]{64}$");
                                            if (keyPattern.matcher(deduplicationKey).matches()) {
                                                SharedPreferences sharedPreferences = application.getSharedPreferences("zennoto_meta_measurement", 0);
                                                // A registration already reported for this key counts as queued
                                                if (sharedPreferences.getBoolean("registration_".concat(deduplicationKey), false)) {
                                                    queued = true;
                                                } else {
                                                    // Only the registration event carries parameters;
                                                    // the other events below are logged with a null
                                                    // bundle.
                                                    bundle.putString("fb_registration_method", registrationMethod);
                                                    try {
                                                        measurementClient.logEvent("fb_mobile_complete_registration", bundle);
                                                        Log.i("ZennotoMeasurement", "Queued completed registration");
                                                        // The key is marked only after the logging call
                                                        // returns, so a throw leaves it unmarked and a later
                                                        // call with the same key tries again. apply() writes
                                                        // asynchronously.
                                                        sharedPreferences.edit().putBoolean("registration_".concat(deduplicationKey), true).apply();
                                                        measurementClient.flush();
                                                        queued = true;
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case "download_started":
                                        eventName = "zennoto_download_started";
                                        break;
                                    case "added_to_wishlist":
                                        eventName = "fb_mobile_add_to_wishlist";
                                        break;
                                    case "searched":
                                        eventName = "fb_mobile_search";
                                        break;
                                    case "viewed_content":
                                        eventName = "fb_mobile_content_view";
                                        break;
                                    case "download_completed":
                                        eventName = "zennoto_download_completed";
                                        break;
                                    default:
                                        break;
                                }
                                if (eventName != null) {
                                    try {
                                        measurementClient.logEvent(eventName, null);
                                        Log.i("ZennotoMeasurement", "Queued ".concat(eventName));
                                        // queued is set once the logging call returns.
                                        queued = true;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    result.success(Boolean.valueOf(queued));
                    return;
                }
            }
            case 2: {
                Context context = this.activity;
                int i = MainActivity.NONE;
                if (!Intrinsics.areEqual(methodCall.method, "shareText")) {
                    result.notImplemented();
                    break;
                } else {
                    String text = (String) methodCall.argument("text");
                    // Text must be non-null, must not be blank and must be at most 500
                    // UTF-16 units. Otherwise the reply is false without opening a chooser.
                    if (text != null && !StringsKt.isBlank(text) && text.length() <= 500) {
                        try {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                            context.startActivity(Intent.createChooser(intent, "Share Zennoto"));
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    result.success(Boolean.FALSE);
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                int i = MainActivity.NONE;
                String method = methodCall.method;
                if (Intrinsics.areEqual(method, "readTicket")) {
                    String sourceDir = mainActivity.getApplicationInfo().sourceDir;
                    String ticket = null;
                    try {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(sourceDir, "r");
                        String found = null;
                        try {
                            long length = randomAccessFile.length();
                            // Files shorter than 100 bytes are not searched and yield a null
                            // ticket.
                            if (length >= 100L) {
                                // The tail covers the 22-byte record plus the largest possible
                                // 65535-byte comment: 22 + 65535 = 65557. Smaller files are read
                                // whole.
                                int tailSize = (int) Math.min(length, 65557L);
                                byte[] tail = new byte[tailSize];
                                randomAccessFile.seek(length - tailSize);
                                randomAccessFile.readFully(tail);
                                ByteBuffer tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
                                // Locate the end of central directory record, whose comment must end the file
                                int eocdOffset = tailSize - 22;
                                // The scan runs backwards from the last possible record start. The
                                // comment length must reach exactly to the end of the tail, so
                                // signature bytes inside a comment are not taken for the record.
                                while (eocdOffset >= 0 && (tailBuffer.getInt(eocdOffset) != 101010256
                                        || eocdOffset + 22 + (tailBuffer.getShort(eocdOffset + 20) & 0xffff) != tailSize)) {
                                    eocdOffset--;
                                }
                                if (eocdOffset >= 0) {
                                    // The offset is read as unsigned, so values above 2^31 stay
                                    // positive.
                                    long centralDirectoryOffset = tailBuffer.getInt(eocdOffset + 16) & 0xffffffffL;
                                    // The offset must leave room for the 24-byte footer before it
                                    // and must lie inside the file.
                                    if (centralDirectoryOffset >= 32L && centralDirectoryOffset <= length) {
                                        byte[] footer = new byte[24];
                                        randomAccessFile.seek(centralDirectoryOffset - 24);
                                        randomAccessFile.readFully(footer);
                                        // The footer is an 8-byte block size followed by a 16-byte
                                        // magic that must match exactly.
                                        byte[] magic = Arrays.copyOfRange(footer, 8, 24);
                                        byte[] bytes = "APK Sig Block 42".getBytes(Charsets.UTF_8);
                                        if (Arrays.equals(magic, bytes)) {
                                            ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                                            long blockSize = ByteBuffer.wrap(footer).order(order).getLong();
                                            // The size excludes its own leading 8-byte field, so
                                            // the block starts at offset - size - 8. The 1 MiB cap
                                            // bounds the allocation below.
                                            if (blockSize >= 24L && blockSize <= 1048576L && blockSize + 8 <= centralDirectoryOffset) {
                                                int blockLength = (int) (blockSize + 8);
                                                byte[] block = new byte[blockLength];
                                                randomAccessFile.seek(centralDirectoryOffset - blockSize - 8);
                                                randomAccessFile.readFully(block);
                                                ByteBuffer blockBuffer = ByteBuffer.wrap(block).order(order);
                                                // The size at the start of the block must equal the
                                                // size in the footer.
                                                if (blockBuffer.getLong() == blockSize) {
                                                    // Walk the id-value pairs of the APK signing block
                                                    int pairsEnd = blockLength - 24;
                                                    int position = 8;
                                                    while (position < pairsEnd) {
                                                        int valueStart = position + 12;
                                                        if (valueStart > pairsEnd) {
                                                            break;
                                                        }
                                                        long pairLength = blockBuffer.getLong(position);
                                                        // A length under 4 cannot hold the id. A length past
                                                        // the end would overrun the block, so the walk
                                                        // stops.
                                                        if (pairLength < 4L || pairLength > pairsEnd - position - 8) {
                                                            break;
                                                        }
                                                        if (blockBuffer.getInt(position + 8) == 1447641411) {
                                                            // Only a length of 50 is accepted: 4 id bytes plus a
                                                            // 46-byte value, which is "va_" and 43 more
                                                            // characters.
                                                            if (pairLength == 50L) {
                                                                String candidate = new String(block, valueStart, 46, Charsets.UTF_8);
                                                                Pattern ticketPattern = Pattern.compile("^va_[A-Za-z0-9_-]{43}$");
                                                                found = !ticketPattern.matcher(candidate).matches() ? null : candidate;
                                                            }
                                                            // The first pair with this id ends the walk, even if
                                                            // its value is rejected.
                                                            break;
                                                        }
                                                        // The cast cannot overflow because pairLength was
                                                        // bounded by pairsEnd above.
                                                        position += (int) (8 + pairLength);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(randomAccessFile, th);
                            throw th;
                        }
                        randomAccessFile.close();
                        ticket = found;
                    } catch (Exception e) {
                    }
                    // Any I/O or parse failure replies with a null ticket.
                    result.success(ticket);
                    return;
                } else if (Intrinsics.areEqual(method, "readInstallReferrer")) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Handler handler = new Handler(Looper.getMainLooper());
                    InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
                    Ref.BooleanRef replied = new Ref.BooleanRef();
                    // The 4-second timer is posted before connecting. replied is passed to the
                    // timer, the callback and the failure path.
                    handler.postDelayed(new UnavailableReplyTask(0, replied, result, referrerClient), 4000L);
                    try {
                        referrerClient.startConnection(new ReferrerTimeoutTask(handler, replied, referrerClient, result, 14));
                        return;
                    } catch (Exception e) {
                        ReplyOnce.reply(replied, referrerClient, result, MapsKt.mapOf(new Pair("status", "unavailable")));
                        return;
                    }
                } else if (Intrinsics.areEqual(method, "readDeferredPromo")) {
                    Application application = mainActivity.getApplication();
                    Handler handler = new Handler(Looper.getMainLooper());
                    Ref.BooleanRef replied = new Ref.BooleanRef();
                    // The timer is posted before any work, so a reply can come even if the lookup
                    // never calls back.
                    handler.postDelayed(new ResultRunnable(9, replied, result), 4000L);
                    try {
                        // Initialisation sits inside the try, so its failure also leads to the
                        // unavailable reply.
                        AppMeasurement.INSTANCE.initialize(application);
                        ReferrerCallback referrerCallback = new ReferrerCallback(handler, replied, result, 6);
                        String applicationId = FacebookSdk.getApplicationId();
                        Context applicationContext = application.getApplicationContext();
                        AppLinkData.fetchDeferredAppLinkData(applicationContext, applicationId, referrerCallback);
                        return;
                    } catch (Exception e) {
                        Map unavailable = MapsKt.mapOf(new Pair("status", "unavailable"));
                        // A reply already sent by another path is not sent again.
                        if (!replied.element) {
                            replied.element = true;
                            result.success(unavailable);
                            return;
                        }
                        return;
                    }
                } else {
                    result.notImplemented();
                    break;
                }
            }
            case 4: {
                Context context = this.activity;
                int i = MainActivity.NONE;
                if (!Intrinsics.areEqual(methodCall.method, "environment")) {
                    result.notImplemented();
                    break;
                } else {
                    // Any exception leaves the environment as test.
                    String environment = "test";
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // On API 28 and later, GET_SIGNING_CERTIFICATES (134217728) fills
                        // signingInfo. Before that, GET_SIGNATURES (64) fills signatures.
                        PackageInfo packageInfo = sdkInt >= 28 ? context.getPackageManager().getPackageInfo(context.getPackageName(), 134217728) : context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
                        Signature[] signatures = null;
                        if (sdkInt >= 28) {
                            SigningInfo signingInfo = packageInfo.signingInfo;
                            if (signingInfo != null) {
                                signatures = signingInfo.getApkContentsSigners();
                            }
                        } else {
                            signatures = packageInfo.signatures;
                        }
                        // Production only for a non-debuggable build signed by the single expected certificate
                        if ((context.getApplicationInfo().flags & 2) == 0 && signatures != null && signatures.length == 1) {
                            boolean allMatch = true;
                            // The length check above means exactly one certificate is hashed and
                            // compared.
                            for (Signature signature : signatures) {
                                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                                if (!Intrinsics.areEqual(ArraysKt.joinToString(digest, "", "", "", -1, "...", new SecretHashSpec(5)), "8746ef8227b6cc19241a3f5625eab122ff8965f0e96fa61042382eb70a34998b")) {
                                    allMatch = false;
                                    break;
                                }
                            }
                            if (allMatch) {
                                environment = "production";
                            }
                        }
                    } catch (Exception e) {
                    }
                    result.success(environment);
                    return;
                }
            }
            default: {
                Context context = this.activity;
                int i = MainActivity.NONE;
                if (Intrinsics.areEqual(methodCall.method, "freeBytes")) {
                    // Any kind other than 0 to 4 answers freeBytes. The value is the space
                    // available on the volume holding the files directory.
                    Long freeBytes = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
                    result.success(freeBytes);
                    return;
                }
                result.notImplemented();
                break;
            }
        }
    }
}
