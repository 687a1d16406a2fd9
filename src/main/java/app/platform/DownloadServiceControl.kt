/*
 * Runs a foreground service of data-sync type that shows an ongoing "Downloading" notification
 * while the app reports active downloads. setDownloadsActive starts it with an intent naming this
 * class, or stops it when given false. Each start command builds the notification and promotes the
 * service to the foreground. The service cannot be bound, and START_NOT_STICKY means the system
 * does not restart it after killing it.
 */
package app.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * A foreground data-sync service that keeps the app's transfers alive while downloads are active,
 * with an ongoing notification.
 */
class DownloadServiceControl : Service() {
    /**
     * Started only; binding is refused with null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist from API 26; below that the notification has none.
        val builder =
            if (Build.VERSION.SDK_INT >= 26) {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel that already exists does not fail, so every start command may
                // do it.
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW),
                )
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
        val notification =
            builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setOngoing(true)
                .build()
        // The form that takes a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "downloads"
        /**
         * A fixed id means each start command replaces the one notification instead of adding
         * another.
         */
        const val NOTIFICATION_ID = 7801

        /**
         * Starts the service while downloads are active and stops it otherwise. False when the
         * system refuses the start, as it does for a foreground service started from the
         * background.
         */
        @JvmStatic
        fun setDownloadsActive(context: Context, active: Boolean): Boolean {
            val intent = Intent(context, DownloadServiceControl::class.java)
            if (!active) {
                // Stopping a service that is not running does no harm, so stopping always answers
                // true.
                context.stopService(intent)
                return true
            }
            return try {
                // startForegroundService exists from API 26; below it a started service may go to
                // the foreground itself.
                (if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)) != null
            } catch (e: IllegalStateException) {
                false
            } catch (e: SecurityException) {
                false
            }
        }
    }
}
