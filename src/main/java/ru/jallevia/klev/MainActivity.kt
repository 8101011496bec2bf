/*
 * Hosts the site's pages in a WebView and connects them to native phone features: picking and
 * capturing media, runtime permissions, contacts, sharing, deep links and self-update from a
 * downloaded APK. Page scripts call the KlevBridge object, exposed as window.KlevAndroid. The
 * activity answers by running scripts that call window.Klev* functions, so results go back to the
 * page as script calls rather than return values. Slow work (media ingest, contact reads,
 * downloads) runs on the single pickExecutor thread, and each result hops back to the UI thread.
 * Requests waiting on a system dialog are kept in pending fields and finished in the launcher
 * callbacks or onResume. permissionLaunchInFlight makes sure only one permission dialog is open at
 * a time.
 */
package ru.jallevia.klev

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Many helpers check isInitialized before using this, so calls made before onCreate finishes
     * setting up the view are dropped.
     */
    private lateinit var webView: WebView
    private lateinit var progress: View
    private lateinit var loadError: LinearLayout
    /**
     * Set by onShowFileChooser. onNativePicked always answers it with null and sends the chosen
     * files to the page through KlevMediaReady instead. While it is non-null, the Back handler
     * does nothing.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * True while a geolocation round is open, from requestLocationPermission until
     * finishPendingGeo. The shared permission callback reads it to know it must settle the
     * location request.
     */
    private var waitingGps = false
    /**
     * Marks that the location dialog was already launched in the current round. A callback from
     * some other permission batch then asks for location once instead of finishing the round
     * early.
     */
    private var gpsAskedOs = false
    /**
     * Origin and callback of a WebView geolocation prompt held while the system dialog is open.
     * finishPendingGeo answers and clears both.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * A page camera or microphone request held until the system permission dialog returns. The
     * permission callback then grants only what the OS allowed.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /** Запрос разрешений уже запущен — не дублировать. */
    private var permissionLaunchInFlight = false
    /**
     * Set when contacts were asked for while READ_CONTACTS was missing. The permission callback
     * clears it and either reads contacts or reports a denial.
     */
    private var pendingContacts = false
    /** Процент загрузки APK (-1 — ещё не было); безопасно для вызовов из фонового потока. */
    private val updateProgressPct = AtomicInteger(-1)
    /**
     * Wall-clock time in milliseconds of the last progress message sent. It is paired with
     * updateProgressPct to throttle updates coming from the download thread.
     */
    private val updateProgressAt = AtomicLong(0L)
    /**
     * Most recent update URL from the page. requestInstallPermission uses it when no download is
     * pending.
     */
    private var lastUpdateUrl: String? = null
    /**
     * The live install-status receiver, if any. It is dropped before a new session starts and in
     * onDestroy, so at most one is registered.
     */
    private var updateInstallReceiver: BroadcastReceiver? = null

    /**
     * Can be called from any thread. Both strings go through JSONObject.quote, which makes them
     * quoted JS string literals, and the call is posted to the view's thread. For example, phase
     * "fail" and detail "HTTP 404" become dispatch("fail","HTTP 404").
     */
    private fun jsAppUpdate(phase: String, detail: String = "") {
        if (!::webView.isInitialized) return
        val ph = JSONObject.quote(phase)
        val det = JSONObject.quote(detail)
        webView.post {
            webView.evaluateJavascript(
                "try{window.KlevAppUpdate&&window.KlevAppUpdate.dispatch(" + ph + "," + det + ")}catch(e){}",
                null,
            )
        }
    }

    private fun jsAppUpdateProgress(pct: Int, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = updateProgressPct.get()
        if (!force && pct < 100 && pct == last) return
        if (!force && pct < 100 && now - updateProgressAt.get() < 180L && pct < last + 1) return
        updateProgressPct.set(pct)
        updateProgressAt.set(now)
        jsAppUpdate("progress", "$pct")
    }

    /**
     * Turns byte counts into a percentage for the page. With an unknown total it assumes
     * 11,000,000 bytes and caps at 95. With a known total it caps at 99, so 100 comes only from
     * the final message after the download. For example, 5,500,000 bytes with total 0 gives 50,
     * and 20,000,000 bytes gives 181, which is clamped to 95.
     */
    private fun jsAppUpdateBytes(done: Long, total: Long) {
        val now = System.currentTimeMillis()
        val tot = if (total > 0) total else 11_000_000L
        val pct = ((100L * done) / tot).toInt().coerceIn(0, if (total > 0L) 99 else 95)
        val last = updateProgressPct.get()
        // Throttle. Within 160 ms of the last message, a repeat of the same percent is dropped. A
        // lower percent is also dropped unless the byte count sits exactly on a 512 KiB boundary.
        // A higher percent always goes through, and after 160 ms even an unchanged percent is sent
        // again.
        if (pct < 100 && pct == last && now - updateProgressAt.get() < 160L) return
        if (pct < 100 && now - updateProgressAt.get() < 160L && pct < last + 1 && done % (512 * 1024) != 0L) return
        updateProgressPct.set(pct)
        updateProgressAt.set(now)
        jsAppUpdate("progress", "$pct|$done|$total")
    }

    /**
     * Photo picker limited to 8 items at registration. launchNativePicker uses it whenever more
     * than one item is allowed.
     */
    private val photoMultiPicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8),
    ) { uris -> onNativePicked(uris) }

    /**
     * Single-item picker. A cancelled pick gives a null URI, which becomes an empty list, so the
     * page still gets an empty KlevMediaReady.
     */
    private val photoSinglePicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onNativePicked(listOfNotNull(uri)) }

    /**
     * Result of the fallback GET_CONTENT chooser. The close time is recorded first so a Back press
     * that arrives right after is ignored. Any non-OK result is passed on as an empty selection.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        fileChooserDoneAt = System.currentTimeMillis()
        val uris = if (result.resultCode == RESULT_OK) {
            urisFromChooserResult(result.resultCode, result.data)?.toList() ?: emptyList()
        } else {
            emptyList()
        }
        onNativePicked(uris)
    }

    /**
     * Camera result. captureOutput is read and cleared before anything else so a later capture
     * cannot reuse it. A failed or cancelled capture still answers the page with an empty list.
     */
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        fileChooserDoneAt = System.currentTimeMillis()
        val dest = captureOutput
        captureOutput = null
        if (result.resultCode != RESULT_OK) {
            onNativePicked(emptyList())
            return@registerForActivityResult
        }
        // launchNativeCapture creates this file empty before the camera starts, so the file
        // existing proves nothing. Only a file larger than 32 bytes counts as written. Otherwise
        // the URI the camera returned in the result intent is used, if there is one.
        val fromFile = dest?.takeIf { it.isFile && it.length() > 32L }
            ?.let { FileProvider.getUriForFile(this, "$packageName.fileprovider", it) }
        val uri = fromFile ?: result.data?.data
        if (uri != null) onNativePicked(listOf(uri)) else onNativePicked(emptyList())
    }

    /** Защита от двойного запуска выбора медиа. */
    private var nativePickAt = 0L
    /** Куда камера пишет кадр или видео. */
    private var captureOutput: File? = null
    /**
     * Holds "image", "video" or "all" from the last picker or camera launch. onNativePicked reads
     * it to label the pending items and to hint video handling.
     */
    private var pendingPickKind: String = "image"
    /**
     * One worker thread, so media ingest, contact reads, the APK download and share downloads run
     * one at a time in submit order. It is shut down in onDestroy.
     */
    private val pickExecutor = Executors.newSingleThreadExecutor()
    /** "shop" — сообщить странице цель выбора при открытии файлового диалога. */
    private var pendingJsPickTarget: String = ""
    private var notifySeq = 0
    /** Время закрытия файлового диалога — сразу после него «Назад» не обрабатывается. */
    private var fileChooserDoneAt = 0L
    /** После «Разрешить установку» — повторить установку APK этого файла. */
    private var pendingApkInstall: File? = null

    /**
     * Update URL to download once the unknown-sources permission is granted. onResume consumes it,
     * and it takes priority over pendingApkInstall.
     */
    private var pendingUpdateUrl: String? = null
    /**
     * Back from the unknown-sources settings screen. The result code is ignored and the permission
     * is checked again directly. This callback and onResume both clear pendingApkInstall before
     * installing, so whichever runs first does the install.
     */
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val f = pendingApkInstall
        pendingApkInstall = null
        if (f != null && f.isFile && !needsInstallPermission()) installApkFile(f)
    }

    /**
     * One callback for every permission dialog: general, location and contacts. It ignores the
     * result map and re-checks each waiting request against current grants. The in-flight flag is
     * cleared first so a follow-up dialog started from here can launch.
     */
    private val appPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        permissionLaunchInFlight = false
        pendingWebPermission?.let { req ->
            pendingWebPermission = null
            grantWebPermission(req)
        }
        // For example, if requestLocationPermission was skipped because another dialog was open,
        // gpsAskedOs is still false. Location is then asked for now. Otherwise the round ends with
        // whatever was granted.
        if (waitingGps) {
            if (!hasFine() && !hasCoarse() && !gpsAskedOs) {
                requestLocationPermission()
            } else {
                finishPendingGeo()
            }
        }
        // A denial reaches the page as denied=true with empty lists. With the grant in place, the
        // read runs on the worker thread.
        if (pendingContacts) {
            pendingContacts = false
            if (hasContacts()) {
                pickExecutor.execute { readContactsNow() }
            } else {
                deliverContacts(emptyList(), emptyList(), true)
            }
        }
    }

    /**
     * Setup order matters. Edge-to-edge drawing and the insets listener come before any page
     * loads. The bridge and both clients are attached before the first loadUrl. Startup
     * permissions are requested before the launch link is handled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is drawn behind the system bars. pushSystemInsets then tells the page the bar
        // sizes through CSS variables so it can pad itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        PushNotifier.ensureChannels(this)

        webView = findViewById(R.id.webview)
        // The insets are returned unconsumed, so the view's default handling still sees them.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            pushSystemInsets(insets)
            insets
        }
        progress = findViewById(R.id.progress)
        loadError = findViewById(R.id.load_error)
        findViewById<Button>(R.id.btn_error_retry).setOnClickListener { loadHome() }

        // JavaScript, DOM storage, file/content access and geolocation are switched on. Media may
        // autoplay without a user tap.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends an app marker to the default user agent so the server and page scripts can
            // tell they are inside this app.
            userAgentString = "$userAgentString KalendarRybakova/1.0.19"
        }
        // Page scripts reach the KlevBridge methods as window.KlevAndroid.
        webView.addJavascriptInterface(KlevBridge(), "KlevAndroid")

        webView.webViewClient = object : WebViewClient() {
            // A new document has lost the CSS inset variables, so they are pushed again after
            // every load.
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                pushSystemInsets()
            }

            // Only top-level navigations are routed. Subframe loads stay in the WebView. Checks
            // run in order: the auth deep link, the photo-editor scheme, then the external-browser
            // rule. Returning false lets the WebView load the URL itself.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                if (request?.isForMainFrame == false) return false
                val uri = request?.url ?: return false
                if (handleAuthDeepLink(uri)) return true
                if (uri.scheme.equals("photoroom", ignoreCase = true)) {
                    launchPhotoRoom()
                    return true
                }
                if (shouldOpenInExternalBrowser(uri)) {
                    openExternalBrowser(uri.toString(), preferChrome = isOauthHost(uri))
                    return true
                }
                return false
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val uri = Uri.parse(url)
                if (handleAuthDeepLink(uri)) return true
                if (uri.scheme.equals("photoroom", ignoreCase = true)) {
                    launchPhotoRoom()
                    return true
                }
                if (shouldOpenInExternalBrowser(uri)) {
                    openExternalBrowser(uri.toString(), preferChrome = isOauthHost(uri))
                    return true
                }
                return false
            }

            // Runs on a WebView background thread for every request. Picked-media paths are
            // answered from local files and everything else goes to the network as usual.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                val uri = request?.url
                if (uri != null) {
                    pickedFileResponse(uri)?.let { return it }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Only a failed top-level load shows the error panel. Failed images, scripts and other
            // subresources are ignored.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                if (request?.isForMainFrame == true) {
                    progress.visibility = View.GONE
                    loadError.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // If location is already granted, the origin is allowed at once with retain=false, so
            // the choice is not remembered. Otherwise the callback is stored until the system
            // dialog has been answered.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                if (hasFine() || hasCoarse()) {
                    callback?.invoke(origin, true, false)
                    return
                }
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                requestLocationPermission()
            }

            // Resources other than camera and microphone are granted outright. If the OS
            // permission for a requested camera or microphone is missing, the request waits for
            // the shared dialog. If another dialog is open, it is picked up when that one returns.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                val wantCam = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val wantMic = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (!wantCam && !wantMic) {
                    request.grant(request.resources)
                    return
                }
                val needCam = wantCam && !hasCam()
                val needMic = wantMic && !hasMic()
                if (needCam || needMic) {
                    pendingWebPermission = request
                    requestMissingPermissions()
                    return
                }
                grantWebPermission(request)
            }

            // The spinner shows only between 1 and 99. Both 0 and 100 hide it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            // Replaces the WebView file input with native pickers. It returns true to claim the
            // chooser, even though results reach the page by script and not through the callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // An earlier chooser callback that was never answered gets null first, because the
                // WebView expects each callback to get one value.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                val accept = fileChooserParams?.acceptTypes?.filter { !it.isNullOrBlank() }
                val tokens = accept.orEmpty()
                    .flatMap { it.split(',', ';') }
                    .map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }
                val wantVideo = tokens.any { it.startsWith("video/") || it.contains("video") }
                val wantImage = tokens.isEmpty() ||
                    tokens.any { it.startsWith("image/") || it.contains("image") }
                val kind = when {
                    wantVideo && !wantImage -> "video"
                    wantImage && !wantVideo -> "image"
                    else -> "all"
                }
                val capture = fileChooserParams?.isCaptureEnabled == true
                val multiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                // The "shop" target set through the bridge is reported to the page before the
                // picker opens. It is not cleared here and stays until clearPickTarget.
                if (pendingJsPickTarget == "shop") {
                    this@MainActivity.webView.evaluateJavascript(
                        "try{window.KlevSetPickTarget&&window.KlevSetPickTarget('shop')}catch(e){}",
                        null,
                    )
                }
                // A capture-enabled input goes straight to the camera. Otherwise the picker allows
                // up to 8 items in multiple mode, or 1.
                if (capture) {
                    launchNativeCapture(kind)
                } else {
                    launchNativePicker(
                        kind,
                        if (multiple) 8 else 1,
                    )
                }
                return true
            }
        }

        // Back is handled in order. While the error panel shows, Back retries the home page. While
        // a chooser is open, or within 1.6 s of one closing, it does nothing, so a Back that
        // closed the system picker is not applied twice. After that the page's own handler is
        // asked, then the WebView history, and finally the task is moved to the background.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::loadError.isInitialized && loadError.visibility == View.VISIBLE) {
                    loadHome()
                    return
                }
                if (!::webView.isInitialized) {
                    moveTaskToBack(true)
                    return
                }
                if (filePathCallback != null) {
                    return
                }
                if (System.currentTimeMillis() - fileChooserDoneAt < 1600L) {
                    return
                }
                // The page handler counts as having consumed Back unless it returns false, 0 or
                // '0'. A missing handler or a thrown error counts as not consumed.
                webView.evaluateJavascript(
                    "(function(){try{if(window.__rmHandleBack){var r=window.__rmHandleBack();if(r===false||r===0||r==='0')return '0';return '1';}return '0';}catch(e){return '0';}})()",
                ) { raw ->
                    val handled = raw?.trim()?.trim('"') == "1"
                    // evaluateJavascript hands back the result JSON-encoded, so the string '1'
                    // arrives with quotes. Trimming them leaves 1 when the page has consumed Back.
                    if (handled) return@evaluateJavascript
                    if (webView.canGoBack()) webView.goBack() else moveTaskToBack(true)
                }
            }
        })

        // At startup this asks for camera, microphone and, where needed, notifications. Location
        // is not included because no geolocation prompt is pending yet.
        requestMissingPermissions()
        // The launch link is the intent's data URI or, failing that, the URL extra a push
        // notification carries. Anything handleAppLink rejects falls back to the home page.
        if (!handleAppLink(intent?.data ?: intent?.getStringExtra(PushPrefs.EXTRA_URL)?.let { Uri.parse(it) })) {
            loadHome()
        }
    }

    /**
     * setIntent makes later getIntent calls see this intent. An unrecognised link leaves the
     * current page as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAppLink(intent.data ?: intent.getStringExtra(PushPrefs.EXTRA_URL)?.let { Uri.parse(it) })
    }

    /**
     * Resumes an update that was waiting for the unknown-sources permission. While the permission
     * is still missing, both pending values are kept for a later resume.
     */
    override fun onResume() {
        super.onResume()
        if (needsInstallPermission()) return
        val restore = pendingUpdateUrl?.trim().orEmpty()
        if (restore.isNotEmpty()) {
            pendingUpdateUrl = null
            downloadAndInstallApk(restore)
            return
        }
        val f = pendingApkInstall
        if (f != null && f.isFile) {
            pendingApkInstall = null
            installApkFile(f)
        }
    }

    /**
     * The receiver is unregistered before the activity goes away. Queued worker tasks may still
     * run after shutdown.
     */
    override fun onDestroy() {
        uninstallUpdateReceiver()
        pickExecutor.shutdown()
        super.onDestroy()
    }

    private fun needsInstallPermission(): Boolean =
        !packageManager.canRequestPackageInstalls()

    /**
     * Returns true at once when installs are already allowed, so the caller goes on. Otherwise it
     * records what to resume, opens this package's unknown-sources settings page, reports phase
     * "perm" to the page and returns false so the caller stops. A file to install takes precedence
     * over a URL, so the URL is stored only when no file is given.
     */
    private fun requestInstallPermissionInternal(forFile: File? = null, forUrl: String? = null): Boolean {
        if (!needsInstallPermission()) return true
        pendingApkInstall = forFile
        if (forFile == null && !forUrl.isNullOrBlank()) {
            pendingUpdateUrl = forUrl
        }
        return try {
            installPermissionLauncher.launch(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            Toast.makeText(
                this,
                "Включите «Разрешить установку из этого источника»",
                Toast.LENGTH_LONG,
            ).show()
            jsAppUpdate("perm", "need")
            false
        } catch (_: Exception) {
            pendingApkInstall = null
            pendingUpdateUrl = null
            Toast.makeText(
                this,
                "Откройте настройки и разрешите установку для Клёва",
                Toast.LENGTH_LONG,
            ).show()
            jsAppUpdate("fail", "perm")
            false
        }
    }

    /** Системный выбор медиа. */
    private fun launchNativePicker(kind: String?, maxCount: Int) {
        // Picker and camera share a 700 ms debounce, so a second launch within that window returns
        // without opening anything. The same timestamp also starts the Back guard.
        val now = System.currentTimeMillis()
        if (now - nativePickAt < 700L) return
        nativePickAt = now
        fileChooserDoneAt = now
        // For example, kind "Video/mp4" becomes "video/mp4" and selects VideoOnly. "all" selects
        // ImageAndVideo. Null or any other value falls back to images.
        val k = kind?.lowercase() ?: "image"
        pendingPickKind = k
        // Any requested count is clamped to 1..8. Above 1 the multi picker is used, whose own
        // limit is fixed at 8.
        val max = maxCount.coerceIn(1, 8)
        val typeMode = when {
            k.startsWith("video") -> ActivityResultContracts.PickVisualMedia.VideoOnly
            k == "all" -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
            else -> ActivityResultContracts.PickVisualMedia.ImageOnly
        }
        val visualReq = PickVisualMediaRequest(typeMode)
        try {
            if (max > 1) {
                photoMultiPicker.launch(visualReq)
            } else {
                photoSinglePicker.launch(visualReq)
            }
        } catch (_: ActivityNotFoundException) {
            fallbackGetContent(k, max)
        } catch (_: Exception) {
            fallbackGetContent(k, max)
        }
    }

    /** Камера или видео; результат всегда возвращается в WebView. */
    private fun launchNativeCapture(kind: String?) {
        // Everything except a video kind is captured as a photo. pendingPickKind is narrowed to
        // "image" or "video", so "all" becomes a photo capture.
        val now = System.currentTimeMillis()
        if (now - nativePickAt < 700L) return
        nativePickAt = now
        fileChooserDoneAt = now
        val k = kind?.lowercase() ?: ""
        val image = !k.startsWith("video")
        pendingPickKind = if (image) "image" else "video"
        val outDir = File(cacheDir, "capture").apply { mkdirs() }
        // The output file in cacheDir/capture is named by the launch timestamp. Photos get ".jpg"
        // and video files get no extension. The file is created before the FileProvider URI is
        // built.
        val dest = File(outDir, "${now}${if (image) ".jpg" else ""}")
        try {
            if (!dest.exists()) dest.createNewFile()
        } catch (_: Exception) {
        }
        captureOutput = dest
        val auth = "$packageName.fileprovider"
        // If no FileProvider URI can be made for the file, the page is answered with an empty
        // result and the camera is not started.
        val photoUri = try {
            FileProvider.getUriForFile(this, auth, dest)
        } catch (_: Exception) {
            captureOutput = null
            Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show()
            onNativePicked(emptyList())
            return
        }
        // Video recording is limited to 60 seconds and 12,582,912 bytes (12 MiB). Quality 0
        // requests the low-quality setting.
        val captureIntent = if (image) {
            Intent("android.media.action.IMAGE_CAPTURE").apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            }
        } else {
            Intent("android.media.action.VIDEO_CAPTURE").apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                putExtra(MediaStore.EXTRA_SIZE_LIMIT, 12582912L)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            }
        }
        // The read/write flags plus clipData carry the URI grant along with the intent to the
        // receiving camera activity.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        captureIntent.clipData = ClipData.newRawUri("", photoUri)
        try {
            // Явно выдаём доступ всем камера-активити.
            val resolved = packageManager.queryIntentActivities(
                captureIntent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            // Grants are also given by hand to every activity that can handle the capture intent,
            // covering camera apps that do not take the grant from the intent.
            for (ri in resolved) {
                grantUriPermission(
                    ri.activityInfo.packageName,
                    photoUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
            captureLauncher.launch(captureIntent)
        } catch (_: ActivityNotFoundException) {
            // If no app can capture, the page still gets an empty result so it does not wait
            // forever.
            captureOutput = null
            Toast.makeText(this, "Нет камеры на телефоне", Toast.LENGTH_LONG).show()
            onNativePicked(emptyList())
        } catch (_: Exception) {
            captureOutput = null
            onNativePicked(emptyList())
        }
    }

    private fun fallbackGetContent(k: String, max: Int) {
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                k.startsWith("video") -> "video/*"
                k == "all" -> "*/*"
                else -> "image/*"
            }
            if (k == "all") {
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            fileChooserLauncher.launch(
                Intent.createChooser(pick, ""),
            )
        } catch (_: Exception) {
            // If no app handles GET_CONTENT, an empty result is sent so the page leaves its
            // waiting state.
            Toast.makeText(this, "Нет галереи на телефоне", Toast.LENGTH_LONG).show()
            onNativePicked(emptyList())
        }
    }

    /**
     * Every picker, camera and gallery path ends here on the UI thread. The WebView chooser
     * callback is answered with null, and the real results go to the page through the script calls
     * below.
     */
    private fun onNativePicked(uris: List<Uri>) {
        fileChooserDoneAt = System.currentTimeMillis()
        val cb = filePathCallback
        filePathCallback = null
        cb?.onReceiveValue(null)
        // An empty selection still calls KlevMediaReady with an empty array, so the page can close
        // its loading state.
        if (uris.isEmpty()) {
            deliverPicked(emptyList())
            return
        }
        val hintVideo = pendingPickKind.startsWith("video")
        // The page is told how many items are coming (at most 8) and of which kind before any
        // processing starts.
        jsMediaPending(uris.size.coerceAtMost(8), if (pendingPickKind == "all") "all" else if (hintVideo) "video" else "image")
        // Items are processed one by one on the worker. Each one sends its own KlevMediaReady or
        // KlevMediaFail, so the page gets one reply per item, not a single batch.
        pickExecutor.execute {
            for (uri in uris.take(8)) {
                var previewName: String? = null
                val mime = contentResolver.getType(uri).orEmpty().lowercase()
                // For example, with kind "all" the hint is false, yet an item whose resolver type
                // is video/mp4 still gets a thumbnail because the MIME check matches.
                val isVideo = hintVideo || mime.startsWith("video/")
                if (isVideo) {
                    try {
                        val thumb = MediaCompress.grabVideoThumb(this, uri)?.name
                        previewName = thumb
                        if (thumb != null) {
                            runOnUiThread { deliverPreview("video", thumb) }
                        }
                    } catch (_: Exception) {
                    }
                }
                // The thumbnail name found above goes to ingest as the preview. Progress messages
                // are sent to the page on the UI thread. Any exception counts as a failure for
                // this item only.
                val opt = try {
                    MediaCompress.ingest(
                        this,
                        uri,
                        hintVideo,
                        previewName,
                    ) { msg -> runOnUiThread { jsMediaProgress(msg) } }
                } catch (_: Exception) {
                    null
                }
                runOnUiThread {
                    if (opt != null) deliverPicked(listOf(opt)) else jsMediaFail()
                }
            }
        }
    }

    /**
     * Sent once for each item that could not be processed, and when no recent gallery photo is
     * found.
     */
    private fun jsMediaFail() {
        if (!::webView.isInitialized) return
        webView.evaluateJavascript(
            "try{window.KlevMediaFail&&window.KlevMediaFail()}catch(e){}",
            null,
        )
    }

    private fun jsMediaPending(count: Int, kind: String) {
        if (!::webView.isInitialized) return
        val kq = JSONObject.quote(kind)
        webView.evaluateJavascript(
            "try{window.KlevMediaPending&&window.KlevMediaPending($count,$kq)}catch(e){}",
            null,
        )
    }

    /**
     * The thumbnail path is site-relative. Its request is answered from local files by
     * pickedFileResponse.
     */
    private fun deliverPreview(kind: String, thumbPath: String) {
        if (!::webView.isInitialized) return
        val o = JSONObject()
            .put("kind", kind)
            .put("thumb", "/__klev_pick/$thumbPath")
        webView.evaluateJavascript(
            "try{window.KlevMediaPreview&&window.KlevMediaPreview($o)}catch(e){}",
            null,
        )
    }

    /** Отдать странице готовые файлы. */
    private fun deliverPicked(items: List<MediaCompress.Picked>) {
        // Each entry carries site-relative url and thumb paths that pickedFileResponse serves. The
        // thumb is an empty string when there is none. Size is read from the file when the message
        // is built.
        if (!::webView.isInitialized) return
        val arr = JSONArray()
        for (p in items) {
            arr.put(
                JSONObject()
                    .put("name", p.name)
                    .put("mime", p.mime)
                    .put("url", "/__klev_pick/${p.name}")
                    .put("thumb", if (!p.thumb.isNullOrBlank()) "/__klev_pick/${p.thumb}" else "")
                    .put("size", p.file.length())
                    .put("ready", p.ready)
                    .put("kind", p.kind),
            )
        }
        webView.evaluateJavascript(
            "try{window.KlevMediaReady&&window.KlevMediaReady($arr)}catch(e){}",
            null,
        )
    }

    /**
     * Quoting keeps quotes and line breaks in the message from breaking the script.
     */
    private fun jsMediaProgress(msg: String) {
        if (!::webView.isInitialized) return
        val safe = JSONObject.quote(msg)
        webView.evaluateJavascript(
            "try{window.KlevMediaProgress&&window.KlevMediaProgress($safe)}catch(e){}",
            null,
        )
    }

    /** Отдача файлов из cacheDir/pick (тот же origin, что и сайт). */
    private fun pickedFileResponse(uri: Uri): WebResourceResponse? {
        // Only requests to the site's own domain suffix with the pick path prefix are handled
        // here. Returning null lets the request go to the network as usual.
        val host = uri.host?.lowercase() ?: return null
        if (!host.endsWith("fishapp.example")) return null
        val path = uri.path ?: return null
        if (!path.startsWith("/__klev_pick/")) return null
        val name = uri.lastPathSegment.orEmpty()
        // Names may contain only letters, digits, dots and underscores and no "..", so a request
        // cannot reach outside the pick directory. Bad names and missing files get an empty 404
        // instead of falling through to the network.
        if (name.isEmpty() || name.contains("..") || !name.all { it.isLetterOrDigit() || it == '.' || it == '_' }) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        val f = File(File(cacheDir, "pick"), name)
        if (!f.isFile) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        val ext = f.extension.lowercase()
        // The MIME type comes from the file extension. For example, "/__klev_pick/a_1.jpg" is
        // served from cacheDir/pick/a_1.jpg as image/jpeg, and unknown extensions are sent as
        // application/octet-stream.
        val mime = when (ext) {
            "png" -> "image/png"
            "webp" -> ""
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "webm" -> ""
            else -> "application/octet-stream"
        }
        // no-store stops the WebView from serving an old copy when a later pick reuses a file
        // name.
        return WebResourceResponse(mime, null, 200, "OK", mapOf("Cache-Control" to "no-store"), FileInputStream(f))
    }

    private fun urisFromChooserResult(resultCode: Int, data: Intent?): Array<Uri>? {
        // Gathers URIs from every place a chooser may put them: clip items (multiple selection),
        // the data URI and EXTRA_STREAM. The LinkedHashSet drops duplicates and keeps the order.
        // The WebView parser is only tried when nothing else was found. Null means nothing was
        // selected.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val set = LinkedHashSet<Uri>()
        data.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i)?.uri?.let { set.add(it) }
            }
        }
        data.data?.let { set.add(it) }
        data.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { set.add(it) }
        if (set.isEmpty()) {
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)?.let { parsed -> parsed.forEach { set.add(it) } }
        }
        return if (set.isEmpty()) null else set.toTypedArray()
    }

    /**
     * Each has* check reads the current grant state. Callers therefore re-check after a dialog
     * instead of reading the result map.
     */
    private fun hasFine() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasCoarse() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasCam() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasContacts() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasMic() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Before API 33 notifications need no runtime grant, so this counts as granted.
     */
    private fun hasNotify(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Lists only permissions not yet granted. An empty array means requestMissingPermissions shows
     * nothing.
     */
    private fun missingPermissions(): Array<String> {
        val out = ArrayList<String>()
        if (!hasCam()) out.add(Manifest.permission.CAMERA)
        if (!hasMic()) out.add(Manifest.permission.RECORD_AUDIO)
        if (!hasNotify()) out.add(Manifest.permission.POST_NOTIFICATIONS)
        // Геолокацию — только по запросу из WebView.
        if (pendingGeoCallback != null && !hasFine() && !hasCoarse()) {
            out.add(Manifest.permission.ACCESS_FINE_LOCATION)
            out.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        return out.toTypedArray()
    }

    private fun requestLocationPermission() {
        // waitingGps is set before the in-flight check. If another dialog is open, its callback
        // sees the flag and asks for location afterwards.
        waitingGps = true
        if (hasFine() || hasCoarse()) {
            finishPendingGeo()
            return
        }
        if (permissionLaunchInFlight) return
        gpsAskedOs = true
        permissionLaunchInFlight = true
        try {
            appPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } catch (_: Exception) {
            // If the dialog cannot be launched, the round ends at once and the page is told
            // location is not granted.
            permissionLaunchInFlight = false
            finishPendingGeo()
        }
    }

    /**
     * Ends a location round. The stored WebView callback, if any, gets the current grant, and the
     * page always receives KlevGpsGranted, including when the request came through the bridge with
     * no callback stored.
     */
    private fun finishPendingGeo() {
        waitingGps = false
        gpsAskedOs = false
        val cb = pendingGeoCallback
        val origin = pendingGeoOrigin
        pendingGeoCallback = null
        pendingGeoOrigin = null
        val ok = hasFine() || hasCoarse()
        cb?.invoke(origin, ok, false)
        notifyGpsGranted(ok)
    }

    /** Сказать странице, разрешено ли гео в системе. */
    private fun notifyGpsGranted(ok: Boolean) {
        if (!::webView.isInitialized) return
        val v = if (ok) "true" else "false"
        webView.evaluateJavascript(
            "try{if(window.KlevGpsGranted)window.KlevGpsGranted($v);}catch(e){}",
            null,
        )
    }

    /** Запросить только недостающие права. */
    private fun requestMissingPermissions() {
        // Returns without action when nothing is missing or another dialog is open. The open
        // dialog's callback also handles any pending web, location or contacts request.
        val asks = missingPermissions()
        if (asks.isEmpty()) return
        if (permissionLaunchInFlight) return
        permissionLaunchInFlight = true
        try {
            appPermissionLauncher.launch(asks)
        } catch (_: Exception) {
            permissionLaunchInFlight = false
        }
    }

    /**
     * Grants camera and microphone only if the OS permission exists now, and grants any other
     * resource as requested. For example, a request for both camera and microphone with only the
     * camera permission granted is answered with the video resource alone. If nothing can be
     * granted, the request is denied.
     */
    private fun grantWebPermission(request: PermissionRequest) {
        val granted = ArrayList<String>()
        for (res in request.resources) {
            when (res) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    if (hasCam()) granted.add(res)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    if (hasMic()) granted.add(res)
                else -> granted.add(res)
            }
        }
        if (granted.isNotEmpty()) {
            request.grant(granted.toTypedArray())
        } else {
            request.deny()
        }
    }

    private fun ensureNotifyChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID,
            "",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Лайки, подписки и клёв"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun showNotify(title: String?, body: String?) {
        ensureNotifyChannel()
        notifySeq += 1
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title?.takeIf { it.isNotBlank() } ?: "")
            .setContentText(body.orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.orEmpty()))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(android.app.Notification.DEFAULT_ALL)
            .build()
        try {
            NotificationManagerCompat.from(this).notify(8300 + (notifySeq % 80), notif)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Sends inset sizes for the system bars and display cutout to the page as CSS variables.
     * Without an argument it reads the current root insets, and it returns if there are none yet.
     */
    private fun pushSystemInsets(insets: WindowInsetsCompat? = null) {
        if (!::webView.isInitialized) return
        val root = insets
            ?: ViewCompat.getRootWindowInsets(window.decorView)
            ?: return
        val bars = root.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        // Physical pixels are divided by display density to get CSS pixels. For example, a 72 px
        // status bar at density 2.75 becomes "26.2px". Locale.US keeps the decimal point a dot
        // under locales that use a comma.
        val d = resources.displayMetrics.density
        fun cssPx(v: Int) = String.format(Locale.US, "%.1fpx", v / d)
        val js = "(function(){var r=document.documentElement;r.style.setProperty('--android-sat','" +
            cssPx(bars.top) + "');r.style.setProperty('--android-sab','" +
            cssPx(bars.bottom) + "');r.style.setProperty('--android-sal','" +
            cssPx(bars.left) + "');r.style.setProperty('--android-sar','" +
            cssPx(bars.right) + "');})()"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Hides the error panel and shows the spinner before loading the site's forecast home page.
     * The retry button and the Back key both use this.
     */
    private fun loadHome() {
        loadError.visibility = View.GONE
        progress.visibility = View.VISIBLE
        webView.loadUrl("https://forecast.fishapp.example/forecast/")
    }

    /**
     * Compares the lowercased host with fixed exact names and suffixes, and with any host
     * containing "oauth". A true result makes openExternalBrowser prefer the listed browser
     * package.
     */
    private fun isOauthHost(uri: Uri): Boolean {
        val h = uri.host?.lowercase() ?: return false
        return h == "" || h == "" ||
            h.endsWith("") || h.endsWith("") ||
            h == "" || h == "" ||
            h.contains("oauth")
    }

    /**
     * Decides which main-frame links leave the app. A null result from the scheme or host check
     * keeps the link inside.
     */
    private fun shouldOpenInExternalBrowser(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        // klev links stay inside. Any other non-web scheme, such as tel: or mailto:, is handed to
        // the system.
        if (scheme == "klev") return false
        if (scheme != "http" && scheme != "https") return true
        val h = uri.host?.lowercase() ?: return false
        // The site's own hosts and subdomains always load in the WebView, even if they match an
        // OAuth rule below.
        if (h == "forecast.fishapp.example" || h == "app.fishapp.example" || h.endsWith(".fishapp.example")) return false
        if (isOauthHost(uri)) return true
        // Login hosts and the fixed host substrings and suffixes listed here open outside. Every
        // other web host stays in the WebView.
        if (h.contains("yandex.")) return true
        return h == "" || h.endsWith(".telegram.org") || h.contains("telegram") ||
            h == "" || h.contains("whatsapp") ||
            h == "" || h.endsWith("")
    }

    private fun handleAuthDeepLink(uri: Uri?): Boolean {
        if (uri == null || uri.scheme != "klev" || uri.host != "auth") return false
        val token = uri.getQueryParameter("token")?.trim().orEmpty()
        if (token.isBlank() || !::webView.isInitialized) return true
        // For example, token "a b" loads the home page with "/?token=a%20b". The load is posted so
        // it runs after the current navigation callback returns.
        val cb = "https://forecast.fishapp.example/forecast/".trimEnd('/') + "/?token=" + Uri.encode(token)
        webView.post {
            loadError.visibility = View.GONE
            progress.visibility = View.VISIBLE
            webView.loadUrl(cb)
        }
        return true
    }

    /** Deeplink на страницы сайта. */
    private fun handleAppLink(uri: Uri?): Boolean {
        // Accepts only links to the site's two app hosts. A false result lets onCreate load the
        // home page. A klev auth link is handled first.
        if (uri == null) return false
        if (handleAuthDeepLink(uri)) return true
        val host = uri.host?.lowercase() ?: return false
        if (host != "forecast.fishapp.example" && host != "app.fishapp.example") return false
        if (!::webView.isInitialized) return false
        val path = uri.path.orEmpty()
        // A profile path is "/@" plus letters, digits, underscore or dot, with an optional
        // trailing slash. For example, "/@angler_1/?follow=true" opens the home page with
        // "?profile=angler_1&follow=1".
        val at = Regex("^/@([A-Za-z0-9_.]+)/?$").find(path)
        if (at != null) {
            val handle = at.groupValues[1]
            val follow = uri.getQueryParameter("") ?: uri.getQueryParameter("follow")
            val params = StringBuilder("profile=").append(Uri.encode(handle))
            if (follow == "1" || follow.equals("true", true)) params.append("&follow=1")
            val dest = "https://forecast.fishapp.example/forecast/".trimEnd('/') + "/?" + params
            webView.post {
                loadError.visibility = View.GONE
                progress.visibility = View.VISIBLE
                webView.loadUrl(dest)
            }
            return true
        }
        // Forecast paths are loaded exactly as given. All other paths on these hosts are not
        // handled.
        if (path.startsWith("/forecast")) {
            val dest = uri.toString()
            webView.post {
                loadError.visibility = View.GONE
                progress.visibility = View.VISIBLE
                webView.loadUrl(dest)
            }
            return true
        }
        return false
    }

    private fun requestContactsAndRead() {
        // With the permission already held, the contacts are read at once on the worker thread.
        // Otherwise the request is marked pending and the dialog is launched. If another dialog is
        // open, that dialog's callback reads the pending flag.
        if (hasContacts()) {
            pickExecutor.execute { readContactsNow() }
            return
        }
        pendingContacts = true
        if (permissionLaunchInFlight) return
        permissionLaunchInFlight = true
        try {
            appPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS))
        } catch (_: Exception) {
            // If launching fails, the pending flag is dropped and the page gets a denial.
            permissionLaunchInFlight = false
            pendingContacts = false
            deliverContacts(emptyList(), emptyList(), true)
        }
    }

    private fun readContactsNow() {
        // Runs on the worker thread. Numbers are trimmed and deduplicated as exact strings, so two
        // formats of one number count as two entries. Reading stops after 800 unique numbers, and
        // names are cut to 80 characters.
        val list = LinkedHashSet<String>()
        val display = ArrayList<JSONObject>()
        try {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ),
                null,
                null,
                null,
            )?.use { c ->
                val idxN = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val idxName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                if (idxN < 0) return@use
                while (c.moveToNext() && list.size < 800) {
                    val n = c.getString(idxN)?.trim().orEmpty()
                    // Blank numbers and numbers already seen are skipped before a name is read, so
                    // the first contact row for a number supplies its name.
                    if (n.isBlank() || !list.add(n)) continue
                    val name = if (idxName >= 0) c.getString(idxName)?.trim().orEmpty() else ""
                    display.add(JSONObject().put("phone", n).put("name", name.take(80)))
                }
            }
        } catch (_: Exception) {
        }
        // A query error leaves whatever was read before it. The page gets denied=false even with
        // an empty list.
        val phones = list.toList()
        runOnUiThread { deliverContacts(phones, display, false) }
    }

    /**
     * The page gets {denied, phones, contacts}. contacts holds {phone, name} objects in the same
     * order as phones.
     */
    private fun deliverContacts(
        phones: List<String>,
        contacts: List<JSONObject>,
        denied: Boolean,
    ) {
        if (!::webView.isInitialized) return
        val phArr = JSONArray()
        for (p in phones) phArr.put(p)
        val cArr = JSONArray()
        for (c in contacts) cArr.put(c)
        val payload = JSONObject()
            .put("denied", denied)
            .put("phones", phArr)
            .put("contacts", cArr)
        webView.evaluateJavascript(
            "try{window.KlevContacts&&window.KlevContacts($payload)}catch(e){}",
            null,
        )
    }

    /**
     * Returns the first of the two listed browser package names that is installed, or null. Only
     * openExternalBrowser uses it, to pin the intent to that package.
     */
    private fun chromePackage(): String? {
        val pm = packageManager
        for (pkg in listOf("com.android.chrome", "com.google.android.chrome")) {
            try {
                pm.getPackageInfo(pkg, 0)
                return pkg
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        return null
    }

    /** Ссылка магазина — в маркет, APK — скачать и установить, иначе — в браузер. */
    private fun openUpdateUrl(url: String) {
        // Store links always open the store page for this app's own package id, whatever id the
        // link names. If that fails, the URL goes on to the APK and browser checks.
        val lower = url.lowercase()
        val play = lower.startsWith("market:") ||
            lower.contains("play.google.com/store/apps") ||
            lower.contains("market.android.com")
        if (play) {
            val market = Uri.parse("market://details?id=$packageName")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, market).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
            } catch (_: Exception) {
            }
        }
        // Any URL containing ".apk" is downloaded and installed inside the app. Everything else
        // opens in the browser.
        val isApk = lower.contains(".apk") || lower.endsWith("kalendarrybakova.apk")
        if (isApk) {
            downloadAndInstallApk(url)
            return
        }
        openExternalBrowser(url, true)
    }

    private fun downloadAndInstallApk(url: String) {
        // Recorded before the permission check, so requestInstallPermission can retry this URL
        // later.
        lastUpdateUrl = url
        // Without the unknown-sources permission this stops here. requestInstallPermissionInternal
        // keeps the URL and onResume starts the download again.
        if (!requestInstallPermissionInternal(forUrl = url)) return
        // Clearing the throttle state makes sure the first progress message of a new download is
        // not dropped.
        updateProgressPct.set(-1)
        updateProgressAt.set(0L)
        jsAppUpdate("progress", "start")
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        // Relative URLs are resolved against the site base. For example, "/files/app.apk" becomes
        // the forecast base URL followed by "files/app.apk".
        val absolute = if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            "https://forecast.fishapp.example/forecast/" + url.trimStart('/')
        } else {
            url
        }
        pickExecutor.execute {
            var conn: HttpURLConnection? = null
            try {
                val dir = File(cacheDir, "updates").apply { mkdirs() }
                // Always the same cache file, deleted first, so only one downloaded update exists
                // at a time.
                val out = File(dir, "klev-update.apk")
                if (out.exists()) out.delete()
                conn = (URL(absolute).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30000
                    readTimeout = 180000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    // "identity" asks for an uncompressed body, so Content-Length matches the
                    // bytes written and the percentages line up.
                    setRequestProperty("Accept-Encoding", "identity")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                // The total comes from the raw header, else the connection's long length, else its
                // int length. 0 means unknown, and jsAppUpdateBytes then estimates.
                val totalHeader = conn.getHeaderField("Content-Length")?.toLongOrNull()
                val total = when {
                    totalHeader != null && totalHeader > 0L -> totalHeader
                    conn.contentLengthLong > 0L -> conn.contentLengthLong
                    conn.contentLength > 0 -> conn.contentLength.toLong()
                    else -> 0L
                }
                jsAppUpdateBytes(0L, total)
                conn.inputStream.use { input ->
                    FileOutputStream(out).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            done += n.toLong()
                            jsAppUpdateBytes(done, total)
                        }
                    }
                }
                conn.disconnect()
                // Files under 50,000 bytes are treated as broken downloads and sent to the failure
                // path.
                if (!out.isFile || out.length() < 50000L) {
                    throw IllegalStateException("Файл обновления повреждён")
                }
                // The final message is sent directly, so the throttle cannot drop it and the page
                // always sees 100.
                jsAppUpdate("progress", "100|${out.length()}|${out.length()}")
                runOnUiThread { installApkFile(out) }
            } catch (e: Exception) {
                runOnUiThread {
                    jsAppUpdate("fail", e.message ?: "download")
                    Toast.makeText(
                        this,
                        "Не удалось скачать обновление: ${e.message ?: ""}",
                        Toast.LENGTH_LONG,
                    ).show()
                    // Any failure (HTTP error, too small, I/O) is reported to the page and then
                    // the URL is opened in the browser.
                    openExternalBrowser(absolute, true)
                }
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * API 28 and up read signing certificates with lineage history. Older versions read the
     * signatures field.
     */
    @Suppress("DEPRECATION")
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

    /**
     * Reads the certificates of an APK file that is not installed. Any failure or unparsable
     * archive gives an empty list.
     */
    private fun archiveSigningCerts(apkPath: String): List<ByteArray> {
        return try {
            val info = packageManager.getPackageArchiveInfo(apkPath, signingFlags()) ?: return emptyList()
            // The parsed info's applicationInfo is pointed at the archive path before the
            // certificates are read.
            info.applicationInfo?.sourceDir = apkPath
            info.applicationInfo?.publicSourceDir = apkPath
            packageSigningCerts(info)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the encoded certificates. A failure gives an empty list, which
     * apkSignaturesCompatible counts as unknown.
     */
    @Suppress("DEPRECATION")
    private fun packageSigningCerts(info: PackageInfo): List<ByteArray> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val si = info.signingInfo ?: return emptyList()
                // With several signers, the current signers are used. With one signer, the full
                // rotation history is used, so a certificate from earlier in the lineage also
                // matches.
                val sigs = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
                sigs?.map { it.toByteArray() } ?: emptyList()
            } else {
                info.signatures?.map { it.toByteArray() } ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Certificates of the installed copy of this app. Any error gives an empty list.
     */
    private fun installedSigningCerts(): List<ByteArray> {
        return try {
            val info = packageManager.getPackageInfo(packageName, signingFlags())
            packageSigningCerts(info)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Подписи не удалось прочитать — не блокируем; иначе нужен хотя бы один общий сертификат. */
    private fun apkSignaturesCompatible(file: File): Boolean {
        // Certificates are compared byte for byte, and one equal pair is enough. For example,
        // installed history [A, B] and an APK signed with B passes.
        val apk = archiveSigningCerts(file.absolutePath)
        val installed = installedSigningCerts()
        if (apk.isEmpty() || installed.isEmpty()) return true
        return apk.any { a -> installed.any { b -> a.contentEquals(b) } }
    }

    /**
     * Unregister errors are ignored, so calling this twice, or after the receiver was never
     * registered, does nothing.
     */
    private fun uninstallUpdateReceiver() {
        val r = updateInstallReceiver ?: return
        try {
            unregisterReceiver(r)
        } catch (_: Exception) {
        }
        updateInstallReceiver = null
    }

    /**
     * Installs through a PackageInstaller session and reports the result through a private
     * broadcast. Exceptions are not caught here, so installApkFile can fall back to the view
     * intent.
     */
    @Suppress("DEPRECATION")
    private fun installViaPackageInstaller(file: File) {
        uninstallUpdateReceiver()
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and up the session explicitly asks for user confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            // The whole file is written as "base.apk" with its declared length. fsync makes sure
            // the bytes are on disk before commit.
            FileInputStream(file).use { input ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                    session.fsync(out)
                }
            }
            val action = "$packageName.UPDATE_INSTALL_RESULT"
            // Unregisters itself on the first broadcast it receives. The status extra defaults to
            // failure when it is missing.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    uninstallUpdateReceiver()
                    val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        ?: PackageInstaller.STATUS_FAILURE
                    when (status) {
                        // The system wants confirmation. Its confirm activity is started and the
                        // page is told phase "ready".
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent?.getParcelableExtra(
                                    Intent.EXTRA_INTENT,
                                    Intent::class.java,
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            }
                            if (confirm != null) startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            jsAppUpdate("ready", "")
                        }
                        PackageInstaller.STATUS_SUCCESS -> {
                            jsAppUpdate("done", "")
                            Toast.makeText(this@MainActivity, "Обновление установлено. Перезапустите Клёв.", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            // Any other status reports the installer's message, or "status=N" when
                            // the message is blank.
                            val msg = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.trim().orEmpty()
                            val detail = msg.ifBlank { "status=$status" }
                            jsAppUpdate("fail", detail)
                            Toast.makeText(
                                this@MainActivity,
                                "Установка не удалась: $detail",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            }
            // Registered before commit so the first status broadcast is not missed. On API 33 and
            // up it is not exported, so only this app's own broadcasts reach it.
            updateInstallReceiver = receiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(receiver, IntentFilter(action))
            }
            // Using the session id as request code keeps PendingIntents for different sessions
            // apart. FLAG_MUTABLE lets the installer add status extras to the broadcast.
            val pending = PendingIntent.getBroadcast(
                this,
                sessionId,
                Intent(action).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            session.commit(pending.intentSender)
        } finally {
            try {
                session.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Fallback install by a view intent on a FileProvider URI. Exceptions go to installApkFile.
     */
    private fun installViaIntent(file: File) {
        val auth = "$packageName.fileprovider"
        val uri = FileProvider.getUriForFile(this, auth, file)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val resolved = packageManager.queryIntentActivities(
            install,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Read access is granted to every activity that can handle the intent, before the
        // installer is chosen.
        for (info in resolved) {
            grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // If a resolving activity looks like a package installer by its package name, the intent
        // is pinned to it so no app chooser appears.
        val pkgInstaller = resolved.find { ri ->
            val p = ri.activityInfo.packageName
            p.contains("packageinstaller", ignoreCase = true) ||
                p == "com.android.packageinstaller" ||
                p == "com.google.android.packageinstaller" ||
                p == "com.samsung.android.packageinstaller"
        }
        if (pkgInstaller != null) {
            install.setClassName(pkgInstaller.activityInfo.packageName, pkgInstaller.activityInfo.name)
        }
        startActivity(install)
        jsAppUpdate("ready", "")
        Toast.makeText(
            this,
            "Подтвердите установку обновления",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Checks run in order: the file exists, installs are allowed (otherwise the file is kept for
     * onResume), the archive parses with this app's package name, and the signatures match. Only
     * then does it try the session install, then the view intent.
     */
    private fun installApkFile(file: File) {
        if (!file.isFile) {
            jsAppUpdate("fail", "missing")
            Toast.makeText(this, "Файл обновления не найден", Toast.LENGTH_LONG).show()
            return
        }
        if (!requestInstallPermissionInternal(forFile = file)) return
        val parsed = try {
            packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (_: Exception) {
            null
        }
        if (parsed == null || parsed.packageName != packageName) {
            jsAppUpdate("fail", "")
            Toast.makeText(this, "Файл обновления повреждён", Toast.LENGTH_LONG).show()
            return
        }
        if (!apkSignaturesCompatible(file)) {
            jsAppUpdate("fail", "sign")
            Toast.makeText(
                this,
                "Подпись не совпадает. Удалите Клёв и установите APK с сайта.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // If both install routes throw, the page gets the second error's message, else the first,
        // else "install".
        try {
            installViaPackageInstaller(file)
        } catch (e: Exception) {
            try {
                installViaIntent(file)
            } catch (e2: Exception) {
                val detail = e2.message ?: e.message ?: "install"
                jsAppUpdate("fail", detail)
                Toast.makeText(
                    this,
                    "Не удалось открыть установщик: ${e2.message ?: e.message}",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Blank URLs are ignored. With preferChrome and the listed browser installed, the intent is
     * pinned to that package. Any failure retries with an unpinned view intent, and a toast
     * appears only if that also fails.
     */
    private fun openExternalBrowser(url: String, preferChrome: Boolean = false) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        val uri = Uri.parse(trimmed)
        val chrome = chromePackage()
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                if (preferChrome && chrome != null) setPackage(chrome)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            return
        } catch (_: Exception) {
        }
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось открыть браузер", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Decodes a Base64 image from the page, writes it to cacheDir/share and opens the share sheet
     * with a FileProvider URI. A decode or write error becomes a toast.
     */
    private fun shareForecastImage(base64: String, filename: String, mimeType: String, title: String, text: String) {
        try {
            // Drops a data-URL prefix up to the first comma. For example,
            // "data:image/png;base64,XYZ" becomes "XYZ", and a string without a comma is used
            // whole.
            val clean = base64.substringAfter(",", base64).trim()
            if (clean.isBlank()) {
                Toast.makeText(this, "Нет картинки прогноза", Toast.LENGTH_SHORT).show()
                return
            }
            val bytes = Base64.decode(clean, Base64.DEFAULT)
            if (bytes.isEmpty()) {
                Toast.makeText(this, "Нет картинки прогноза", Toast.LENGTH_SHORT).show()
                return
            }
            val dir = File(cacheDir, "share").apply { mkdirs() }
            // Any character outside letters, digits, dot, underscore and hyphen becomes "_", cut
            // to 96 characters. For example, "прогноз 1.jpg" becomes "________1.jpg". A file
            // already holding that name is overwritten.
            val safeName = Regex("[^A-Za-z0-9._-]").replace(filename.ifBlank { "klev.jpg" }, "_").take(96)
            val out = File(dir, safeName)
            FileOutputStream(out).use { it.write(bytes) }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
            val mime = mimeType.ifBlank { "image/jpeg" }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "Прогноз клёва" })
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Поделиться прогнозом"))
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось отправить: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** Файлы для «Поделиться» скачиваются только со своего домена. */
    private fun hostAllowedForShare(host: String): Boolean {
        val h = host.lowercase()
        return h == "fishapp.example" || h.endsWith(".fishapp.example")
    }

    /**
     * Runs entirely on the worker thread. Only http(s) URLs on the site's own domain are
     * downloaded. Any later failure falls back to sharing the link as text.
     */
    private fun shareMediaFromUrl(rawUrl: String, filename: String, mimeType: String, title: String, text: String) {
        pickExecutor.execute {
            try {
                val parsed = Uri.parse(rawUrl)
                val host = parsed.host ?: ""
                val scheme = (parsed.scheme ?: "").lowercase()
                if ((scheme != "https" && scheme != "http") || !hostAllowedForShare(host)) {
                    runOnUiThread {
                        Toast.makeText(this, "Нельзя отправить этот файл", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }
                val conn = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000
                    readTimeout = 120000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }
                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    throw IllegalStateException("HTTP $code")
                }
                val len = conn.contentLengthLong
                // Declared sizes above 41,943,040 bytes (40 MiB) are refused. An unknown length
                // (-1) passes and the body is read in full.
                if (len > 41943040L) {
                    conn.disconnect()
                    throw IllegalStateException("file too large")
                }
                // The caller's MIME wins. Then the header type without parameters, so "image/png;
                // charset=x" becomes "image/png". Then application/octet-stream.
                val headerMime = conn.contentType?.substringBefore(";")?.trim().orEmpty()
                val mime = when {
                    mimeType.isNotBlank() -> mimeType
                    headerMime.isNotBlank() -> headerMime
                    else -> "application/octet-stream"
                }
                // The extension only affects the default name used when the page gives none: PNG
                // gets ".png", other images ".jpg", everything else nothing.
                val ext = when {
                    mime.startsWith("video/") -> ""
                    mime == "image/png" -> ".png"
                    mime == "" -> ""
                    mime.startsWith("image/") -> ".jpg"
                    else -> ""
                }
                // Names are cleaned the same way as in shareForecastImage.
                val safeName = Regex("[^A-Za-z0-9._-]").replace(filename.ifBlank { "klev$ext" }, "_").take(96)
                val dir = File(cacheDir, "share").apply { mkdirs() }
                val out = File(dir, safeName)
                conn.inputStream.use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
                conn.disconnect()
                if (!out.exists() || out.length() == 0L) throw IllegalStateException("empty file")
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
                runOnUiThread {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = mime
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "" })
                        if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                        clipData = ClipData.newRawUri("", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(send, ""))
                }
            } catch (e: Exception) {
                // On failure the toast shows the error, then the original URL is shared as plain
                // text.
                runOnUiThread {
                    Toast.makeText(this, "Отправляем ссылку: ${e.message}", Toast.LENGTH_SHORT).show()
                    sharePlainText(title, text, rawUrl)
                }
            }
        }
    }

    /**
     * Builds the text: the page text, then the URL on a new line unless the text already contains
     * it. If both are blank it falls back to the URL, then to the title. For example, text "Клёв"
     * and URL "u" give "Клёв\nu".
     */
    private fun sharePlainText(title: String, text: String, url: String) {
        try {
            val body = buildString {
                if (text.isNotBlank()) append(text.trim())
                if (url.isNotBlank()) {
                    val u = url.trim()
                    if (!contains(u)) {
                        if (isNotEmpty()) append('\n')
                        append(u)
                    }
                }
            }.ifBlank { url.ifBlank { title } }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "" })
                putExtra(Intent.EXTRA_TEXT, body)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(
                Intent.createChooser(send, title.ifBlank { "" }).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось отправить: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** Последнее фото галереи, добавленное не раньше sinceMs (с запасом 3 с). */
    private fun queryLatestGalleryImage(sinceMs: Long): Uri? {
        // date_added is stored in seconds, so milliseconds are divided by 1000 before the 3 s
        // margin is subtracted. For example, sinceMs 10,000 gives 7.
        val sinceSec = sinceMs / 1000L - 3L
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri("external")
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // Rows are sorted newest first and only the first one is used. Its _id is added to the
        // collection URI to make a content URI.
        val projection = arrayOf("_id", "date_added")
        val selection = "date_added >= ?"
        val args = arrayOf(sinceSec.toString())
        val sort = "date_added DESC"
        return try {
            contentResolver.query(collection, projection, selection, args, sort)?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    Uri.withAppendedPath(collection, id.toString())
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * API 33 and up need the PackageInfoFlags overload. A missing package gives false, and other
     * exceptions are not caught.
     */
    private fun isPackageInstalled(pkg: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L))
            } else {
                packageManager.getPackageInfo(pkg, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Turns any start failure, including when no activity matches, into false so callers can try
     * the next option.
     */
    private fun tryStartActivity(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Tries the market scheme first, then the web store page, and shows a toast only if both fail.
     */
    private fun openPhotoRoomStore(pkg: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (_: Exception) {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            } catch (_: Exception) {
                Toast.makeText(this, "Установите PhotoRoom из Google Play", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the external photo editor. Each deep link is tried first without a package and then
     * pinned to the editor's package. Then the launcher intent is tried.
     */
    private fun launchPhotoRoom() {
        val pkg = "com.photoroom.app"
        val deepLinks = listOf("photoroom://", "photoroom://open")
        for (link in deepLinks) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStartActivity(intent)) return
            val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage(pkg)
            }
            if (tryStartActivity(intent2)) return
        }
        val launch = packageManager.getLaunchIntentForPackage(pkg)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (launch != null && tryStartActivity(launch)) return
        // If the app is installed but no intent opened it, a toast appears instead of the store
        // page.
        if (isPackageInstalled(pkg)) {
            Toast.makeText(this, "Не удалось открыть PhotoRoom", Toast.LENGTH_LONG).show()
            return
        }
        openPhotoRoomStore(pkg)
    }

    /**
     * Methods exposed to page scripts. They are called on a WebView background thread, so most hop
     * to the UI thread with runOnUiThread. Return values go back to the script synchronously.
     */
    inner class KlevBridge {
        @JavascriptInterface
        fun setPickTarget(target: String?) {
            // Written straight from the bridge thread. onShowFileChooser reads it on the UI
            // thread.
            pendingJsPickTarget = target?.trim().orEmpty()
        }

        @JavascriptInterface
        fun clearPickTarget() {
            pendingJsPickTarget = ""
        }

        @JavascriptInterface
        fun openPhotoRoom() {
            runOnUiThread { launchPhotoRoom() }
        }

        /**
         * Finds the newest gallery photo added since sinceMs (with the 3 s margin) and treats it
         * as a single image pick. The query runs on the worker thread, and both outcomes are
         * reported on the UI thread.
         */
        @JavascriptInterface
        fun pickLatestGalleryImage(sinceMs: Long) {
            runOnUiThread {
                pickExecutor.execute {
                    val uri = queryLatestGalleryImage(sinceMs)
                    runOnUiThread {
                        if (uri == null) {
                            jsMediaFail()
                            Toast.makeText(
                                this@MainActivity,
                                "Новое фото в галерее не найдено",
                                Toast.LENGTH_SHORT,
                            ).show()
                            return@runOnUiThread
                        }
                        pendingPickKind = "image"
                        onNativePicked(listOf(uri))
                    }
                }
            }
        }

        @JavascriptInterface
        fun pickMedia(kind: String?, maxCount: Int) {
            runOnUiThread { launchNativePicker(kind, maxCount) }
        }

        @JavascriptInterface
        fun captureMedia(kind: String?) {
            runOnUiThread { launchNativeCapture(kind) }
        }

        @JavascriptInterface
        fun requestPermissions() {
            runOnUiThread { requestMissingPermissions() }
        }

        /**
         * Shows a notification through PushNotifier with the page's title and body. The last
         * argument is always an empty string.
         */
        @JavascriptInterface
        fun notify(title: String?, body: String?) {
            runOnUiThread { PushNotifier.showMessage(this@MainActivity, title.orEmpty(), body.orEmpty(), "") }
        }

        @JavascriptInterface
        fun openChrome(url: String?) {
            val target = url?.trim().orEmpty()
            if (target.isBlank()) return
            runOnUiThread { openExternalBrowser(target, true) }
        }

        @JavascriptInterface
        fun getVersionCode(): Int = 20

        @JavascriptInterface
        fun getVersionName(): String = "1.0.19"

        /**
         * Maps the installer package to a label: the two listed store installer names give "play",
         * and names starting with the listed prefix give "rustore". Anything else, including an
         * error, gives "sideload".
         */
        @JavascriptInterface
        fun getInstallSource(): String {
            var source = "sideload"
            try {
                val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    packageManager.getInstallSourceInfo(packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(packageName)
                }
                if (installer == "com.android.vending" || installer == "com.google.android.feedback") {
                    source = "play"
                } else if (installer == "ru.vk.store" || installer?.startsWith("ru.vk.store") == true) {
                    source = "rustore"
                }
            } catch (_: Exception) {
            }
            return source
        }

        /**
         * Returns true as soon as the update is scheduled. Progress and outcome reach the page
         * later through KlevAppUpdate.dispatch.
         */
        @JavascriptInterface
        fun startAppUpdate(url: String?): Boolean {
            val target = url?.trim().orEmpty()
            if (target.isBlank()) return false
            lastUpdateUrl = target
            runOnUiThread { openUpdateUrl(target) }
            return true
        }

        /**
         * Reports whether installs from this app are currently allowed, so the page can ask for
         * permission before starting an update.
         */
        @JavascriptInterface
        fun canInstallApk(): Boolean = !needsInstallPermission()

        /**
         * Opens the unknown-sources settings, keeping the pending or last update URL so onResume
         * starts that download after the grant. It always returns true, whatever the user does.
         */
        @JavascriptInterface
        fun requestInstallPermission(): Boolean {
            runOnUiThread {
                requestInstallPermissionInternal(null, pendingUpdateUrl ?: lastUpdateUrl)
            }
            return true
        }

        @JavascriptInterface
        fun requestLocation() {
            runOnUiThread { requestLocationPermission() }
        }

        @JavascriptInterface
        fun readContacts() {
            runOnUiThread { requestContactsAndRead() }
        }

        @JavascriptInterface
        fun shareText(title: String?, text: String?, url: String?) {
            runOnUiThread { sharePlainText(title ?: "", text ?: "", url ?: "") }
        }

        @JavascriptInterface
        fun shareImage(base64: String?, filename: String?, mimeType: String?, title: String?, text: String?) {
            runOnUiThread {
                shareForecastImage(
                    base64 ?: "",
                    filename ?: "",
                    mimeType ?: "",
                    title ?: "",
                    text ?: "",
                )
            }
        }

        /**
         * Blank URLs are ignored. The "preparing" toast is posted to the UI thread, while the
         * download is handed to the worker straight from the bridge thread.
         */
        @JavascriptInterface
        fun shareFromUrl(url: String?, filename: String?, mimeType: String?, title: String?, text: String?) {
            val target = url?.trim().orEmpty()
            if (target.isBlank()) return
            runOnUiThread {
                Toast.makeText(this@MainActivity, "Готовим файл…", Toast.LENGTH_SHORT).show()
            }
            shareMediaFromUrl(target, filename ?: "", mimeType ?: "", title ?: "", text ?: "")
        }
    }

    companion object {
        /** Стабильный id канала уведомлений. */
        private const val CHANNEL_ID = "klev_alerts"
    }
}
