/*
 * Runs the app as one full-screen WebView shell whose start page, push settings and update prompt
 * come from a version request sent before the page is built. onCreate calls getVersion, which
 * waits for an HttpPostTask response, reads push and server-URL data from it, starts a separate
 * update check, and then runs initWebView. getVersion is called on the UI thread, so runOnUiThread
 * runs initWebView at once, before onCreate returns. initWebView builds the layout, cookies,
 * settings, JavaScript bridges and clients, then starts loading SmartWebView.homeUrl on a worker
 * thread. SmartWebView's static fields carry the shared state between the page, the file chooser,
 * the result launcher and the lifecycle callbacks: the WebView, the pending chooser callback, the
 * capture path and the URL list.
 */
package com.synera.gamepo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.allenliu.versionchecklib.v2.ui.VersionService
import com.engagelab.privates.core.api.MTCorePrivatesApi
import com.engagelab.privates.push.api.MTPushPrivatesApi
import com.mc777.id.lucky.R

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

import o.AndroidIdBridge
import o.AppsFlyerBridge
import o.DataUrlDownloadTask
import o.DialogWindowStyler
import o.DownloadConfig
import o.ForegroundServiceStarter
import o.GoogleAdIdBridge
import o.HttpPostTask
import o.LogoDrawable
import o.LogoRenderer
import o.NotificationConfig
import o.PermissionRequester
import o.RateConfirmListener
import o.RateDeclineListener
import o.RateDialogManager
import o.RateLaterListener
import o.SelfPermissionChecker
import o.UpdateChecker
import o.UpdateServiceState
import o.UpdateUiData
import o.UrlLoadTask
import o.WebDownloadListener
import o.WebTokenBridge
import o.WebViewHelper

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in initWebView and launched by onShowFileChooser. registerForActivityResult must be
     * called before the activity is started, which holds because initWebView runs inside onCreate.
     */
    lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    companion object {
        // A single WebViewHelper shared by every instance; loadStartUrl and the error handler load
        // pages through it.
        @JvmField
        val utils = WebViewHelper()
    }

    /**
     * The "jiguangParam" object from the version response. getVersion sets it to null when the
     * response has none.
     */
    @JvmField
    var jiguangConfig: JSONObject? = null
    /**
     * Starts at 1. getVersion replaces it with "is_pop_jiguang" when that key is present and sets
     * it to 0 when the response has no jiguangParam at all.
     */
    @JvmField
    var jiguangPopFlag = 1


    /**
     * An unused server URL from SmartWebView takes priority over the argument: it goes to a
     * UrlLoadTask on a new thread, and the method returns without touching the welcome screen.
     */
    fun loadStartUrl(url: String?) {
        val finalUrl = SmartWebView.getFirstUnusedUrl()
        if (finalUrl != null) {
            Thread(UrlLoadTask(this, finalUrl)).start()
            return
        }

        // The outer finally runs showMainUI even if loading the fallback error page also throws,
        // so the welcome screen never stays up after this path.
        try {
            try {
                utils.loadUrl(url)
            } catch (_: Exception) {
                utils.loadUrl("file:///android_asset/error.html")
            }
        } finally {
            showMainUI()
        }
    }

    // 隐藏欢迎页并显示 WebView
    fun showMainUI() {
        // The visibility check makes every call after the first a no-op. History is cleared only
        // at this switch, so the back button cannot return to pages loaded while the welcome view
        // covered the WebView.
        if (findViewById<View>(R.id.msw_welcome).visibility == View.VISIBLE) {
            SmartWebView.webView.clearHistory()
            findViewById<View>(R.id.msw_welcome).visibility = View.GONE
            findViewById<View>(R.id.msw_view).visibility = View.VISIBLE
        }
    }



    /**
     * Does all the view setup once, from onCreate. A task that already has this activity at its
     * root makes a second instance finish before any view exists.
     */
    fun initWebView() {
        // The result callback turns the chooser's outcome into URIs for the page. A single pick
        // arrives in data, a multi-pick in clipData, and a camera capture comes back with no
        // intent, so the saved photoPath is used. Any non-OK result answers null. The callback is
        // then cleared, so each WebView request is answered once and a new chooser can start.
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                var results: Array<Uri>? = null
                val resultIntent = result.data
                if (resultIntent != null) {
                    if (resultIntent.data != null) {
                        val resultString: String? = resultIntent.dataString
                        if (resultString != null) {
                            results = arrayOf(resultString.toUri())
                        }
                    } else if (resultIntent.clipData != null) {
                        val clipData = resultIntent.clipData!!
                        results = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    }
                } else {
                    // photoPath is set to "file:" plus the temp file's absolute path in
                    // onShowFileChooser. Splitting on newlines gives one URI per line, so a single
                    // path becomes a one-element array.
                    results = SmartWebView.photoPath.split("\n").map { it.toUri() }.toTypedArray()
                }
                SmartWebView.fileChooserCallback?.onReceiveValue(results)
            } else {
                SmartWebView.fileChooserCallback?.onReceiveValue(null)
            }
            SmartWebView.fileChooserCallback = null
        }

        // 屏幕方向配置
        fun initOrientation() {
            // A non-empty "ORIENT" cookie overrides the stored default; for example, "2" locks
            // landscape. Value 5 only swaps SmartWebView.screenOrientation between 1 and 2 and
            // leaves requestedOrientation unchanged. Any other value unlocks rotation.
            val orientationStr = WebViewHelper.getCookie("ORIENT")
            val orientation =
                if (orientationStr != "") orientationStr.toInt() else SmartWebView.screenOrientation

            when (orientation) {
                1 -> requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                2 -> requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                5 -> SmartWebView.screenOrientation =
                    if (SmartWebView.screenOrientation == 1) 2 else 1

                else -> requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        initOrientation()

        // ServiceWorkerController exists only from API 24. The client is registered before any
        // page loads so that it applies to the first service worker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(InterceptServiceWorkerClient())
        }
        // When another activity sits below this one in the task, this instance closes before
        // setContentView. Every field that later code reads, including SmartWebView.webView, stays
        // unset in that case.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // Lifecycle callbacks, back handling and showMainUI all reach the view through this static
        // field, so it must be set before any page work starts.
        SmartWebView.webView = findViewById(R.id.msw_view)

        // 初始化打印 View print_view
        val printWebView: WebView = findViewById(R.id.print_view)
        // 初始化 msw_logo
        val mswLogo: ImageView = findViewById(R.id.msw_logo)
        // The logo ImageView gets a LogoDrawable built around a LogoRenderer that uses the view's
        // own context.
        val logoRenderer = LogoRenderer(mswLogo.context)
        // 设置图片显示
        mswLogo.setImageDrawable(LogoDrawable(logoRenderer))

        // 创建通知渠道
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. The channel id comes from SmartWebView and
        // uses low importance, with the name and description taken from string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = SmartWebView.notificationChannelId
            val description = getString(R.string.notification_channel_name)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = channelId?.let {
                NotificationChannel(
                    it, description, importance
                )
            }
            channel?.description = getString(R.string.notification_channel_desc)
            channel?.enableLights(true)
            channel?.enableVibration(true)
            notificationManager.createNotificationChannel(channel!!)
        }
        // Stored globally so the chrome client's progress callback can update it.
        SmartWebView.progressBar = findViewById(R.id.msw_progress)

        val handler = Handler()
        val activity = this
        val activeNetworkInfo: NetworkInfo? =
            (activity.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // The rating prompt is considered only while an active network is reported. Without one,
        // the launch is not even counted.
        if (activeNetworkInfo != null) {
            // Double-checked lazy creation, so every caller shares one RateDialogManager bound to
            // the first activity that created it.
            if (RateDialogManager.instance == null) {
                synchronized(RateDialogManager::class.java) {
                    if (RateDialogManager.instance == null) {
                        RateDialogManager.instance = RateDialogManager(activity)
                    }
                }
            }
            // 评分对话框的触发条件
            val rateManager = RateDialogManager.instance
            // The thresholds come from SmartWebView for days since install and launch count. The
            // remind interval is fixed at 2 days.
            rateManager.installDays = SmartWebView.rateInstallDays
            rateManager.launchTimes = SmartWebView.rateLaunchTimes
            rateManager.remindInterval = 2
            val rateContext = rateManager.context
            // 0 means no install date has been recorded, so the date is written on the first
            // qualifying launch only and never moved afterwards.
            if (RateDialogManager.getPreferences(rateContext).getLong("android_rate_install_date", 0L) == 0L) {
                val installEditor = RateDialogManager.getPreferences(rateContext).edit()
                installEditor.putLong("android_rate_install_date", Date().time)
                installEditor.apply()
            }
            // Every run of initWebView that reaches here adds one to the stored launch count
            // before the threshold check reads it back.
            val launchCount = RateDialogManager.getPreferences(rateContext).getInt("android_rate_launch_times", 0) + 1
            val editor = RateDialogManager.getPreferences(rateContext).edit()
            editor.putInt("android_rate_launch_times", launchCount)
            editor.apply()

            // All conditions must hold: the agree flag is still true, launches have reached the
            // threshold, enough days have passed since install, and at least 2 days have passed
            // since the remind timestamp. With launchTimes 5 and installDays 3, the fifth launch
            // shows the dialog once 3 days have passed. A missing remind timestamp of 0 passes its
            // check.
            if (RateDialogManager.getPreferences(rateContext).getBoolean("android_rate_is_agree_show_dialog", true)
                && RateDialogManager.getPreferences(rateContext).getInt("android_rate_launch_times", 0) >= rateManager.launchTimes
            ) {
                // This read and the remind read go straight to the "android_rate_pref_file"
                // preferences, not through getPreferences.
                val installDate = rateContext.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE)
                    .getLong("android_rate_install_date", 0L)
                if (Date().time - installDate >= rateManager.installDays * DateUtils.DAY_IN_MILLIS) {
                    val remindDate = rateContext.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE)
                        .getLong("android_rate_remind_interval", 0L)
                    if (Date().time - remindDate >= rateManager.remindInterval * DateUtils.DAY_IN_MILLIS) {
                        if (!activity.isFinishing) {
                            val sdkInt = Build.VERSION.SDK_INT
                            // Theme 0 selects the activity's default dialog theme. Only API 21 and
                            // 22 get CustomLollipopDialogStyle.
                            val builder = AlertDialog.Builder(
                                activity,
                                if (sdkInt != Build.VERSION_CODES.LOLLIPOP && sdkInt != Build.VERSION_CODES.LOLLIPOP_MR1) 0 else R.style.CustomLollipopDialogStyle
                            )
                            builder.setMessage(activity.getString(R.string.rate_dialog_message))
                            builder.setTitle(activity.getString(R.string.rate_dialog_title))
                            // Not cancelable, so the dialog closes only through the confirm, later
                            // or decline button listeners.
                            builder.setCancelable(false)
                            builder.setPositiveButton(
                                activity.getString(R.string.rate_dialog_ok),
                                RateConfirmListener(activity)
                            )
                            builder.setNeutralButton(
                                activity.getString(R.string.rate_dialog_cancel),
                                RateLaterListener(activity)
                            )
                            builder.setNegativeButton(
                                activity.getString(R.string.rate_dialog_no),
                                RateDeclineListener(activity, 0)
                            )
                            builder.create().show()
                        }
                    }
                }
            }
        }
        val checkInterval: Long = DateUtils.MINUTE_IN_MILLIS
        handler.postDelayed(null, checkInterval)


        val mswWebView: WebView = findViewById(R.id.msw_view)
        // These cookies pass the platform, the build details and the SDK level to the page. The
        // device block is multi-line, and trimIndent strips the shared leading spaces from each
        // line.
        WebViewHelper.setCookie("DEVICE=android")
        val deviceInfo = """
            VERSION.RELEASE : ${Build.VERSION.RELEASE}
            VERSION.INCREMENTAL : ${Build.VERSION.INCREMENTAL}
            VERSION.SDK.NUMBER : ${Build.VERSION.SDK_INT}
            BOARD : ${Build.BOARD}
            BOOTLOADER : ${Build.BOOTLOADER}
            BRAND : ${Build.BRAND}
            DISPLAY : ${Build.DISPLAY}
            FINGERPRINT : ${Build.FINGERPRINT}
            HARDWARE : ${Build.HARDWARE}
            HOST : ${Build.HOST}
            ID : ${Build.ID}
            MANUFACTURER : ${Build.MANUFACTURER}
            MODEL : ${Build.MODEL}
            PRODUCT : ${Build.PRODUCT}
            TAGS : ${Build.TAGS}
            TIME : ${Build.TIME}
            TYPE : ${Build.TYPE}
            UNKNOWN : unknown
            USER : ${Build.USER}
        """.trimIndent()

        WebViewHelper.setCookie("DEVICE_INFO=$deviceInfo")
        WebViewHelper.setCookie("DEV_API=${Build.VERSION.SDK_INT}")

        // WebView settings
        val webSettings = mswWebView.settings.apply {
            // An override replaces the WebView's default agent with SmartWebView.customUserAgent.
            // When JavaScript integration is enabled, SmartWebView.jsInterfaceName is appended
            // after a space, so an agent "UA" with interface name "N" becomes "UA N".
            val overrideUserAgent = SmartWebView.overrideUserAgent
            if (overrideUserAgent || SmartWebView.jsEnabled) {
                var userAgent = userAgentString
                if (overrideUserAgent) userAgent = SmartWebView.customUserAgent
                userAgentString =
                    if (SmartWebView.jsEnabled) "$userAgent ${SmartWebView.jsInterfaceName}" else userAgent
            }

            // JavaScript is always on, whatever SmartWebView.jsEnabled says. That flag only
            // affects the user agent.
            javaScriptEnabled = true
            saveFormData = false
            setSupportZoom(false)
            setGeolocationEnabled(false)
            allowFileAccess = true // 允许访问文件
            useWideViewPort = true
            domStorageEnabled = true
            // This lets script-opened windows proceed. Together with the later
            // mediaPlaybackRequiresUserGesture = false, media and popups need no tap.
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            databaseEnabled = true
            allowContentAccess = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            // LOAD_DEFAULT uses cached responses when HTTP cache headers allow and fetches from
            // the network otherwise.
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }

        // Disables haptic feedback on the shared WebView.
        SmartWebView.webView.isHapticFeedbackEnabled = false

        // Page downloads go to WebDownloadListener, which gets this activity.
        SmartWebView.webView.setDownloadListener(WebDownloadListener(this))

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Each bridge object is exposed to page scripts under the quoted name. AfBridge,
        // GoogleAdId and AndroidId get the application context, and WebToken gets this activity.
        mswWebView.addJavascriptInterface(AppsFlyerBridge(applicationContext), "AfBridge")
        val webTokenBridge = WebTokenBridge(this)
        mswWebView.addJavascriptInterface(webTokenBridge, "WebToken")
        // The WebToken bridge is also kept in SmartWebView so that code outside the page can reach
        // the same instance.
        SmartWebView.jsBridge = webTokenBridge
        mswWebView.addJavascriptInterface(GoogleAdIdBridge(applicationContext), "GoogleAdId")
        mswWebView.addJavascriptInterface(AndroidIdBridge(applicationContext), "AndroidId")
        window.statusBarColor = resources.getColor(R.color.black)
        // HTTPS pages may not load any HTTP subresource.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        mswWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        mswWebView.isVerticalScrollBarEnabled = false
        // Installs the client that handles routing, interception, SSL failures and error pages.
        mswWebView.webViewClient = CustomWebViewClient()

        // 初始加载
        try {
            // A null or blank homeUrl loads about:blank directly. Otherwise a UrlLoadTask fetches
            // on a new thread, and any exception from starting it is swallowed so setup continues.
            val initialUrl = SmartWebView.homeUrl
            if (initialUrl == null || initialUrl.trim().isEmpty()) {
                // 空URL时加载空白页
                utils.loadUrl("about:blank")
            } else {
                Thread(UrlLoadTask(this, initialUrl)).start()
            }
        } catch (_: Exception) {
        }

        // The chrome client answers geolocation prompts, reports progress and runs the file
        // chooser.
        mswWebView.webChromeClient = object : WebChromeClient() {
            // 拒绝网页的定位请求
            public override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Every origin is refused, and the false retain flag keeps the refusal from being
                // stored, so the page asks again next time.
                callback.invoke(origin, false, false)
            }
            public override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The loading label and the progress bar both mirror the WebView's 0–100 progress
                // value.
                val loadingText: TextView = findViewById(R.id.loading_text)
                loadingText.text = "loading(${newProgress}%)"
                SmartWebView.progressBar.progress = newProgress
                if (newProgress == 100) {
                    SmartWebView.progressBar.progress = 100
                }
            }

            // 处理文件选择器
            public override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // 检查相机权限
                if (SelfPermissionChecker.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val permissions = arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )

                    // Both checks failing requests storage and camera together. Otherwise, a
                    // failing check for code 2 is followed by a request for the storage pair, and
                    // a failing check for code 3 by a request for camera alone.
                    if (!(WebViewHelper.hasPermission(
                            2,
                            applicationContext
                        ) || WebViewHelper.hasPermission(
                            3,
                            applicationContext
                        ))
                    ) {
                        PermissionRequester.request(
                            this@MainActivity,
                            permissions, SmartWebView.permissionRequestCode
                        )
                    } else if (!WebViewHelper.hasPermission(
                            2,
                            applicationContext
                        )
                    ) {
                        PermissionRequester.request(
                            this@MainActivity,
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ), SmartWebView.permissionRequestCode
                        )

                    } else if (!WebViewHelper.hasPermission(
                            3,
                            applicationContext
                        )
                    ) {
                        PermissionRequester.request(
                            this@MainActivity,
                            arrayOf(Manifest.permission.CAMERA), SmartWebView.permissionRequestCode
                        )
                    }
                    return false
                } else {
                    // Saved for the result launcher, which answers it and then clears it.
                    SmartWebView.fileChooserCallback = filePathCallback

                    var takePictureIntent: Intent? = null
                    var takeVideoIntent: Intent? = null

                    var includeImage = false
                    var includeVideo = false

                    // 检查接受的文件类型
                    for (acceptType in fileChooserParams.acceptTypes) {
                        val splitTypes =
                            acceptType.split(", ?+".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        for (splitType in splitTypes) {
                            when (splitType) {
                                "*/*" -> {
                                    includeImage = true
                                    includeVideo = true
                                }

                                "image/*" -> includeImage = true
                                "video/*" -> includeVideo = true
                            }
                        }
                    }

                    // A page that gives no accept types is treated as accepting both images and
                    // video.
                    if (fileChooserParams.acceptTypes.size == 0) {
                        includeImage = true
                        includeVideo = true
                    }

                    if (includeImage) {
                        takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // A temp file and output URI are added only when some app can handle image
                        // capture.
                        if (takePictureIntent.resolveActivity(applicationContext.packageManager) != null) {
                            var photoFile: File? = null

                            try {
                                // The file goes in the app-specific Pictures directory. The
                                // "$packageName.provider" authority must match a FileProvider
                                // declared in the manifest, or getUriForFile throws.
                                photoFile = File.createTempFile(
                                    ("file_" + SimpleDateFormat("yyyy_mm_ss").format(Date()) + "_"),
                                    ".jpg", applicationContext.getExternalFilesDir(
                                        Environment.DIRECTORY_PICTURES
                                    )
                                )
                                takePictureIntent.putExtra("PhotoPath", SmartWebView.photoPath)
                            } catch (_: IOException) {
                            }

                            if (photoFile != null) {
                                // Kept with a "file:" prefix, because the result launcher turns
                                // this string straight into URIs when the camera returns no
                                // intent.
                                SmartWebView.photoPath = "file:" + photoFile.absolutePath
                                takePictureIntent.putExtra(
                                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                        applicationContext, "$packageName.provider", photoFile
                                    )
                                )
                            } else {
                                // If the temp file cannot be created, the camera option is dropped
                                // instead of being launched with nowhere to write.
                                takePictureIntent = null
                            }
                        }
                    }

                    if (includeVideo) {
                        takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        if (takeVideoIntent.resolveActivity(applicationContext.packageManager) != null) {
                            var videoFile: File? = null
                            try {
                                videoFile = File.createTempFile(
                                    ("file_" + SimpleDateFormat("yyyy_mm_ss").format(Date()) + "_"),
                                    ".3gp", applicationContext.getExternalFilesDir(
                                        Environment.DIRECTORY_PICTURES
                                    )
                                )
                            } catch (_: IOException) {
                            }

                            if (videoFile != null) {
                                // The video capture path is kept separately in
                                // SmartWebView.videoPath.
                                SmartWebView.videoPath = "file:" + videoFile.absolutePath
                                takeVideoIntent.putExtra(
                                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                        applicationContext, "$packageName.provider", videoFile
                                    )
                                )
                            } else {
                                takeVideoIntent = null
                            }
                        }
                    }

                    // The document picker's MIME filter comes from SmartWebView.acceptType, not
                    // from the page's accept list. Multiple selection is allowed, which is why the
                    // launcher also reads clipData.
                    val fileSelectionIntent: Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = SmartWebView.acceptType
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }

                    // Only capture intents that survived the checks above are offered; the list is
                    // empty when neither did.
                    val chooserIntents: MutableList<Intent> = when {
                        takePictureIntent != null && takeVideoIntent != null -> mutableListOf(
                            takePictureIntent,
                            takeVideoIntent
                        )

                        takePictureIntent != null -> mutableListOf(takePictureIntent)
                        takeVideoIntent != null -> mutableListOf(takeVideoIntent)
                        else -> mutableListOf()
                    }

                    // The chooser shows the document picker with the capture intents listed beside
                    // it as extra choices.
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, fileSelectionIntent)
                        putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser))
                        putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            chooserIntents.toTypedArray()
                        )
                    }

                    // Returning true promises the WebView that filePathCallback will be answered,
                    // which the result launcher does for every outcome.
                    activityResultLauncher.launch(chooserIntent)
                    return true
                }
            }

        }
    }

    // 保存文件到 Downloads 目录
    fun saveToDownloads(data: ByteArray, fileName: String, mimeType: String): Boolean {
        // The file is written through MediaStore into the public Downloads collection, which needs
        // API 29. Earlier versions, a null URI or stream, and any exception all give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                val uri = contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
                )

                if (uri != null) {
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(data)
                        outputStream.flush()
                        // Returning from inside use still closes the stream. true is returned only
                        // after the write and flush succeed.
                        return true
                    }
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    // 同步等待版本接口结果，结束后总会在UI线程执行 runnable 一次
    fun getVersion(runnable: Runnable?) {
        try {
            val requestBody = "{}"
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val params = arrayOf(
                // 头部参数
                arrayOf("Pt-mac-type", "app-android"),
            )
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(
                HttpPostTask(requestBody, params, 1)
            )
            // shutdown lets the executor's thread end after this task. It does not cancel the
            // task, so future.get still waits for the response.
            executor.shutdown()
            val result = future.get()

            // The update check parses its own copy of the response on another thread and does not
            // hold up the parsing below.
            getVersionDialog(result)
            MTPushPrivatesApi.init(this)
            val jsonObject = JSONObject(result)
            // A missing "data" key throws here. The outer catch then skips the push and URL setup
            // and goes straight to the finally block.
            val jsonData = jsonObject["data"] as JSONObject?
            if (null != jsonData) {
                if (jsonData.has("jiguangParam")) {
                    jiguangConfig = jsonData["jiguangParam"] as JSONObject?
                    if (null != jiguangConfig) {
                        try {
                            // An app-key failure is swallowed on its own, so "is_pop_jiguang" is
                            // still read afterwards.
                            MTCorePrivatesApi.configAppKey(
                                this@MainActivity, jiguangConfig?.getString("appKey")
                            )
                        } catch (_: Exception) {
                        }
                    }
                    if (jiguangConfig!!.has("is_pop_jiguang")) {
                        jiguangPopFlag = jiguangConfig!!.getInt("is_pop_jiguang")
                    }
                } else {
                    jiguangConfig = null
                    jiguangPopFlag = 0
                }
                // A server list replaces SmartWebView.urlList and resets usedUrlList to an empty
                // array. Its first entry becomes homeUrl, so a list [A, B] makes initWebView start
                // at A. An empty list leaves homeUrl unchanged.
                if (jsonData.has("serverUrlList")) {
                    // URL 列表处理逻辑开始
                    SmartWebView.urlList = jsonData["serverUrlList"] as JSONArray?
                    val localUrlList = SmartWebView.urlList
                    SmartWebView.usedUrlList = JSONArray()
                    // 检查 localUrlList 是否非空且至少有一个元素
                    if (localUrlList != null && localUrlList.length() > 0) {
                        SmartWebView.homeUrl = localUrlList.getString(0)
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // Called from onCreate on the UI thread, runOnUiThread runs the runnable immediately,
            // before getVersion returns.
            if (runnable != null) runOnUiThread(runnable)
        }
    }

    fun getVersionDialog(result: String) {
        // Runs on its own thread so that parsing never waits on the UI.
        Thread(UpdateCheckTask(this, result)).start()
    }


    /**
     * Reads the update fields from the "data" object. currentVersion, isForceUpdate and
     * apkDownloadUrl are required, and a missing one raises JSONException, which ends the task
     * silently with no dialog. updateLog is optional.
     */
    private class UpdateCheckTask(
        private val activity: MainActivity,
        private val responseResult: String
    ) : Runnable {
        override fun run() {
            try {
                // 解析 版本更新检查
                val jsonData = JSONObject(responseResult).getJSONObject("data")

                // 提取版本信息
                val serverVersion = jsonData.getString("currentVersion")

                val updateLog = if (jsonData.has("updateLog")) {
                    jsonData.getString("updateLog")
                } else {
                    null
                }
                val isForceUpdate = jsonData.getString("isForceUpdate")
                val downloadUrl = jsonData.getString("apkDownloadUrl")

                // 在UI线程中执行UI操作
                activity.runOnUiThread(
                    UpdateDialogRunnable(
                        this,
                        serverVersion,
                        updateLog,
                        isForceUpdate,
                        downloadUrl
                    )
                )
            } catch (_: JSONException) {
            }
        }

        // 在UI线程显示更新对话框
        private class UpdateDialogRunnable(
            private val task: UpdateCheckTask,
            private val currentVersion: String,
            private val updateLog: String?,
            private val isForceUpdate: String,
            private val downloadUrl: String
        ) : Runnable {

            /**
             * Any difference from BuildConfig.VERSION_NAME shows the dialog, higher or lower.
             * "1.0.2" against "1.0.3" triggers it, and so does "1.0.3" against "1.0.2".
             */
            override fun run() {
                // 比较版本号
                if (BuildConfig.VERSION_NAME != currentVersion) {
                    val dialog = Dialog(task.activity)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_layout_down)
                    // Not cancelable, so back or an outside tap cannot dismiss it. Only the
                    // buttons close it.
                    dialog.setCancelable(false)

                    val vLog: TextView = dialog.findViewById(R.id.update_log_text)
                    vLog.text = updateLog

                    // A transparent, full-screen window with the activity dimmed to 60% behind it.
                    // DialogWindowStyler is applied only from API 22.
                    val window = dialog.window
                    if (window != null) {
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        window.setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT
                        )
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        window.setDimAmount(0.6f)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            DialogWindowStyler.apply(window)
                        }
                    }

                    val btn = dialog.findViewById<Button>(R.id.canel)
                    // "1" hides the cancel button, leaving update as the only action; the exit
                    // listener sits on the hidden button. Any other value shows cancel, which only
                    // dismisses the dialog.
                    if (isForceUpdate == "1") {
                        btn.visibility = View.GONE
                        btn.setOnClickListener(ExitOnClickListener(this))
                    } else {
                        btn.visibility = View.VISIBLE
                        btn.setOnClickListener(CancelOnClickListener(dialog))
                    }

                    val btnUpdate = dialog.findViewById<Button>(R.id.update)
                    btnUpdate.setOnClickListener(UpdateOnClickListener(this))
                    dialog.show()
                }
            }

            private class ExitOnClickListener(
                private val runnable: UpdateDialogRunnable
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Finishes the activity that owns the dialog.
                    runnable.task.activity.finish()
                }
            }

            private class CancelOnClickListener(
                private val dialog: Dialog
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            }

            private class UpdateOnClickListener(
                private val runnable: UpdateDialogRunnable
            ) : View.OnClickListener {
                /**
                 * Builds the download configuration and hands it to VersionService. The content
                 * bundle carries the download URL and the update log. The download runs in the
                 * foreground with a notification, and a missing file name, icon or path is filled
                 * in before the service starts.
                 */
                override fun onClick(v: View?) {
                    // 启动版本更新下载
                    val updateManager = UpdateChecker(runnable.task.activity)
                    val versionParams = UpdateUiData(0)

                    val uiData = Bundle().apply {
                        putString("download_url", runnable.downloadUrl)
                        putString("content", runnable.updateLog)
                        putString("title", "")
                    }

                    versionParams.bundle = uiData

                    val versionBuilder = DownloadConfig(0)
                    versionBuilder.apply {
                        uiConfig = versionParams
                        notificationConfig = NotificationConfig()
                        runForeground = true
                        showDownloadNotification = true

                        if (fileName == null) {
                            // A missing file name defaults to the package name with its dots
                            // removed, so "com.a.b" becomes "comab".
                            fileName = updateManager.context.applicationContext.packageName.replace(".", "")
                        }

                        // An icon resource of 0 means none was set, so the application's own icon
                        // is used. If the package lookup fails, the value stays 0.
                        if (notificationConfig.iconRes == 0) {
                            val packageManager = updateManager.context.packageManager
                            try {
                                val info = packageManager.getApplicationInfo(
                                    updateManager.context.packageName, PackageManager.GET_META_DATA
                                )
                                notificationConfig.iconRes = info.icon
                            } catch (_: PackageManager.NameNotFoundException) {
                            }
                        }

                        // When no path was set, it is chosen by storage state. Mounted external
                        // storage on API 29+ uses the app-specific Downloads directory, mounted
                        // storage below 29 uses the external cache, and anything else uses
                        // internal filesDir. Each choice ends in "AllenVersionPath/", and the
                        // directory is created if it is missing.
                        val cachePath = if (downloadPath == null) {
                            val productCacheDir: String? =
                                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        (updateManager.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath) + "/AllenVersionPath/"
                                    } else {
                                        updateManager.context.externalCacheDir.toString() + "/AllenVersionPath/"
                                    }
                                } else {
                                    updateManager.context.filesDir.absolutePath + "/AllenVersionPath/"
                                }
                            File(productCacheDir).apply {
                                if (!exists()) mkdirs()
                            }
                            productCacheDir
                        } else null

                        // cachePath is non-null exactly when downloadPath was null, so the
                        // double-bang only runs in that case.
                        downloadPath = downloadPath ?: cachePath!!
                        // Guarantees one trailing separator: ".../AllenVersionPath" gains a "/",
                        // and a path that already ends in one is unchanged.
                        downloadPath = when {
                            downloadPath!!.endsWith(File.separator) -> downloadPath
                            else -> downloadPath + File.separator
                        }
                    }

                    // 启动更新服务
                    val applicationContext = updateManager.context.applicationContext
                    // The context and configuration are placed in UpdateServiceState before the
                    // service intent is sent, so they are in place when VersionService starts.
                    UpdateServiceState.context = applicationContext
                    UpdateServiceState.builder = versionBuilder
                    val intent = Intent(applicationContext, VersionService::class.java)
                    // From API 26, a foreground download is started through
                    // ForegroundServiceStarter, because background apps may not use plain
                    // startService there.
                    if (versionBuilder.runForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundServiceStarter.start(applicationContext, intent)
                    } else {
                        applicationContext.startService(intent)
                    }
                }
            }
        }
    }

    fun handleDataUrlDownload(dataUrl: String, url: String, mimeType: String) {
        // 在后台线程中处理
        Thread(DataUrlDownloadTask(this, url, dataUrl, 1)).start()
    }

    // 不拦截任何 Service Worker 请求
    private class InterceptServiceWorkerClient : ServiceWorkerClient() {
        /**
         * Returning null lets every service worker request go to the network unchanged.
         */
        override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
            return null
        }
    }

    /**
     * Controls how the WebView routes, filters and recovers from page loads.
     */
    private inner class CustomWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        override fun onPageFinished(view: WebView?, url: String?) {
        }

        /**
         * The WebView calls this off the UI thread for every request. blob: and data: URLs pass
         * through untouched. URLs containing any of the file-save keywords get an empty text/plain
         * response without being fetched. Everything else, including URLs whose check throws, gets
         * default handling.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest
        ): WebResourceResponse? {
            try {
                val url = request.url.toString()

                // 允许 blob: 和 data: 请求通过
                if (url.startsWith("blob:") || url.startsWith("data:")) {
                    return super.shouldInterceptRequest(view, request)
                }

                // 拦截特定的文件保存API请求
                if (url.contains("showSaveFilePicker") ||
                    url.contains("createWritableFile") ||
                    url.contains("file-save") ||
                    url.contains("filesave")
                ) {
                    return WebResourceResponse("text/plain", "utf-8", null)
                }

            } catch (_: Exception) {
                // 静默处理异常
            }
            return super.shouldInterceptRequest(view, request)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // Any certificate error cancels the load; no SSL error is ever allowed through.
            handler.cancel()
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // The error toast is shown, the welcome view is swapped for the WebView, and the
            // failed page is replaced by the bundled error page.
            Toast.makeText(
                applicationContext,
                getString(R.string.went_wrong), Toast.LENGTH_SHORT
            ).show()
            findViewById<View>(R.id.msw_welcome).visibility = View.GONE
            findViewById<View>(R.id.msw_view).visibility = View.VISIBLE
            utils.loadUrl("file:///android_asset/error.html")
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?, request: WebResourceRequest?
        ): Boolean {
            // From API 24, redirects and same-host links stay in the WebView, and a link to
            // another host opens in an external app. A page at host H stays inside when it links
            // to H and leaves when it links to G. The later branches run only when the current
            // page URL or the request is missing. If an exception is thrown, for example when no
            // app can open the link, false lets the WebView load it itself.
            try {
                val context = this@MainActivity

                // isRedirect 等方法需要 API 24
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (request?.isRedirect == true) {
                        return false // let the WebView handle the redirect itself
                    }
                    val originalUrl = view?.url
                    if (originalUrl != null && request != null) {
                        // 检查当前URL的主机名
                        val originalUri = originalUrl.toUri()
                        val requestUri = request.url
                        val originalHost = originalUri.host
                        // 获取目标地址的主机名
                        val newHost = requestUri.host
                        // 主机名相同时由 WebView 加载，否则交给外部应用
                        if (originalHost != null && originalHost == newHost) {
                            return false // let my WebView load the page
                        }

                        val intent = Intent(Intent.ACTION_VIEW, requestUri) //启动浏览器
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //在新任务中打开
                        context.startActivity(intent) //启动浏览器
                        return true
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // With no current URL, a link that came from a user gesture opens externally.
                    if (request?.hasGesture() == true) {
                        // 用户手动点击外部链接
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        return true
                    }
                }

                // Any other request is loaded by hand, and true stops the WebView from loading it
                // a second time.
                view?.loadUrl(request?.url.toString())
                return true

            } catch (e: Exception) {
                return false
            }
        }
    }

    override fun onBackPressed() {
        try {
            // WebView history is walked back first, and the activity's normal back action runs
            // only when there is nothing left to go back to.
            if (SmartWebView.webView.canGoBack()) {
                SmartWebView.webView.goBack()
                return
            }
            super.onBackPressed()
        } catch (_: ArithmeticException) {
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    @SuppressLint("SetJavaScriptEnabled", "WrongViewCast", "JavascriptInterface", "MissingInflatedId")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            CrashHandler.getInstance().init(this)
            // 使用 runnable 来处理后续操作
            getVersion(Runnable { this.initWebView() })
        } catch (_: Exception) {
            initWebView()
        }
    }

    public override fun onPause() {
        super.onPause()
        // Pauses the shared WebView along with the activity.
        SmartWebView.webView.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Navigation history comes back from the same bundle that onSaveInstanceState filled.
        SmartWebView.webView.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the shared WebView. From API 23 the recents entry gets the app name, the
        // launcher icon and the color that com.appsflyer.a.a(this) returns, which the
        // three-argument TaskDescription constructor takes as its primary color.
        SmartWebView.webView.onResume()
        // 设置任务描述
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            (ActivityManager.TaskDescription(
                getString(R.string.app_name),
                bitmap,
                com.appsflyer.a.a(this)
            )).let {
                setTaskDescription(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Puts the WebView's navigation history into the activity's bundle, to be read back in
        // onRestoreInstanceState.
        SmartWebView.webView.saveState(outState)
    }

    /**
     * Permission results are ignored. After a grant, the file chooser opens only when the page
     * asks again.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
    }
}
