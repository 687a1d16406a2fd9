// Stand-in for androidx.core's ContextCompat (an AAR that no registry here serves): the one
// member the app calls.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ContextCompat {
    public static final int RECEIVER_EXPORTED = 2;
    public static final int RECEIVER_NOT_EXPORTED = 4;

    private ContextCompat() {
    }

    /** Registers with the export flags from API 26 on, where the platform takes them. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 26) return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }
}
