package ru.jallevia.klev

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channels and builders for push alerts.
 *
 * An ongoing foreground-service notification uses the silent [CHANNEL_FG]; the actual alerts
 * go to the high-importance [CHANNEL_MSG].
 */
object PushNotifier {
    /** Low-importance, silent — for the foreground-service keep-alive notification. */
    const val CHANNEL_FG = "klev_push_fg"
    /** High-importance — for actual chat messages and site alerts. */
    const val CHANNEL_MSG = "klev_alerts"
    /**
     * Kept outside 8300..8379, the range used for message ids, so an alert never replaces the
     * keep-alive notification.
     */
    const val FG_NOTIFICATION_ID = 8101

    /** Creates both channels; safe to call repeatedly. */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel id keeps its current importance, so changing importance
        // here doesn't affect installed channels.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_FG,
                "Служба уведомлений",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Держит приложение на связи, чтобы пуши приходили в фоне"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MSG,
                "Клёв",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Сообщения, рассылки и клёв"
                enableVibration(true)
            },
        )
    }

    /** The ongoing notification shown while the foreground service runs. */
    fun foregroundNotification(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_FG)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Календарь рыболова")
            .setContentText("Уведомления включены")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openAppIntent(ctx, ""))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    /**
     * Show one alert. The notification tag is derived from [url] (or [body], or [title] when those
     * are blank), so a re-delivery of the same alert updates the existing notification instead of
     * stacking a duplicate. [url] is opened on tap.
     */
    fun showMessage(ctx: Context, title: String, body: String, url: String, imageUrl: String = "") {
        // Ensures the channel exists before notify, even if nothing created it earlier.
        ensureChannels(ctx)
        // Fallback order is url, then body, then title. The same alert text maps to the same tag
        // and id, so it replaces the earlier notification.
        val dedup = url.ifBlank { body }.ifBlank { title }
        val tag = dedup.hashCode().toString()
        // Range is 8300..8379. For tag "12", "12".hashCode() is 1569, and 1569 % 80 + 8300 = 8349.
        val notifId = kotlin.math.abs(tag.hashCode()) % 80 + 8300

        val builder = NotificationCompat.Builder(ctx, CHANNEL_MSG)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title.ifBlank { "Клёв" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, url))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
        // imageUrl is not shown; the big-text body carries the content.
        val notification = builder.build()
        // A missing notification permission drops the alert instead of crashing the caller.
        try {
            NotificationManagerCompat.from(ctx).notify(tag, notifId, notification)
        } catch (e: SecurityException) {
            // Notification permission missing.
        }
    }

    /** An activity PendingIntent that opens the app and passes [url] as an extra. */
    private fun openAppIntent(ctx: Context, url: String): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(PushPrefs.EXTRA_URL, url)
        // API 31+ requires an explicit mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Extras don't count when matching PendingIntents. With FLAG_UPDATE_CURRENT, a shared
        // request code would overwrite the url of every pending notification, so the url hash
        // keeps them apart.
        return PendingIntent.getActivity(ctx, url.hashCode(), intent, flags)
    }
}
