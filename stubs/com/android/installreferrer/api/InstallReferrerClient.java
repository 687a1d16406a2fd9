// Stand-in for Play Install Referrer's client (a store service that no registry serves). It
// answers as a device without the store does: the service is unavailable. Only a test's own call
// to answerForTests changes that.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public final class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private static boolean answers = true;
    private static int responseCode = InstallReferrerResponse.SERVICE_UNAVAILABLE;
    private static ReferrerDetails details;
    private boolean connected;
    /** How many connections the clients ended; tests read it. */
    public static int endedConnections;

    private InstallReferrerClient() {
    }

    /** For tests: whether the store answers at all, its response code and the details it holds. */
    public static void answerForTests(boolean storeAnswers, int code, ReferrerDetails referrerDetails) {
        answers = storeAnswers;
        responseCode = code;
        details = referrerDetails;
    }

    /**
     * The context is ignored, so null is accepted; the library's builder keeps it and refuses to
     * build without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        if (!answers) return;
        int code = responseCode;
        connected = code == InstallReferrerResponse.OK;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(code));
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) throw new IllegalStateException("Service not connected");
        return details;
    }

    public void endConnection() {
        connected = false;
        endedConnections++;
    }
}
