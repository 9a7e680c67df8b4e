/*
 * Pins the text that BundleConverter and IntentConverter produce for a nested bundle, an empty
 * bundle and a full intent, in the Bundle[{...}] and Intent { ... } styles.
 */
package app.extras

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertersTest {
    private val bundle = Bundle().apply {
        putString("name", "star")
        putInt("count", 3)
        putBundle("inner", Bundle().apply { putBoolean("on", true) })
    }

    @Test
    fun bundleText() {
        assertEquals("Bundle[{name=star, count=3, inner=Bundle[{on=true}]}]", BundleConverter().format(bundle))
        assertEquals("Bundle[{}]", BundleConverter().format(Bundle()))
    }

    @Test
    fun intentText() {
        val intent = Intent("app.OPEN", Uri.parse("app://page/1")).setComponent(ComponentName("com.ixlalio.star", "com.ixlalio.star.Main")).putExtras(bundle)
        assertEquals(
            "Intent { act=app.OPEN dat=app://page/... cmp=com.ixlalio.star/.Main extras={name=star, count=3, inner=Bundle[{on=true}]} }",
            IntentConverter().format(intent)
        )
    }
}
