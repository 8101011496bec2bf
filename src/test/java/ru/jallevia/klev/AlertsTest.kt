package ru.jallevia.klev

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @Test
    fun notifyPostsAnAlertOnTheAlertsChannel() {
        val klev = KlevHarness()
        klev.bridge.notify("Клёв", "Щука берёт")

        val nm = klev.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alert = shadowOf(nm).allNotifications.single()
        assertEquals("klev_alerts", alert.channelId)
        val channel = nm.getNotificationChannel("klev_alerts")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("Клёв", channel.name)
        assertEquals("Щука берёт", alert.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun tappedAlertOpensItsUrl() {
        val klev = KlevHarness()
        val nm = klev.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun tap(url: String): Intent {
            PushNotifier.showMessage(klev.app, "Клёв", "Новый прогноз", url)
            return shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
        }

        val cold = KlevHarness(tap("https://forecast.fishapp.example/forecast/spot/7"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://forecast.fishapp.example/forecast/spot/7", cold.web.lastLoadedUrl)

        klev.controller.newIntent(tap("https://forecast.fishapp.example/forecast/spot/8"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://forecast.fishapp.example/forecast/spot/8", klev.web.lastLoadedUrl)
    }
}
