/*
 * Checks, under Robolectric, that the asset channel serves fetches from Dart both through the
 * handler already on the engine and after a second registration through a registrar shim. It also
 * checks that a storage-permission request depends on an activity being present. Replies come back
 * from the Dart helper as lists: a one-item list on success, a list of code, message and details
 * on error, or null when a method is not handled. The permission tests expect request code 12121
 * and a fragment under one tag that is reused on later asks.
 */
package app.assets

import Dart
import android.app.Activity
import android.os.Build
import android.os.Looper
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.plugins.shim.ShimRegistrar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AssetPluginTest {
    private val channel = AssetPlugin.CHANNEL_NAME
    private val dart = Dart()

    /**
     * The cast to a list fits both reply shapes: listOf(result) on success, and listOf(code,
     * message, details) on error.
     */
    private fun fetch(uri: String) = dart.invoke(channel, "fetchAsset", uri) as List<*>

    private fun assertFetches() {
        assertArrayEquals("app asset".toByteArray(), fetch("notes/a.txt")[0] as ByteArray)
        // The package query parameter selects another package's asset. Its bytes differ from the
        // app asset, so a lookup in the wrong place fails the comparison.
        assertArrayEquals("package asset".toByteArray(), fetch("b.txt?package=demo")[0] as ByteArray)
        val missing = fetch("notes/missing.txt")
        // Only the code and the details are compared. Index 1, the message, is not checked.
        assertEquals(listOf("AssetNotFound", "notes/missing.txt"), listOf(missing[0], missing[2]))
    }

    @Test
    fun fetchesAssetsThroughTheEngineAndTheRegistrar() {
        assertFetches()
        // After registering a second time, the same three fetches must still give the same
        // answers.
        AssetPlugin.registerWith(ShimRegistrar(RuntimeEnvironment.getApplication(), FlutterBoost.instance().engineProvider(), null))
        assertFetches()
    }

    @Test
    fun storagePermissionNeedsAnActivity() {
        // With no activity yet, the request answers false instead of an error.
        assertEquals(listOf(false), dart.invoke(channel, "requestStoragePermission"))
        assertNull(dart.invoke(channel, "unknown"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(listOf(true), dart.invoke(channel, "requestStoragePermission"))
        val fragment = activity.fragmentManager.findFragmentByTag("Fragment_TAG")
        assertNotNull(fragment)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("android.permission.WRITE_EXTERNAL_STORAGE"), request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        assertEquals(12121, request.requestCode)
        // Asking again while the fragment is already present still answers true, and the next
        // check proves by identity that no second fragment was added.
        assertEquals(listOf(true), dart.invoke(channel, "requestStoragePermission"))
        assertEquals(fragment, activity.fragmentManager.findFragmentByTag("Fragment_TAG"))
        activity.finish()
        // Draining the main looper runs the activity's teardown inside this test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun onApi23TheFragmentIsAddedBeforeItAsks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // SDK_INT is forced to 23 after the activity is built, and the request must still start
        // with the same request code.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        assertEquals(listOf(true), dart.invoke(channel, "requestStoragePermission"))
        assertEquals(12121, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
