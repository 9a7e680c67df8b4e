/*
 * Sets up analytics and a FlutterBoost engine when the process starts, and connects native code
 * and Flutter over one shared method channel. The channel is built inside the callback object
 * handed to the FlutterBoost config builder. Its handler turns Dart calls into local broadcasts,
 * analytics events, launcher or app-store intents, or direct replies. In the other direction, the
 * invoke* methods pack native values into argument lists and send them to Dart over that same
 * channel, so they silently do nothing until the callback has created it. Navigation requests
 * coming from FlutterBoost go through UrlOpener to Router.
 */
package com.ixlalio.star

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.LoginEvent
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.Utils
import com.ixlalio.star.service.MediaService
import helper.ActivityHelper
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.MethodChannel
import log.Logger
import player.PlayerClassProvider
import router.NumberConverter
import router.Router
import tracker.ActivityTracker

/**
 * Also serves as the PlayerClassProvider, so code that asks the application for a player class
 * receives MediaService.
 */
class CustomApplication : Application(), PlayerClassProvider {
    companion object {
        /**
         * Set first thing in onCreate; reading it before the application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var CONTEXT: Context
    }

    object UrlOpener : w3.d {
        /**
         * The requestCode argument is ignored, so results cannot be routed back to a caller
         * through this path.
         */
        override fun a(
                context: Context,
                url: String,
                urlParams: Map<String, Any>?,
                requestCode: Int,
                exts: Map<String, Any>?
        ) {
            // The params are merged into the URL by Utils.assembleUrl and are also passed
            // separately, so Router sees them both ways.
            Router.open(context, Utils.assembleUrl(url, urlParams), urlParams, exts)
        }
    }

    /**
     * These strings are the Dart-side method names for native-to-Flutter calls and must match the
     * names the Flutter handler expects exactly.
     */
    private val invokeGetH5Json = "getH5JsonStr"
    private val invokeGetH5Data = "getH5JsonData"
    private val invokeManuscriptAuth = "manuscriptAuth"
    private val invokeUploadReport = "uploadReport"
    private val invokePlayStatus = "playStatus"
    private val invokeDownload = "download"
    private val invokeCollect = "collect"
    private val invokeNoteList = "noteList"
    private val invokeLike = "like"
    private val invokeSyncJs = "syncJs"

    /**
     * Stays null until the builder callback c() runs; after that, each later run of c() replaces
     * it with a fresh channel and handler.
     */
    var methodChannel: MethodChannel? = null

    override fun getPlayerClass(): Class<*> {
        return MediaService::class.java
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before any library initialisation so that code reached from the calls below can
        // already read CONTEXT.
        CONTEXT = this

        //极光初始化
        JAnalyticsInterface.init(this)
        JAnalyticsInterface.setDebugMode(false)
        JAnalyticsInterface.initCrashHandler(this)
        Logger.setLevel(Log.DEBUG)

        val flutterBoost = FlutterBoost.instance()
        // flutterBoost的初始化参数
        val config = FlutterBoost.ConfigBuilder(this, UrlOpener)
                .k(true)
                .n(FlutterBoost.ConfigBuilder.m)
                .m(FlutterView.RenderMode.texture)
                .l(object : FlutterBoost.b {
                    override fun c() {
                        val current = FlutterBoost.instance().currentActivity()
                        ActivityHelper.prepare(current)
                        ActivityTracker.track(current)
                        // The channel name must match the one used on the Dart side, and the
                        // channel is bound to the messenger of the shared FlutterBoost engine.
                        methodChannel = MethodChannel(FlutterBoost.instance().engineProvider().binaryMessenger, "com.ixlalio.star/method")
                        methodChannel?.setMethodCallHandler { call, result ->
                            when (call.method) {
                                "backHome" -> {
                                    backHome(FlutterBoost.instance().currentActivity())
                                    // Replies true after startActivity returns; it does not wait
                                    // for the home screen to appear.
                                    result.success(true)
                                }
                                "buySuccess" -> {
                                    val intent = Intent("buy.success")
                                    // The Dart argument may arrive as Int or Long, so
                                    // NumberConverter turns it into a Long product id for
                                    // receivers of "buy.success".
                                    intent.putExtra("product_id", NumberConverter.toLong(call.arguments))
                                    LocalBroadcastManager.getInstance(applicationContext)
                                            .sendBroadcast(intent)
                                }
                                "invokeCheckDownloadProgress" -> {
                                    val p = call.arguments
                                    // Expects [id, progress]. Any other shape sends no broadcast,
                                    // but the call is still answered with null.
                                    if (p is List<*>) {
                                        val id = NumberConverter.toLong(p[0])
                                        // Progress is read as a Long and then narrowed to Int,
                                        // because receivers read the "progress" extra as an Int.
                                        val progress = NumberConverter.toLong(p[1]).toInt()
                                        val intent = Intent("download.change")
                                        intent.putExtra("id", id)
                                        intent.putExtra("progress", progress)
                                        LocalBroadcastManager.getInstance(applicationContext)
                                                .sendBroadcast(intent)
                                    }
                                    result.success(null)
                                }
                                "StarAnalytics" -> {
                                    val p = call.arguments
                                    if (p is List<*>) {
                                        // Element 0 selects the analytics action. The remaining
                                        // elements are that action's arguments, read by position.
                                        val method = p[0]
                                        if (method == "setChannel") {
                                            val channel = p[1].toString()
                                            JAnalyticsInterface.setChannel(applicationContext, channel)
                                        } else if (method == "onPageStart") {
                                            val page = p[1].toString()
                                            JAnalyticsInterface.onPageStart(applicationContext, page)
                                        } else if (method == "onPageEnd") {
                                            val page = p[1].toString()
                                            JAnalyticsInterface.onPageEnd(applicationContext, page)
                                        } else if (method == "CountEvent") {
                                            if (p.size > 2) {
                                                val event = CountEvent(p[1].toString())
                                                var i = 2
                                                // Key/value pairs begin at index 2, and a trailing
                                                // unpaired element is dropped. Example: [CountEvent,
                                                // name, k1, v1, k2] has size 5; i=2 adds (k1,v1);
                                                // then i=4 fails 4<=3, so k2 is ignored.
                                                while (i <= p.size - 2) {
                                                    event.addKeyValue(p[i].toString(), p[i + 1].toString())
                                                    i += 2
                                                }
                                                JAnalyticsInterface.onEvent(applicationContext, event)
                                            }
                                        } else if (method == "onEvent") {
                                            if (p.size > 2) {
                                                val event = CountEvent(p[1].toString())
                                                // The event name p[1] is reused as the single key,
                                                // with p[2] as its value, so ["onEvent","play","x"]
                                                // records event "play" with play=x.
                                                event.addKeyValue(p[1].toString(), p[2].toString())
                                                JAnalyticsInterface.onEvent(applicationContext, event)
                                            }
                                        } else if (method == "LoginEvent") {
                                            // p[2] must be a Boolean login result, otherwise the
                                            // cast throws. Extra key/value pairs start at index 3
                                            // and follow the same pairing rule as CountEvent.
                                            val event = LoginEvent(p[1].toString(), p[2] as Boolean)
                                            if (p.size > 3) {
                                                var i = 3
                                                while (i <= p.size - 2) {
                                                    event.addKeyValue(p[i].toString(), p[i + 1].toString())
                                                    i += 2
                                                }
                                            }
                                            JAnalyticsInterface.onEvent(applicationContext, event)
                                        }
                                    }
                                    result.success(null)
                                }
                                "invokeCheckPlayStatus" -> {
                                    val p = call.arguments
                                    if (p is List<*>) {
                                        val id = NumberConverter.toLong(p[0])
                                        val isPlay = p[1]
                                        val intent = Intent("play.state.change")
                                        intent.putExtra("id", id)
                                        // isPlay must be a Boolean, otherwise the cast throws
                                        // before any broadcast is sent.
                                        intent.putExtra("isPlay", isPlay as Boolean)
                                        LocalBroadcastManager.getInstance(applicationContext)
                                                .sendBroadcast(intent)
                                    }
                                    result.success(null)
                                }
                                "getChannelName" -> {
                                    val ai = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
                                    // Reads the JPUSH_CHANNEL meta-data entry from the manifest. A
                                    // missing entry is returned to Dart as an empty string rather
                                    // than null.
                                    val value = ai.metaData.getString("JPUSH_CHANNEL")
                                    result.success(value ?: "")
                                }
                                "isProduct" -> {
                                    // Always answers true, whatever the build.
                                    result.success(true)
                                }
                                "upgrade-app" -> {
                                    try {
                                        val uri = Uri.parse("market://details?id=$packageName")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // NEW_TASK is required because the activity is started
                                        // from the Application context rather than from an
                                        // Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    } catch (e: Exception) {
                                        Toast.makeText(this@CustomApplication, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show()
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    }

                    override fun a() {}

                    override fun b() {}

                    override fun d() {}
                })
                .build()
        flutterBoost.p(config)
    }

    fun invokeUploadReport(productId: Long, productType: Int, chapterId: Long, percentage: Int, duration: Long) {
        // Duration arrives in milliseconds and is sent as whole seconds rounded up, as a Double.
        // Example: 1500 ms gives 1.5, and ceil gives 2.0.
        methodChannel?.invokeMethod(invokeUploadReport, listOf(productId, productType, chapterId, percentage, Math.ceil(duration / 1000.0)))
    }

    fun invokeGetH5Json(productId: Long, productType: Int, chapterId: Long, callback: MethodChannel.Result) {
        // Unlike the play, download and collect calls, this list puts chapterId before
        // productType, and Dart reads it by position. The callback receives Dart's reply.
        methodChannel?.invokeMethod(invokeGetH5Json, listOf(productId, chapterId, productType), callback)
    }

    fun invokeGetH5Data(args: String, callback: MethodChannel.Result) {
        // The string is passed through unchanged as the sole argument, not wrapped in a list.
        methodChannel?.invokeMethod(invokeGetH5Data, args, callback)
    }

    fun invokeManuscriptAuth(productId: Long, productType: Int, chapterId: Long, callback: MethodChannel.Result) {
        // Uses the same productId, chapterId, productType order as invokeGetH5Json.
        methodChannel?.invokeMethod(invokeManuscriptAuth, listOf(productId, chapterId, productType), callback)
    }

    fun invokePlayStatus(productId: Long, productType: Int, chapterId: Long, callback: MethodChannel.Result) {
        methodChannel?.invokeMethod(invokePlayStatus, listOf(productId, productType, chapterId), callback)
    }

    fun invokeDownload(productId: Long, productType: Int, chapterId: Long, callback: MethodChannel.Result) {
        methodChannel?.invokeMethod(invokeDownload, listOf(productId, productType, chapterId), callback)
    }

    fun invokeCollect(productId: Long, productType: Int, chapterId: Long, isCancel: Int, callback: MethodChannel.Result) {
        // isCancel is forwarded as the raw Int, unlike the Boolean flags elsewhere, which are
        // converted to 1 or 0.
        methodChannel?.invokeMethod(invokeCollect, listOf(productId, productType, chapterId, isCancel), callback)
    }

    fun invokeNoteList(productId: Long, productType: Int, chapterId: Long, extItem: String, isLatest: Boolean, callback: MethodChannel.Result) {
        // isLatest is sent as 1 or 0 rather than a Boolean, and extItem sits between chapterId and
        // the flag.
        methodChannel?.invokeMethod(invokeNoteList, listOf(productId, productType, chapterId, extItem, if (isLatest) 1 else 0), callback)
    }

    fun invokeLike(commentId: Int, isLike: Boolean, callback: MethodChannel.Result) {
        methodChannel?.invokeMethod(invokeLike, listOf(commentId, if (isLike) 1 else 0), callback)
    }

    fun invokeSyncJs(dirPath: String) {
        // Fire-and-forget: no result callback is registered, so Dart's reply is discarded.
        methodChannel?.invokeMethod(invokeSyncJs, dirPath)
    }

    fun backHome(currentActivity: Activity) {
        // An ACTION_MAIN intent in CATEGORY_HOME opens the launcher, sending this app to the
        // background without finishing its activities.
        val intent = Intent(Intent.ACTION_MAIN)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addCategory(Intent.CATEGORY_HOME)
        currentActivity.startActivity(intent)
    }
}
