package ru.jallevia.klev

import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.jallevia.klev.KlevHarness.Companion.url

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private val klev by lazy { KlevHarness() }

    /** The intent inside the next share sheet. */
    private fun shared(): Intent = klev.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun bytesOf(send: Intent): ByteArray {
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.jallevia.klev.fileprovider", uri.authority)
        return klev.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun textIsSharedWithItsUrlOnce() {
        klev.bridge.shareText("Прогноз", "Клёв отличный", KlevHarness.HOME)
        assertEquals("Клёв отличный\n" + KlevHarness.HOME, shared().getStringExtra(Intent.EXTRA_TEXT))

        klev.bridge.shareText("Прогноз", "Клёв отличный " + KlevHarness.HOME, KlevHarness.HOME)
        assertEquals("Клёв отличный " + KlevHarness.HOME, shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun imageIsWrittenUnderACleanNameAndShared() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        klev.bridge.shareImage("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "клёв фото.jpg", "image/jpeg", "Прогноз", "")
        val send = shared()
        assertEquals("image/jpeg", send.type)
        assertEquals("_________.jpg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        assertArrayEquals(bytes, bytesOf(send))
    }

    @Test
    fun fileFromOwnDomainIsDownloadedAndSharedOtherHostsRefusedFailuresSharedAsLink() {
        val photo = ByteArray(2048) { it.toByte() }
        val server = KlevHarness.server(mapOf("/media/catch.jpg" to photo))
        try {
            klev.bridge.shareFromUrl(server.url("/media/catch.jpg"), "catch.jpg", "image/jpeg", "Улов", "")
            assertArrayEquals(photo, bytesOf(shared()))

            klev.bridge.shareFromUrl("https://example.org/catch.jpg", "catch.jpg", "image/jpeg", "Улов", "")
            klev.until { ShadowToast.getTextOfLatestToast() == "Нельзя отправить этот файл" }

            val missing = server.url("/media/missing.jpg")
            klev.bridge.shareFromUrl(missing, "missing.jpg", "image/jpeg", "Улов", "")
            val link = shared()
            assertEquals("text/plain", link.type)
            assertTrue(link.getStringExtra(Intent.EXTRA_TEXT)!!.contains(missing))
        } finally {
            server.stop(0)
        }
    }
}
