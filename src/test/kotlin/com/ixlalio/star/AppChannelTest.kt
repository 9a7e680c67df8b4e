/*
 * Tests the app's main method channel running under CustomApplication. Dart calls start activities
 * or send local broadcasts. The analytics bridge is observed through the log. The channel replies
 * with a channel name and a product flag. The application's invoke helpers call back into Dart. A
 * local receiver registered before each test collects three broadcast actions in arrival order.
 * Calls whose reply does not matter go through the executor with Ignore, and dart.invoke is used
 * where the reply list is checked.
 */
package com.ixlalio.star

import Dart
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    private val channel = "com.ixlalio.star/method"
    private lateinit var app: CustomApplication
    private lateinit var dart: Dart
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        // The cast only holds if Robolectric builds CustomApplication as the application.
        app = RuntimeEnvironment.getApplication() as CustomApplication
        dart = Dart()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }
        val filter = IntentFilter("buy.success").apply { addAction("download.change"); addAction("play.state.change") }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
    }

    private fun call(method: String, arguments: Any?) {
        // Sends the call straight to the channel handler as if it came from Dart, and discards the
        // result.
        dart.executor.invokeFromDart(channel, method, arguments, Ignore)
    }

    @Test
    fun backHomeStartsHomeFromTheCurrentActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // backHome starts a main intent with the home category from the current activity and
        // replies true.
        assertEquals(listOf(true), dart.invoke(channel, "backHome"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun localBroadcastsCarryTheirExtras() {
        call("buySuccess", 42)
        // A non-list argument sends nothing, so four calls give only three broadcasts.
        call("invokeCheckDownloadProgress", "not a list")
        call("invokeCheckDownloadProgress", listOf(7, 55L))
        call("invokeCheckPlayStatus", listOf("9", true))
        // Local broadcasts are delivered on the main looper, so it is drained before the intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("buy.success", "download.change", "play.state.change"), broadcasts.map { it.action })
        // Types are converted on the way: 42 becomes a Long product_id, 7 becomes a Long id, 55L
        // becomes an Int progress, and the string "9" is parsed into a Long id.
        assertEquals(42L, broadcasts[0].getLongExtra("product_id", 0))
        assertEquals(7L, broadcasts[1].getLongExtra("id", 0))
        assertEquals(55, broadcasts[1].getIntExtra("progress", 0))
        assertEquals(9L, broadcasts[2].getLongExtra("id", 0))
        assertTrue(broadcasts[2].getBooleanExtra("isPlay", false))
    }

    @Test
    fun starAnalyticsReachesTheSdk() {
        ShadowLog.clear()
        // Each list is an analytics method name followed by its arguments. CountEvent pairs the
        // values after the event name into key/value entries and drops an odd leftover, and with
        // no values after the name it logs nothing. onEvent becomes a CountEvent keyed by its own
        // name, with the number as the value.
        call("StarAnalytics", listOf("setChannel", "store"))
        call("StarAnalytics", listOf("onPageStart", "home"))
        call("StarAnalytics", listOf("onPageEnd", "home"))
        call("StarAnalytics", listOf("CountEvent", "click", "k1", "v1", "dropped"))
        call("StarAnalytics", listOf("CountEvent", "tooShort"))
        call("StarAnalytics", listOf("onEvent", "share", 3))
        call("StarAnalytics", listOf("LoginEvent", "wechat", true, "k", "v"))
        assertEquals(
            listOf("setChannel store", "onPageStart home", "onPageEnd home", "onEvent CountEvent click {k1=v1}",
                "onEvent CountEvent share {share=3}", "onEvent LoginEvent wechat true {k=v}"),
            ShadowLog.getLogsForTag("JAnalytics").map { it.msg }
        )
    }

    @Test
    fun repliesAndTheMarketIntent() {
        // Both replies come wrapped in a one-item list.
        assertEquals(listOf("developer-default"), dart.invoke(channel, "getChannelName"))
        assertEquals(listOf(true), dart.invoke(channel, "isProduct"))
        // upgrade-app opens the market page for the app's package from the application context,
        // which is why NEW_TASK is set.
        call("upgrade-app", null)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.ixlalio.star"), intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun invokeCallsReachDartInTheirOrders() {
        // The expected list below gives the order and types Dart receives. For example,
        // invokeGetH5Json(1, 2, 3) sends [1L, 3L, 2], booleans go out as 1 or 0, and the 1500
        // passed to invokeUploadReport arrives as 2.0.
        app.invokeUploadReport(1, 2, 3, 40, 1500)
        app.invokeGetH5Json(1, 2, 3, Ignore)
        app.invokeManuscriptAuth(1, 2, 3, Ignore)
        app.invokePlayStatus(1, 2, 3, Ignore)
        app.invokeCollect(1, 2, 3, 1, Ignore)
        app.invokeNoteList(1, 2, 3, "ext", true, Ignore)
        app.invokeLike(5, false, Ignore)
        app.invokeSyncJs("/js")
        // Calls to Dart are recorded as MethodCall objects in the order they were sent.
        val calls = dart.messages(channel).map { (it as MethodCall).method to it.arguments }
        assertEquals(
            listOf(
                "uploadReport" to listOf<Any>(1L, 2, 3L, 40, 2.0), "getH5JsonStr" to listOf<Any>(1L, 3L, 2),
                "manuscriptAuth" to listOf<Any>(1L, 3L, 2), "playStatus" to listOf<Any>(1L, 2, 3L),
                "collect" to listOf<Any>(1L, 2, 3L, 1), "noteList" to listOf(1L, 2, 3L, "ext", 1),
                "like" to listOf(5, 0), "syncJs" to "/js"
            ), calls
        )
    }

    @Test
    fun aUrlOpenedByDartStartsItsActivity() {
        // Opening a URL becomes an ACTION_VIEW intent limited to the app's package. The params are
        // appended to the URI as a query and also attached as a serializable HashMap.
        FlutterBoost.instance().open("app://course/detail", mapOf("id" to 12))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("app://course/detail?id=12"), intent.data)
        assertEquals("com.ixlalio.star", intent.`package`)
        assertEquals(hashMapOf("id" to 12), intent.getSerializableExtra("urlParams"))
    }
}

/**
 * A result that discards every outcome, for calls whose reply the tests do not check.
 */
object Ignore : MethodChannel.Result {
    override fun success(result: Any?) {}
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
    override fun notImplemented() {}
}
