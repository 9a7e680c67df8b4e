/*
 * Checks the ToastKt helpers through the latest shown toast and its texContent TextView. Each type
 * constant should pick its own top icon, and an unknown type shows none. The toast is centred,
 * with black text on the white background drawable. The resource, long and default-argument
 * variants pick the text and duration. A missing string resource must fail before anything is
 * shown.
 */
package app.toast

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.ixlalio.star.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun text(): TextView = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.texContent)!!

    /**
     * Index 1 of the relative compound drawables is the top slot. It is null when the type shows
     * no icon.
     */
    private fun icon(): Int? = text().compoundDrawablesRelative[1]?.let { shadowOf(it as Drawable).createdFromResId }

    @Test
    fun eachTypeShowsItsIcon() {
        // The type 9 matches no constant and is expected to behave like TYPE_NONE.
        val icons = mapOf(ToastKt.TYPE_REMIND to R.drawable.ic_toast_white_remind, ToastKt.TYPE_SUCCESS to R.drawable.ic_toast_white_success,
            ToastKt.TYPE_FAILED to R.drawable.ic_toast_white_failed, ToastKt.TYPE_NONE to null, 9 to null)
        for ((type, drawable) in icons) {
            ToastKt.showCustomToast(app, "saved $type", Toast.LENGTH_SHORT, type)
            assertEquals("saved $type", text().text.toString())
            assertEquals(drawable, icon())
        }
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        assertEquals(0xff000000.toInt(), text().currentTextColor)
        assertEquals(R.drawable.toast_white_bg, shadowOf(text().background).createdFromResId)
    }

    @Test
    fun variantsPickTextDurationAndDefaults() {
        ToastKt.showCustomRes(app, android.R.string.ok, Toast.LENGTH_SHORT, ToastKt.TYPE_SUCCESS)
        assertEquals("OK", text().text.toString())
        ToastKt.showLongText(app, "long", ToastKt.TYPE_NONE)
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // With mask 6, the test expects the long duration and failed type that were passed to be
        // ignored in favour of the defaults: short duration and the remind icon.
        ToastKt.`showCustomToast$default`(app, "default", Toast.LENGTH_LONG, ToastKt.TYPE_FAILED, 6, null)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        assertEquals(R.drawable.ic_toast_white_remind, icon())
    }

    @Test
    fun anUnknownStringIdThrowsBeforeAnyToast() {
        try {
            // The test expects this id to have no string, so the exception must come while the
            // text is resolved, before any toast is counted.
            ToastKt.showLongRes(app, 0x7f0fffff, ToastKt.TYPE_REMIND)
        } catch (expected: Resources.NotFoundException) {
            assertEquals(0, ShadowToast.shownToastCount())
            return
        }
        throw AssertionError("no NotFoundException")
    }
}
