package ru.jallevia.klev

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** MainActivity started as Android starts it, and what it tells the page. */
class KlevHarness(intent: Intent? = null) {
    init {
        // FileProvider keeps the roots of an earlier test's cache dir in a static map.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.webview)!!
    val web: ShadowWebView = shadowOf(webView)
    val bridge = web.getJavascriptInterface("KlevAndroid") as MainActivity.KlevBridge
    val app = RuntimeEnvironment.getApplication()

    /** Every script evaluated in the page that the harness saw, in order. */
    val scripts = ArrayList<String>()
    private var seen: String? = null

    private fun record() {
        val js = web.lastEvaluatedJavascript
        if (js != null && js !== seen) {
            seen = js
            scripts.add(js)
        }
    }

    /** Runs the main looper, task by task, until [done], waiting for the app's background work. */
    fun until(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            record()
            if (done()) return
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        throw AssertionError("it did not happen; the page got $scripts")
    }

    /** Waits until the page is told something that [match] accepts, and gives it. */
    fun await(match: (String) -> Boolean): String {
        val from = scripts.size
        var found: String? = null
        until { scripts.drop(from).firstOrNull(match).also { found = it } != null }
        return found!!
    }

    fun await(fragment: String): String = await { it.contains(fragment) }

    /** Awaits the page's `window.[function](…)` call and gives its argument. */
    fun awaitCall(function: String): String =
        Regex("$function\\((.*)\\);?\\}catch").find(await("$function("))!!.groupValues[1]

    /** Waits for the next activity started with [action] (others before it are passed over). */
    fun started(action: String): Intent {
        var found: Intent? = null
        until {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
                .also { found = it } != null
        }
        return found!!
    }

    /** The next activity started for a result with [action]. */
    fun forResult(action: String): Intent =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }
            ?.intent ?: throw AssertionError("no $action started for a result")

    /** Answers the activity started for a result with [action], as the OS would. */
    fun answer(action: String, resultCode: Int = Activity.RESULT_OK, data: Intent? = null) {
        shadowOf(activity).receiveResult(forResult(action), resultCode, data)
    }

    /** Answers the pending permission request: the OS grants or refuses all it asks. */
    fun answerPermissions(grant: Boolean) {
        val request = forResult(REQUEST_PERMISSIONS)
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
    }

    companion object {
        const val HOME = "https://forecast.fishapp.example/forecast/"
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        /** Serves [files] by path on 127.0.0.1; the test hosts file gives the app's own domain that address. */
        fun server(files: Map<String, ByteArray>): HttpServer =
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    val body = files[exchange.requestURI.path]
                    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
                    body?.let { bytes -> exchange.responseBody.use { it.write(bytes) } }
                    exchange.close()
                }
                start()
            }

        fun HttpServer.url(path: String) = "http://forecast.fishapp.example:${address.port}$path"

        /** A main-frame GET of [url], as the WebView hands it to its client. */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
