/*
 * Builds MainActivity through its whole lifecycle under Robolectric, then checks the start state
 * through the WebView's shadow: the URL loaded last, a JavaScript interface named KlevAndroid, a
 * visible progress view and the last script evaluated.
 */
package ru.jallevia.klev

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsHomeWithBridgeAndSplash() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val shadow = shadowOf(webView)
        println("Klev loaded: " + shadow.lastLoadedUrl)
        // The shadow keeps only the last URL and the last script, so these checks see the final
        // load and evaluation after setup.
        assertEquals("https://forecast.fishapp.example/forecast/", shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("KlevAndroid"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress)!!.visibility)
        // System insets reach the page as CSS variables, in a whole script.
        assertTrue(
            shadow.lastEvaluatedJavascript,
            Regex("""^\(function\(\)\{.*'--android-sat','\d+\.\dpx'\);.*'--android-sar','\d+\.\dpx'\);\}\)\(\)$""")
                .matches(shadow.lastEvaluatedJavascript),
        )
    }
}
