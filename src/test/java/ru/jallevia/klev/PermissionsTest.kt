package ru.jallevia.klev

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.webkit.PermissionRequest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /** The page's getUserMedia request, as the WebView hands it over. */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(KlevHarness.HOME)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun pageCameraIsDeniedWhenTheOsRefusesAndGrantedOnceItGrants() {
        val klev = KlevHarness()
        val refused = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        klev.web.webChromeClient.onPermissionRequest(refused)
        klev.answerPermissions(grant = false)
        assertTrue(refused.denied)

        val request = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        klev.web.webChromeClient.onPermissionRequest(request)
        assertEquals(null, request.granted)
        klev.answerPermissions(grant = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
    }

    @Test
    fun geolocationPromptIsAnsweredAndThePageTold() {
        val klev = KlevHarness()
        klev.answerPermissions(grant = false)
        var allowed: Boolean? = null
        klev.web.webChromeClient.onGeolocationPermissionsShowPrompt(KlevHarness.HOME) { _, allow, _ -> allowed = allow }
        klev.answerPermissions(grant = true)
        assertEquals(true, allowed)
        klev.await("KlevGpsGranted(true)")
    }

    /** The device's contacts: number and name of each phone row. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                for ((number, name) in listOf("+7 900 111-22-33" to "Иван", "+7 900 444-55-66" to "Пётр")) {
                    addRow(projection!!.map { if (it == Phone.NUMBER) number else name })
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactsAreDeniedWhenRefusedAndReadOnceGranted() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val klev = KlevHarness()
        klev.answerPermissions(grant = false)
        klev.bridge.readContacts()
        klev.answerPermissions(grant = false)
        assertTrue(JSONObject(klev.awaitCall("KlevContacts")).getBoolean("denied"))

        klev.bridge.readContacts()
        klev.answerPermissions(grant = true)
        val answer = JSONObject(klev.awaitCall("KlevContacts"))
        assertEquals(false, answer.getBoolean("denied"))
        assertEquals("[\"+7 900 111-22-33\",\"+7 900 444-55-66\"]", answer.getJSONArray("phones").toString())
        assertArrayEquals(
            arrayOf("Иван", "Пётр"),
            Array(2) { answer.getJSONArray("contacts").getJSONObject(it).getString("name") },
        )
    }
}
