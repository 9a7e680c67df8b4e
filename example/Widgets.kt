/*
 * Exercises shared widgets and prints what each produces. It first shows each toast type and reads
 * the toast's text and top icon. It then hosts an R3WebView in a plain Activity and clicks each
 * titled item of its floating selection menu. After each click it feeds a fake script result back
 * and lets the looper deliver the listener calls. Last, it formats a nested Bundle and an Intent
 * carrying it.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import app.extras.BundleConverter
import app.extras.IntentConverter
import app.toast.ToastKt
import com.ixlalio.star.R
import com.ixlalio.star.widget.R3WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The parts that other screens use: toasts, the reading view's selection menu, the extras converters. */
@RunWith(RobolectricTestRunner::class)
class Widgets {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        for (type in listOf(ToastKt.TYPE_NONE, ToastKt.TYPE_REMIND, ToastKt.TYPE_SUCCESS, ToastKt.TYPE_FAILED)) {
            ToastKt.showCustomToast(app, "toast of type $type", 0, type)
            val text = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.texContent)!!
            // Index 1 of the relative compound drawables is the top one. Its resource entry name
            // is printed, or null when there is none.
            val icon = text.compoundDrawablesRelative[1]?.let { app.resources.getResourceEntryName(shadowOf(it).createdFromResId) }
            println("toast \"${text.text}\" icon $icon")
        }

        // setup() drives the activity to resumed, so the web view is attached to a live window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = R3WebView(activity, null).also { activity.setContentView(it) }
        web.setListener(object : R3WebView.WebViewListener {
            override fun onCopy(text: String) = println("listener onCopy \"$text\"")
            override fun onLineAdded(isNote: Boolean, content: String, mid: Long?) = println("listener onLineAdded $isNote \"$content\" $mid")
            override fun onMarkCleared(mid: Long) = println("listener onMarkCleared $mid")
            override fun onMarkSaved(mid: Long, content: String, note: String, isNote: Boolean) {}
            override fun onMarkUpdated(mid: Long, content: String) {}
        })
        // Returning true from onCreateActionMode lets the mode start. The items printed come from
        // the web view's own menu handling.
        val callback = object : ActionMode.Callback2() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        // A fresh floating action mode is started for each title. Each one lists all the items,
        // then clicks the matching one.
        for (title in listOf("复制", "划线")) {
            val menu = web.startActionMode(callback, ActionMode.TYPE_FLOATING)!!.menu
            println("menu " + (0 until menu.size()).map { menu.getItem(it).title } + ", click $title")
            // The menu item's own "invoke" is called reflectively to fire its click path. first
            // throws if no item has the title.
            ReflectionHelpers.callInstanceMethod<Boolean>((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, "invoke")
            println("script ${shadowOf(web).lastEvaluatedJavascript}")
            // The result is passed JSON-quoted, the way evaluateJavascript results arrive.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"the selected text\"")
            // Idling runs the work posted by the callback, so the listener's printing happens
            // before the next title.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A nested Bundle is used so the converters' handling of inner bundles shows up.
        val bundle = Bundle().apply { putString("title", "Lesson one"); putLong("id", 12); putBundle("meta", Bundle().apply { putBoolean("free", true) }) }
        println("bundle " + BundleConverter().format(bundle))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://course/detail")).setComponent(ComponentName(app, "com.ixlalio.star.Detail"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle)
        println("intent " + IntentConverter().format(intent))
    }
}
