// Stand-in for androidx.core's ContextCompat (an AAR that no registry here serves): the members
// the app calls.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = 4;

    private ContextCompat() {
    }

    /**
     * Passes the flags from API 26 on, where registerReceiver takes them; the platform honours the
     * export flags from API 33.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Unlike androidx.core, this stub never checks that exactly one export flag is given.
        if (Build.VERSION.SDK_INT >= 26) return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }
}
