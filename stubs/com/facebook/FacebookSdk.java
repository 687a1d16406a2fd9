// Stand-in for the Facebook SDK's FacebookSdk (an ad and measurement service, not rebuilt): it
// keeps the settings the app makes and reads the app id from the manifest, as the SDK does.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FacebookSdk {
    /**
     * One thread, so tasks run one at a time in order; the SDK's executor is a pool.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static volatile String applicationId;
    private static volatile Context applicationContext;
    public static volatile boolean autoInitEnabled = true;
    public static volatile boolean autoLogAppEventsEnabled = true;
    public static volatile boolean advertiserIdCollectionEnabled = true;
    public static volatile boolean codelessDebugLogEnabled = true;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) applicationId = info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (applicationId == null || applicationId.isBlank()) {
            throw new FacebookException("A valid application id must be set in the manifest");
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Returns null before sdkInitialize, whereas the SDK's getter checks initialization first and
     * throws.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIdCollectionEnabled = flag;
    }

    public static void setCodelessDebugLogEnabled(boolean flag) {
        codelessDebugLogEnabled = flag;
    }
}
