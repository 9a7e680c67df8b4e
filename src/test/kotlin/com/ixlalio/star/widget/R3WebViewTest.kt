/*
 * Drives R3WebView inside a resumed activity at hdpi density, covering its floating selection
 * menu, the JavaScript it evaluates on the bridge, and its web settings. A menu click is simulated
 * by invoking the item. The view then asks the page for the selected text, and the test answers
 * with a JSON-encoded string that the view decodes before it notifies the listener. Every listener
 * call is recorded in heard, in order, so one assertion checks the whole sequence.
 */
package com.ixlalio.star.widget

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "hdpi")
class R3WebViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val web = R3WebView(activity, null).also { activity.setContentView(it) }
    private val heard = mutableListOf<String>()

    init {
        web.setListener(object : R3WebView.WebViewListener {
            override fun onCopy(text: String) { heard += "copy $text" }
            override fun onLineAdded(isNote: Boolean, content: String, mid: Long?) { heard += "line $isNote $content $mid" }
            override fun onMarkCleared(mid: Long) { heard += "cleared $mid" }
            override fun onMarkSaved(mid: Long, content: String, note: String, isNote: Boolean) {}
            override fun onMarkUpdated(mid: Long, content: String) {}
        })
    }

    /**
     * This callback adds no items of its own, so every menu entry comes from the view.
     */
    private val plain = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    /**
     * Only the most recent script is kept, so each check must directly follow the call that
     * triggers it.
     */
    private val script get() = shadowOf(web).lastEvaluatedJavascript

    /** Opens the selection menu, clicks the item with this title and answers the selection query. */
    private fun click(callback: ActionMode.Callback, title: String, selection: String? = null): ActionMode {
        val mode = web.startActionMode(callback, ActionMode.TYPE_FLOATING)!!
        val item = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.first { it.title == title }
        // Invoking the item reflectively runs its click handling.
        ReflectionHelpers.callInstanceMethod<Boolean>(item, "invoke")
        if (selection != null) {
            assertEquals("bridge.getSelectionText();", script)
            // Evaluated JavaScript answers with a JSON value, so the test passes a JSON string or
            // null. Draining the looper lets the main-thread handling finish.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(selection)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return mode
    }

    @Test
    fun menuItemsReachTheListener() {
        R3WebView.setLastContent(web, "last")
        val mode = click(plain, "复制", "\"hello\\nworld\"")
        assertEquals("bridge.clearSelection();", script)
        // Copying clears the page selection and drops the view's action mode.
        assertNull(web.mActionMode)
        // Between them, the empty-string and null answers give a single copy of the last content,
        // not two.
        click(plain, "复制", "\"\"")
        click(plain, "复制", "null")
        click(plain, "划线", "\"mark\"")
        // JSON escapes are decoded, so the quotes and the accented letter reach the listener as
        // plain characters.
        click(plain, "划线", "\"say \\\"hi\\\" \\u00e9\"")
        // This callback carries mark id 5. Its write-note click reports isNote true with mid 5,
        // and its delete click clears mark 5 with no selection query.
        val cb2 = web.TextSelectionCb2(Rect(), 5L, "text")
        click(cb2, "写笔记", "\"note\"")
        click(cb2, "删除划线")
        assertEquals("bridge.mark.clear(\"5\");", script)
        assertEquals(listOf("copy hello\nworld", "copy last", "line false mark null", "line false say \"hi\" é null", "line true note 5", "cleared 5"), heard)
        // The first action mode's menu holds three items.
        assertTrue(mode.menu.size() == 3)
    }

    @Test
    fun pagesGetNoCrossOriginOrInsecureAccess() {
        assertFalse(web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun bridgeCalls() {
        web.loadMarks("m1")
        web.scrollMid(7)
        // Before setFinishLoaded(true), bridge calls evaluate no script at all.
        assertNull(script)
        web.setFinishLoaded(true)
        web.loadMarks("m\"2")
        // Arguments are embedded as escaped string literals, so the quote inside m"2 cannot end
        // the literal.
        assertEquals("bridge.mark.decode(\"m\\\"2\");", script)
        web.scrollMid(7)
        assertEquals("bridge.mark.scrollByMid(7);", script)
        web.setTitle("a \"b\"")
        assertEquals("setTitle(\"a \\\"b\\\"\");", script)
        // The single quote is left as it is, and only the double quote is escaped.
        web.removeProperty("k'\"")
        assertEquals("removeProperty(\"k'\\\"\");", script)
        web.addLine(true)
        assertEquals("bridge.mark.operator(true);", script)
        web.operatorExist(false, 3)
        assertEquals("bridge.mark.operatorExist(false,3);", script)
        var scrolled: Pair<Int, Int>? = null
        web.setOnScrollListener(object : R3WebView.OnWebViewListener {
            override fun onScrolled(x: Int, y: Int) { scrolled = x to y }
        })
        // Only the new x and y reach the scroll listener.
        web.onScrollChanged(0, 40, 0, 0)
        assertEquals(0 to 40, scrolled)
        web.setSelectionRect(10.0, 20.0, 30.0, 40.0)
        // Coordinates are scaled by the hdpi density of 1.5: 10, 20, 30 and 40 become 15, 30, 45
        // and 60.
        assertEquals(Rect(15, 30, 45, 60), web.currentSelectionRect)
    }
}
