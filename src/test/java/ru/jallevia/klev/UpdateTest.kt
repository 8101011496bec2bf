/*
 * Drives the update bridge under Robolectric through each path: a store link, a download that
 * waits for install permission and then commits an install session, settings left without
 * permission, a failed download, and the install source. Each test builds its own KlevHarness
 * lazily. Tests that download start a local server and stop it in finally.
 */
package ru.jallevia.klev

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jallevia.klev.KlevHarness.Companion.url

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val klev by lazy { KlevHarness() }
    /**
     * A getter, so each use takes the shadow of the harness app's package manager again.
     */
    private val packages get() = shadowOf(klev.app.packageManager)

    /**
     * Awaits text holding a KlevAppUpdate.dispatch call for the given phase; the failed-download
     * test searches the result.
     */
    private fun dispatched(phase: String) = klev.await("KlevAppUpdate.dispatch(\"$phase\"")

    @Test
    fun storeLinkOpensTheMarket() {
        klev.bridge.startAppUpdate("https://play.google.com/store/apps/details?id=ru.jallevia.klev")
        assertEquals(Uri.parse("market://details?id=ru.jallevia.klev"), klev.started(Intent.ACTION_VIEW).data)
    }

    @Test
    fun apkIsDownloadedOnceInstallsAreAllowedCheckedAndInstalled() {
        // 120 000 bytes, each its index cut to a byte.
        val server = KlevHarness.server(mapOf("/klev.apk" to ByteArray(120_000) { it.toByte() }))
        try {
            // With installs denied, the flow should stop at the perm phase.
            packages.setCanRequestPackageInstalls(false)
            klev.bridge.startAppUpdate(server.url("/klev.apk"))
            dispatched("perm")

            // The user allows installs in the settings screen and comes back.
            packages.setCanRequestPackageInstalls(true)
            // Pausing before the answer and resuming after it models leaving for settings and
            // coming back; the archive info set in between makes the cached APK read as this
            // package.
            klev.controller.pause()
            klev.answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Activity.RESULT_CANCELED)
            val apk = File(klev.app.cacheDir, "updates/klev-update.apk")
            packages.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = "ru.jallevia.klev" })
            klev.controller.resume()

            // Expected as percent|received|total, so 100|120000|120000 means the whole body
            // arrived.
            klev.await("\"100|120000|120000\"")
            val action = "ru.jallevia.klev.UPDATE_INSTALL_RESULT"
            var receiver: BroadcastReceiver? = null
            // Polls until a receiver whose filter has the install-result action is registered.
            klev.until {
                receiver = shadowOf(klev.app).registeredReceivers.firstOrNull { it.intentFilter.hasAction(action) }?.broadcastReceiver
                receiver != null
            }
            // The OS's answer to the committed session.
            receiver!!.onReceive(klev.app, Intent(action).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            dispatched("done")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun settingsLeftWithoutAllowingInstallsAreNotReopened() {
        val server = KlevHarness.server(mapOf("/klev.apk" to ByteArray(120_000) { it.toByte() }))
        try {
            packages.setCanRequestPackageInstalls(true)
            klev.bridge.startAppUpdate(server.url("/klev.apk"))
            // Installs are no longer allowed once the download is done.
            packages.setCanRequestPackageInstalls(false)
            dispatched("perm")
            klev.answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Activity.RESULT_CANCELED)
            // Runs pending main-looper work first, so any reopened settings intent is already
            // recorded.
            shadowOf(Looper.getMainLooper()).idle()
            // Drains every started-for-result intent and counts only the settings ones.
            val reopened = generateSequence { shadowOf(klev.activity).nextStartedActivityForResult }
                .count { it.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            assertEquals(0, reopened)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedDownloadTellsThePage() {
        // An empty map leaves the path unknown, so the download should get HTTP 404.
        val server = KlevHarness.server(emptyMap())
        try {
            packages.setCanRequestPackageInstalls(true)
            klev.bridge.startAppUpdate(server.url("/klev.apk"))
            assertEquals(true, dispatched("fail").contains("HTTP 404"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun installSourceTellsRuStoreFromSideload() {
        // The installer and the initiating package are set the same in both cases.
        packages.setInstallSourceInfo("ru.jallevia.klev", "ru.vk.store", "ru.vk.store")
        assertEquals("rustore", klev.bridge.getInstallSource())
        packages.setInstallSourceInfo("ru.jallevia.klev", "com.google.android.packageinstaller", "com.google.android.packageinstaller")
        assertEquals("sideload", klev.bridge.getInstallSource())
    }
}
