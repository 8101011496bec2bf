package ru.jallevia.klev

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun KlevHarness.loaded(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return web.lastLoadedUrl
    }

    @Test
    fun loadErrorShowsPanelAndRetryOrBackReloadsHome() {
        val klev = KlevHarness()
        val panel = klev.activity.findViewById<View>(R.id.load_error)!!
        for (retry in listOf<() -> Unit>(
            { klev.activity.findViewById<Button>(R.id.btn_error_retry)!!.performClick() },
            { klev.activity.onBackPressedDispatcher.onBackPressed() },
        )) {
            klev.webView.loadUrl("https://forecast.fishapp.example/forecast/spot/1")
            klev.web.webViewClient.onReceivedError(klev.webView, KlevHarness.request("https://forecast.fishapp.example/forecast/spot/1"), null)
            assertEquals(View.VISIBLE, panel.visibility)
            retry()
            assertEquals(View.GONE, panel.visibility)
            assertEquals(KlevHarness.HOME, klev.web.lastLoadedUrl)
        }
    }

    @Test
    fun backAsksThePageFirstThenGoesBackInHistory() {
        val klev = KlevHarness()
        klev.web.setCanGoBack(true)
        klev.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(klev.web.lastEvaluatedJavascript.contains("__rmHandleBack"))
        klev.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        assertEquals(0, klev.web.goBackInvocations)

        klev.activity.onBackPressedDispatcher.onBackPressed()
        klev.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        assertEquals(1, klev.web.goBackInvocations)
    }

    @Test
    fun linksStayOrLeaveAndPhotoRoomOpens() {
        val klev = KlevHarness()
        val client = klev.web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(klev.webView, KlevHarness.request("https://forecast.fishapp.example/forecast/spot/2")))

        assertTrue(client.shouldOverrideUrlLoading(klev.webView, KlevHarness.request("https://example.org/news")))
        assertEquals(Uri.parse("https://example.org/news"), klev.started(Intent.ACTION_VIEW).data)

        assertTrue(client.shouldOverrideUrlLoading(klev.webView, KlevHarness.request("photoroom://edit")))
        assertEquals("photoroom", klev.started(Intent.ACTION_VIEW).data!!.scheme)
    }

    @Test
    fun deepLinksLoadTheMatchingSitePage() {
        val klev = KlevHarness(view("https://app.fishapp.example/@ivan?follow=1"))
        assertEquals("https://forecast.fishapp.example/forecast/?profile=ivan&follow=1", klev.loaded())

        klev.controller.newIntent(view("klev://auth?token=abc"))
        assertEquals("https://forecast.fishapp.example/forecast/?token=abc", klev.loaded())

        klev.controller.newIntent(view("https://forecast.fishapp.example/forecast/spot/3"))
        assertEquals("https://forecast.fishapp.example/forecast/spot/3", klev.loaded())
    }

    @Test
    fun otherAppsOpenChromeAndPhotoRoomOrItsStorePage() {
        val klev = KlevHarness()
        shadowOf(klev.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        klev.bridge.openChrome("https://example.org/map")
        val chrome = klev.started(Intent.ACTION_VIEW)
        assertEquals("com.android.chrome", chrome.`package`)
        assertEquals(Uri.parse("https://example.org/map"), chrome.data)

        // PhotoRoom is missing: only the store answers.
        val store = view("market://details?id=com.photoroom.app")
        shadowOf(klev.app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        shadowOf(klev.app).checkActivities(true)
        klev.bridge.openPhotoRoom()
        assertEquals(store.data, klev.started(Intent.ACTION_VIEW).data)
    }
}
