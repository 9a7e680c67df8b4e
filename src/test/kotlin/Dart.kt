import android.os.Looper
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays Dart's part on the running engine's messenger: what native code sends is kept in [sent]. */
class Dart {
    val executor: DartExecutor = FlutterBoost.instance().engineProvider().dartExecutor
    val sent = mutableListOf<Pair<String, Any?>>()

    init {
        // Native-to-Dart messages are recorded and answered with null, so senders waiting on a
        // reply are not left hanging.
        executor.setDartHandler { channel, message, reply -> synchronized(sent) { sent += channel to message }; reply.reply(null) }
        // Runs work the engine posted while starting up before any test sends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The reply envelope of a method call: listOf(value), listOf(code, message, details), or null. */
    fun invoke(channel: String, method: String, arguments: Any? = null, waitMs: Long = 5000): Any? =
        send(channel, MethodCall(method, arguments), waitMs)

    fun send(channel: String, message: Any?, waitMs: Long = 5000): Any? {
        // A sentinel, so that a null reply can be told apart from no reply at all.
        var reply: Any? = NONE
        executor.sendFromDart(channel, message) { reply = it }
        idleUntil(waitMs) { reply !== NONE }
        check(reply !== NONE) { "no reply on $channel" }
        return reply
    }

    fun messages(channel: String): List<Any?> = synchronized(sent) { sent.filter { it.first == channel }.map { it.second } }

    companion object {
        private val NONE = Any()

        /** Runs the main looper in short steps, with short real sleeps, until [done] or [ms] pass. */
        fun idleUntil(ms: Long, done: () -> Boolean): Boolean {
            // The deadline is in wall-clock time, because replies may come from real background
            // threads.
            val end = System.currentTimeMillis() + ms
            while (!done()) {
                if (System.currentTimeMillis() > end) return false
                // Advances looper time 10 ms per step. The real sleep lets other threads, such as
                // the player or the HTTP server, make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
            return true
        }
    }
}
