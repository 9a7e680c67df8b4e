package com.ixlalio.star

import Dart
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        app = RuntimeEnvironment.getApplication() as CustomApplication
        dart = Dart()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }
        val filter = IntentFilter("buy.success").apply { addAction("download.change"); addAction("play.state.change") }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
    }

    @Test
    fun backHomeStartsHomeFromTheCurrentActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(activity, FlutterBoost.instance().currentActivity())
        assertEquals(listOf(true), dart.invoke(channel, "backHome"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun buySuccessBroadcastsTheProductIdAsLong() {
        dart.executor.invokeFromDart(channel, "buySuccess", 42, Ignore)
        Dart.idleUntil(100) { false }
        assertEquals(42L, broadcasts.single().getLongExtra("product_id", 0))
    }
}

object Ignore : MethodChannel.Result {
    override fun success(result: Any?) {}
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
    override fun notImplemented() {}
}
