package app.bridge;

import android.app.ActivityManager;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;

import app.runnables.ResultCallback;
import app.runnables.ResultRunnable;

import com.zennoto.bitbinestechnology.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runnable whose untyped fields mean different things per kind. Kind 0 gathers device and display
 * capabilities for a channel reply; any other kind applies a token refresh result.
 */
public final class DeviceInfoTask implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object quaternary;
    public final Object quinary;
    public final Set set;
    public final Object result;

    public DeviceInfoTask(Object primary, Object secondary, Object tertiary, Object quaternary, Object quinary, Set set, Object result, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.quinary = quinary;
        this.set = set;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.primary;
                Display display = (Display) this.secondary;
                Point point = (Point) this.tertiary;
                ActivityManager.MemoryInfo memoryInfo = (ActivityManager.MemoryInfo) this.quaternary;
                ActivityManager activityManager = (ActivityManager) this.quinary;
                Set hdrTypes = this.set;
                MethodChannel.Result methodResult = (MethodChannel.Result) this.result;
                int i = MainActivity.NONE;
                try {
                    r5.e_2 codecSupport = mainActivity.engine;
                    // Double-checked caching on mainActivity.engine under the activity's lock. The
                    // codec scan runs at most once per activity.
                    if (codecSupport == null) {
                        synchronized (mainActivity) {
                            codecSupport = mainActivity.engine;
                            if (codecSupport == null) {
                                // ALL_CODECS (1) includes codecs that REGULAR_CODECS would leave
                                // out. Encoders are dropped next.
                                MediaCodecInfo[] codecInfos = new MediaCodecList(1).getCodecInfos();
                                ArrayList<MediaCodecInfo> decoders = new ArrayList<>();
                                for (MediaCodecInfo codecInfo : codecInfos) {
                                    if (!codecInfo.isEncoder()) {
                                        decoders.add(codecInfo);
                                    }
                                }
                                // 10-bit: some HEVC decoder offers a Main10 or Main10 HDR10 profile
                                boolean tenBit = false;
                                hevcSearch:
                                for (MediaCodecInfo codecInfo : decoders) {
                                    for (String type : codecInfo.getSupportedTypes()) {
                                        if (M5.m_2.Z(type, "video/hevc")) {
                                            Object supported;
                                            try {
                                                MediaCodecInfo.CodecProfileLevel[] profileLevels = codecInfo.getCapabilitiesForType(type).profileLevels;
                                                boolean hasProfile = false;
                                                for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : profileLevels) {
                                                    int profile = codecProfileLevel.profile;
                                                    if (profile == 2 || profile == 4096) {
                                                        hasProfile = true;
                                                        break;
                                                    }
                                                }
                                                supported = hasProfile;
                                            } catch (Throwable th) {
                                                supported = Z1.l_2.f(th);
                                            }
                                            if (supported instanceof r5.f_2) {
                                                supported = Boolean.FALSE;
                                            }
                                            if ((Boolean) supported) {
                                                tenBit = true;
                                                break hevcSearch;
                                            }
                                        }
                                    }
                                }
                                boolean dolbyVision = false;
                                dolbySearch:
                                for (MediaCodecInfo codecInfo : decoders) {
                                    for (String type : codecInfo.getSupportedTypes()) {
                                        if (M5.m_2.Z(type, "video/dolby-vision")) {
                                            dolbyVision = true;
                                            break dolbySearch;
                                        }
                                    }
                                }
                                codecSupport = new r5.e_2(tenBit, dolbyVision);
                                mainActivity.engine = codecSupport;
                            }
                        }
                    }
                    r5.e_2[] entries = new r5.e_2[8];
                    StringBuilder sb = new StringBuilder();
                    sb.append(Build.MANUFACTURER);
                    sb.append(' ');
                    sb.append(Build.MODEL);
                    sb.append(' ');
                    sb.append(display.getName());
                    entries[0] = new r5.e_2("name", sb.toString());
                    // The larger of the two sizes is reported, per axis. For example, a point of
                    // 1080x2340 and a mode of 1440x3120 give 1440x3120.
                    entries[1] = new r5.e_2("width", Integer.valueOf(Math.max(point.x, display.getMode().getPhysicalWidth())));
                    entries[2] = new r5.e_2("height", Integer.valueOf(Math.max(point.y, display.getMode().getPhysicalHeight())));
                    // totalMem is divided by 2^30; for example, 8589934592 bytes gives 8.0.
                    entries[3] = new r5.e_2("memoryGiB", Double.valueOf(memoryInfo.totalMem / 1073741824.0d));
                    entries[4] = new r5.e_2("lowRam", Boolean.valueOf(activityManager.isLowRamDevice()));
                    // hdr needs both at least one display HDR type and a 10-bit HEVC decoder.
                    entries[5] = new r5.e_2("hdr", Boolean.valueOf(!hdrTypes.isEmpty() && ((Boolean) codecSupport.k).booleanValue()));
                    // dolbyVision needs both a Dolby Vision decoder and HDR type 1 in the
                    // display's set.
                    entries[6] = new r5.e_2("dolbyVision", Boolean.valueOf(((Boolean) codecSupport.l).booleanValue() && hdrTypes.contains(1)));
                    entries[7] = new r5.e_2("tenBit", codecSupport.k);
                    Map deviceInfo = s5.t_2.J(entries);
                    // The reply goes through runOnUiThread because Flutter channel results are
                    // answered on the platform thread. The failure path does the same.
                    mainActivity.runOnUiThread(new ResultRunnable(8, methodResult, deviceInfo));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new ResultCallback(7, methodResult));
                    return;
                }
            }
            default: {
                Y1.g_2 refreshResult = (Y1.g_2) this.primary;
                Y1.a_2 accessToken = (Y1.a_2) this.secondary;
                AtomicBoolean permissionsFetched = (AtomicBoolean) this.tertiary;
                Set permissions = (HashSet) this.quaternary;
                Set declinedPermissions = (HashSet) this.quinary;
                Set expiredPermissions = (HashSet) this.set;
                AtomicBoolean refreshInProgress = ((Y1.i_2) this.result).d;
                String token = refreshResult.a;
                int expiresAt = refreshResult.c;
                Long dataAccessExpiration = (Long) refreshResult.e;
                String graphDomain = refreshResult.b;
                try {
                    l4.e_2 tokenManager = Y1.i_2.f;
                    if (tokenManager.y().c != null) {
                        Y1.a_2 currentToken = tokenManager.y().c;
                        String currentUserId = currentToken == null ? null : currentToken.s;
                        if (currentUserId == accessToken.s) {
                            // The token is rebuilt only if permissions were fetched, a new token
                            // arrived, or an absolute expiry was given.
                            if (permissionsFetched.get() || token != null || expiresAt != 0) {
                                Date expires = accessToken.k_2;
                                // An absolute expiry in seconds wins. Otherwise a relative expiry
                                // in seconds is added to now; for example, d = 3600 gives one hour
                                // from now. With neither, the old expiry is kept.
                                if (refreshResult.c != 0) {
                                    // 1000L promotes the int to long before multiplying, so second
                                    // values near 2^31 do not overflow.
                                    expires = new Date(refreshResult.c * 1000L);
                                } else if (refreshResult.d != 0) {
                                    expires = new Date(refreshResult.d * 1000L + new Date().getTime());
                                }
                                // Fields the refresh did not supply fall back to the current
                                // token. The permission sets are replaced only when
                                // permissionsFetched is set.
                                tokenManager.y().c(new Y1.a_2(token == null ? accessToken.o : token, accessToken.r, accessToken.s, !permissionsFetched.get() ? accessToken.l : permissions, !permissionsFetched.get() ? accessToken.m : declinedPermissions, !permissionsFetched.get() ? accessToken.n : expiredPermissions, accessToken.p, expires, new Date(), dataAccessExpiration != null ? new Date(dataAccessExpiration.longValue() * 1000L) : accessToken.t, graphDomain == null ? accessToken.u : graphDomain), true);
                            }
                        }
                    }
                    // The in-progress flag is cleared on both normal and throwing exit, so a later
                    // refresh can start.
                    refreshInProgress.set(false);
                    return;
                } catch (Throwable th) {
                    refreshInProgress.set(false);
                    throw th;
                }
            }
        }
    }
}
