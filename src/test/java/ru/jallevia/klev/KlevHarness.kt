package ru.jallevia.klev

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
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

    /** Every script evaluated in the page since the last look, in order. */
    val scripts = ArrayList<String>()
    private var seen: String? = null

    private fun record() {
        val js = web.lastEvaluatedJavascript
        if (js != null && js !== seen) {
            seen = js
            scripts.add(js)
        }
    }

    /** Runs the main looper, task by task, until the page is told something that [match] accepts. */
    fun await(match: (String) -> Boolean): String {
        val looper = shadowOf(Looper.getMainLooper())
        val from = scripts.size
        record()
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            scripts.drop(from).firstOrNull(match)?.let { return it }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            record()
        }
        throw AssertionError("the page was not told it; it got $scripts")
    }

    fun await(fragment: String): String = await { it.contains(fragment) }

    /** Awaits the page's `window.[function](…)` call and gives its argument. */
    fun awaitCall(function: String): String =
        Regex("$function\\((.*)\\);?\\}catch").find(await("$function("))!!.groupValues[1]

    private fun <T> next(what: String, poll: () -> T?, match: (T) -> Boolean): T {
        while (true) {
            val item = poll() ?: throw AssertionError("no $what started")
            if (match(item)) return item
        }
    }

    /** The next activity started with [action] (others before it are passed over). */
    fun started(action: String): Intent =
        next(action, { shadowOf(app).nextStartedActivity }) { it.action == action }

    /** Answers the activity started for a result with [action], as the OS would. */
    fun answer(action: String, resultCode: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        val started = next(action, { shadowOf(activity).nextStartedActivityForResult }) { it.intent.action == action }
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /** Answers the pending permission request: the OS grants or refuses all it asks. */
    fun answerPermissions(grant: Boolean) {
        val started = next("permission request", { shadowOf(activity).nextStartedActivityForResult }) {
            it.intent.action == REQUEST_PERMISSIONS
        }
        val names = started.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    companion object {
        const val HOME = "https://forecast.fishapp.example/forecast/"
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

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
