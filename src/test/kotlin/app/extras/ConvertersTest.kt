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
        assertEquals("{count=3, inner={on=true}, name=star}", BundleConverter().a(bundle))
        assertEquals("{}", BundleConverter().a(Bundle()))
    }

    @Test
    fun intentText() {
        val intent = Intent("app.OPEN", Uri.parse("app://page/1")).setComponent(ComponentName("com.ixlalio.star", "com.ixlalio.star.Main")).putExtras(bundle)
        assertEquals(
            "Intent { action=app.OPEN data=app://page/1 component=com.ixlalio.star/.Main extras={count=3, inner={on=true}, name=star} }",
            IntentConverter().a(intent)
        )
    }
}
