/*
 * Checks the shared-preferences channel against the FlutterSharedPreferences file. It covers the
 * typed setters, getAll reading values back, remove and clear, and a second registration through a
 * registrar shim that must serve the same store. Setters and commit each reply with a one-item
 * list holding true.
 */
package plugin.sharedprefs

import Dart
import android.content.Context
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.plugins.shim.ShimRegistrar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesTest {
    private val channel = SharedPreferencesPlugin.CHANNEL_NAME
    private val dart = Dart()

    private fun set(method: String, key: String, value: Any) =
        assertEquals(listOf(true), dart.invoke(channel, method, mapOf("key" to key, "value" to value)))

    private fun all() = (dart.invoke(channel, "getAll") as List<*>)[0]

    @Test
    fun eachTypeIsReadBackInItsOwnType() {
        set("setBool", "flutter.b", true)
        set("setInt", "flutter.i", 7)
        set("setDouble", "flutter.d", 1.5)
        set("setString", "flutter.s", "text")
        set("setStringList", "flutter.l", listOf("a", "b"))
        assertEquals(listOf(true), dart.invoke(channel, "commit"))
        // Ints come back as Long, so 7 reads as 7L. The double, string and string list keep their
        // types.
        assertEquals(
            mapOf("flutter.b" to true, "flutter.i" to 7L, "flutter.d" to 1.5, "flutter.s" to "text", "flutter.l" to listOf("a", "b")),
            all()
        )
    }

    @Test
    fun removeAndClearTouchOnlyFlutterKeys() {
        val app = RuntimeEnvironment.getApplication()
        // A key without the flutter. prefix is written directly to the same file. getAll leaves it
        // out, and remove and clear must leave it in place.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("native", "kept").commit()
        set("setString", "flutter.a", "1")
        set("setString", "flutter.b", "2")
        assertEquals(listOf(true), dart.invoke(channel, "remove", mapOf("key" to "flutter.a")))
        assertEquals(mapOf("flutter.b" to "2"), all())
        assertEquals(listOf(true), dart.invoke(channel, "clear"))
        assertEquals(emptyMap<String, Any>(), all())
        assertEquals("kept", app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("native", null))
    }

    @Test
    fun theRegistrarPathServesTheSameStoreAndUnknownIsNotImplemented() {
        set("setInt", "flutter.n", 3)
        // The second registration must see the value set before it.
        SharedPreferencesPlugin.registerWith(ShimRegistrar(RuntimeEnvironment.getApplication(), FlutterBoost.instance().engineProvider(), null))
        assertEquals(mapOf("flutter.n" to 3L), all())
        // getKeys is not handled, so the reply is null, the not-implemented case.
        assertNull(dart.invoke(channel, "getKeys"))
    }
}
