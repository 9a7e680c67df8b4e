/*
 * Runs the app under Robolectric and drives it from a text script. Each script line goes through
 * command, which reaches the engine's DartExecutor, FlutterBoost, CustomApplication or the Android
 * shadows, and then through recorded, which prints what Android captured. Every Result that a
 * command receives goes through printing, which counts replies. An awaited command polls that
 * count while the main looper runs. The fields notified, toast and logs remember what has already
 * been printed, so each line of output appears once.
 */
package example

import Dart
import ImagesProvider
import OsBinding
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.idlefish.flutterboost.FlutterBoost
import com.ixlalio.star.CustomApplication
import com.ixlalio.star.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/**
 * The start: Android (Robolectric) creates CustomApplication, and this plays Dart's part from the
 * script named by -Dscript, one command a line, printing every reply and everything native code
 * sends to Dart, then what Android recorded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The cast fails at once unless Robolectric created CustomApplication; callApp reflects over
     * this exact class.
     */
    private val app = RuntimeEnvironment.getApplication() as CustomApplication
    private lateinit var dart: Dart
    private var images: ImagesProvider? = null
    private var toast: Any? = null
    /**
     * This is how many log lines under the analytics tag have already been printed.
     */
    private var logs = 0
    /**
     * This is bumped by every printed reply; command compares it with its own snapshot to know
     * when an awaited reply has come.
     */
    private var replies = 0
    /**
     * This maps each notification id to the text last printed for it.
     */
    private val notified = mutableMapOf<Int, String>()

    @Test
    fun run() {
        dart = Dart()
        // This replaces the handler that Dart's constructor installed, so native-to-Dart traffic
        // is printed rather than kept in its list.
        dart.executor.setDartHandler { channel, message, reply ->
            println("<- $channel " + if (message is MethodCall) "${message.method} ${show(message.arguments)}" else show(message))
            // A call that waits for a result gets null.
            reply.reply(if (message is MethodCall) listOf(null) else null)
        }
        val script = System.getProperty("script") ?: error("give the script with -Dscript=FILE")
        // Lines are trimmed before filtering, so an indented "# x" is still a comment and a line
        // of spaces is skipped.
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            command(line)
            // Printing the recordings right after each command keeps each command's effects under
            // its own "> line".
            recorded()
        }
    }

    /**
     * One Result is shared by every method call and by callApp, so each outcome is counted the
     * same way.
     */
    private val printing = object : MethodChannel.Result {
        override fun success(result: Any?) = replied("reply ${show(result)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = replied("error $errorCode $errorMessage ${show(errorDetails)}")
        override fun notImplemented() = replied("not implemented")
    }

    private fun replied(text: String) {
        replies++
        println(text)
    }

    /** A line may start with "await": the looper then runs until its reply has come, and no further. */
    private fun command(line: String) {
        val awaited = line.startsWith("await ")
        // Because of limit = 3, the third word keeps its spaces. For example, "method ch load
        // {"a": 1}" gives ["method", "ch", "load {"a": 1}"]; the method branch then splits off
        // "load" and parses {"a": 1}. With no space, substringAfter yields "" and json returns
        // null.
        val words = line.removePrefix("await ").split(" ", limit = 3)
        val before = replies
        // This is null when the line has only two words.
        val arg = words.getOrNull(2)
        when (words[0]) {
            "method" -> dart.executor.invokeFromDart(words[1], words[2].substringBefore(" "), json(words[2].substringAfter(" ", "")), printing)
            "message" -> dart.executor.sendFromDart(words[1], arg) { replied("reply ${show(it)}") }
            "listen" -> dart.executor.invokeFromDart(words[1], "listen", null, printing)
            "open" -> FlutterBoost.instance().open(words[1], json(arg) as Map<String, Any>?)
            "app" -> callApp(words[1], json(arg) as List<*>? ?: emptyList<Any>())
            "bind" -> { Dart.idleUntil(100) { false }; println("bound ${OsBinding.services.last().javaClass.name}") }
            "grant" -> shadowOf(app).grantPermissions(words[1])
            // A plain Activity stands for FlutterBoost's container of Dart's pages.
            "page" -> Robolectric.buildActivity(Activity::class.java).setup()
            "tap" -> tap(words[1])
            "receive" -> LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = println("broadcast ${intent.action} ${intent.extras}")
            }, IntentFilter(words[1]))
            "screenshot" -> {
                // The provider is created on the first screenshot and then reused, so its rows
                // build up across screenshots.
                val provider = images ?: Robolectric.setupContentProvider(ImagesProvider::class.java, MediaStore.AUTHORITY).also { images = it }
                // Android keeps a capture under Pictures/Screenshots.
                val shot = File(words[1]).copyTo(File(app.getExternalFilesDir("Pictures"), "Screenshots/" + File(words[1]).name), true)
                // DATE_ADDED is in seconds, so the milliseconds are divided by 1000; for example,
                // 5_250 ms becomes 5.
                provider.rows += shot.absolutePath to Calendar.getInstance().timeInMillis / 1000
                // This notification wakes the observers on the external images URI, which then
                // query the provider and see this newest row.
                app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
            }
            "idle" -> Dart.idleUntil(words[1].toLong()) { false }
            else -> println("unknown command ${words[0]}")
        }
        // An awaited line runs the looper for up to 20000 ms until replies grows. If no reply
        // comes, the script carries on without notice. Any other line gets a fixed 50 ms.
        if (awaited) Dart.idleUntil(20000) { replies > before } else Dart.idleUntil(50) { false }
    }

    /** Taps a view of the latest foreground notification (its big view where only that one has it). */
    private fun tap(name: String) {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        // This takes the last created service that has a foreground notification.
        val notification = OsBinding.services.mapNotNull { shadowOf(it).lastForegroundNotification }.lastOrNull()
        // Each RemoteViews is inflated into a fresh FrameLayout. The big view is searched only
        // when the content view lacks the id.
        val view = notification?.contentView?.apply(app, FrameLayout(app))?.findViewById<View>(id)
            ?: notification?.bigContentView?.apply(app, FrameLayout(app))?.findViewById(id)
        view?.performClick() ?: println("no $name to tap")
    }

    /** Calls a public method of CustomApplication; a MethodChannel.Result parameter prints the result. */
    private fun callApp(name: String, args: List<*>) {
        // Methods match by name and by parameter count, where a trailing Result adds one. For
        // example, with args [7], a method (long, Result) matches because 2 == 1 + 1. With no
        // match, first throws and the test fails.
        val method = app.javaClass.methods.first { it.name == name && it.parameterCount == args.size + (if (it.parameterTypes.last() == MethodChannel.Result::class.java) 1 else 0) }
        val values = method.parameterTypes.mapIndexed { i, type ->
            val value = args.getOrNull(i)
            // JSON numbers come as Int or Long, so primitive parameters are converted; for
            // example, 7 can fill a long parameter.
            when (type) {
                Long::class.javaPrimitiveType -> (value as Number).toLong()
                Int::class.javaPrimitiveType -> (value as Number).toInt()
                MethodChannel.Result::class.java -> printing
                else -> value
            }
        }
        method.invoke(app, *values.toTypedArray())
    }

    /** JSON arguments as Dart sends them; a string "@file:PATH" is that file's bytes. */
    private fun json(text: String?): Any? = if (text.isNullOrBlank()) null else plain(JSONTokener(text).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@file:")) File(value.substring(6)).readBytes() else value
        else -> value
    }

    /**
     * This gives byte arrays as a size only and recurses into lists and maps; null prints as
     * "null".
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }

    /** What Android recorded since the last command. */
    private fun recorded() {
        // Each drained intent is consumed, and the sequence stops at the first null, so nothing is
        // printed twice.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity ${it.action} ${it.data} ${it.component} ${it.extras}") }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("service ${it.action} ${it.component} ${it.extras}") }
        for (service in OsBinding.services) {
            val notification = shadowOf(service).lastForegroundNotification ?: continue
            val texts = texts(notification.contentView.apply(app, FrameLayout(app)))
            // put returns the previous text for that id. The first sighting compares against null,
            // so it always prints; after that, only a change prints.
            if (notified.put(shadowOf(service).lastForegroundNotificationId, texts) != texts) {
                println("notification ${shadowOf(service).lastForegroundNotificationId} $texts")
            }
        }
        // Toasts are compared by identity, so a new toast with the same text still prints.
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            println("toast ${it.view?.findViewById<TextView>(R.id.texContent)?.text}")
        }
        val analytics = ShadowLog.getLogsForTag("JAnalytics")
        // This skips the lines already printed, then records the new total.
        analytics.drop(logs).forEach { println("analytics ${it.msg}") }
        logs = analytics.size
    }

    /**
     * Visits views depth first, drops empty texts and joins the rest. For example, children
     * "Title", "" and "Artist" give "Title | Artist".
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }
}
