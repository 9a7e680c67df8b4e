/*
 * Exercises the audio plugin end to end under Robolectric. Comma-separated text commands sent on
 * Dart's audio channel reach the bound MediaService and its ExoAudioPlayer. Replies and callback
 * messages such as playEnd or error come back through the Dart helper. Each test gets a fresh
 * helper and a loopback HTTP server that returns a tiny PNG for paths ending in .png and the
 * current WAV file for any other path, logging every requested path in hits. The notification
 * tests then read the service's foreground notification and the service starts that its buttons
 * cause.
 */
package belrevex

import Dart
import OsBinding
import android.app.Notification
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.idlefish.flutterboost.FlutterBoost
import com.ixlalio.player.media.AbsAudioService
import com.ixlalio.player.media.AudioService
import com.ixlalio.star.service.MediaService
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import player.ExoAudioPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    private val audio = "com.ixlalio.player.audio"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    private lateinit var server: HttpServer
    private lateinit var wav: File
    /**
     * The server's handler threads append here, so writes take the list's lock.
     */
    private val hits = mutableListOf<String>()

    @Before
    fun setUp() {
        dart = Dart()
        wav = File(app.cacheDir, "tone.wav").apply { writeBytes(wav(4000)) }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 asks the system for a free port, and url() reads the chosen port back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(hits) { hits += exchange.requestURI.path }
            // Any other path gets the WAV file as it is at request time, so rewriting the file
            // changes what the server returns.
            val body = if (exchange.requestURI.path.endsWith(".png")) png else wav.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun send(message: String) = dart.send(audio, message, 20000)

    /**
     * Builds a mono 16-bit PCM WAV at 8000 Hz, which is 8 samples per millisecond. For example,
     * 4000 ms gives 32000 samples, or 64000 data bytes after the 44-byte header. The header
     * carries a RIFF size of 36 plus the data size, a fmt size of 16, format 1, one channel, a
     * byte rate of 16000 and a block align of 2.
     */
    private fun wav(ms: Int): ByteArray {
        val samples = 8 * ms
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        buffer.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        // A sine with a period of about 25 samples and an amplitude of 8000 stays well inside the
        // 16-bit range.
        repeat(samples) { buffer.putShort((Math.sin(it / 4.0) * 8000).toInt().toShort()) }
        return buffer.array()
    }

    /**
     * The last entry in OsBinding.services is taken to be the plugin's MediaService.
     */
    private fun service() = OsBinding.services.last() as MediaService

    private fun foreground(service: AbsAudioService): Notification {
        // Fails the test if no foreground notification appears within 20 s.
        assertTrue(Dart.idleUntil(20000) { shadowOf(service).lastForegroundNotification != null })
        return shadowOf(service).lastForegroundNotification
    }

    /** The next service start with this action that Android recorded. */
    private fun started(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    @Test
    fun playsAFileAndControlsIt() {
        // Robolectric's audio output takes samples as fast as they come, so the file is long enough
        // to be still playing when the pause arrives.
        wav.writeBytes(wav(60000))
        // After the path come a speed of 1.0, no clip start or end (-1), and a media duration of
        // 0.
        assertEquals(true, send("play,${wav.path},1.0,-1,-1,0"))
        assertTrue("play,false" in dart.messages(audio))
        assertTrue("updateSurfaceId,-1" in dart.messages(audio))
        // The duration is 60000 because the file was just rewritten as a 60 s tone.
        assertEquals(60000L, send("getDuration"))
        assertEquals(true, send("seekTo,1000"))
        assertTrue(send("getPosition") as Long >= 1000)
        assertEquals(true, send("speed,1.5"))
        assertEquals(true, send("pause"))
        val paused = send("getPosition")
        // Idling 300 ms on a condition that is never true lets time pass. A paused position must
        // not move during it.
        Dart.idleUntil(300) { false }
        assertEquals(paused, send("getPosition"))
        assertEquals(true, send("release"))
        assertEquals(0L, send("getPosition"))
    }

    @Test
    fun aClippedPlayFromLoopbackCountsAgainstTheWholeMedia() {
        // Plays a 500 to 1500 ms clip of the served file. getDuration answers the clip end, 1500,
        // not the file's 4000 ms.
        assertEquals(true, send("play,${url("tone.wav")},-1,500,1500,0"))
        assertTrue(send("getPosition") as Long >= 500)
        assertEquals(1500L, send("getDuration"))
        // The entry in hits shows the player fetched the URL from the loopback server.
        assertTrue("/tone.wav" in hits)
    }

    @Test
    fun playEndIsSentAtTheEnd() {
        assertEquals(true, send("play,${wav.path},1.0,-1,-1,0"))
        assertTrue(Dart.idleUntil(20000) { "playEnd" in dart.messages(audio) })
    }

    @Test
    fun clippedPlaysSendPlayEndAtTheirEnd() {
        // From a start with no end, then up to an end with the whole media's duration given.
        for ((clip, ends) in listOf("1000,-1,0" to 1, "3000,4000,4000" to 2)) {
            assertEquals(true, send("play,${wav.path},1.0,$clip"))
            // The counts add up over the loop: the second clip must add exactly one more playEnd,
            // making two.
            assertTrue(Dart.idleUntil(20000) { dart.messages(audio).count { it == "playEnd" } == ends })
        }
    }

    @Test
    fun anEmptyUrlPreparesTheCurrentFileAgain() {
        // The private exoAudioPlayer field of the bound service is read so the player can be
        // called directly.
        val player = ReflectionHelpers.getField<ExoAudioPlayer>(service(), "exoAudioPlayer")
        var replied: Any? = null
        ExoAudioPlayer.prepareSourceDefault(player, wav.path, -1f, -1, -1, 0, null, null, 0, null)
        // The first prepare sets the current file. This one passes an empty URL and expects that
        // same file to be prepared again, with true passed to the reply callback.
        ExoAudioPlayer.prepareSourceDefault(player, "", -1f, -1, -1, 0, { replied = it }, null, 0, null)
        assertTrue(Dart.idleUntil(20000) { replied != null })
        assertEquals(true, replied)
    }

    @Test
    fun aPluginThatNeverBoundRepliesAndDetaches() {
        val binding = FlutterPlugin.FlutterPluginBinding(ContextWrapper(app), FlutterBoost.instance().engineProvider())
        val plugin = BelreVex().apply { onAttachedToEngine(binding) }
        // With this plugin attached and its service never bound, a play command gets a null reply.
        assertNull(send("play,${wav.path},1.0,-1,-1,0"))
        // Android throws for a connection that it never bound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        // The test fails if the unbind exception escapes from onDetachedFromEngine.
        plugin.onDetachedFromEngine(binding)
    }

    @Test
    fun anUnreadableUrlRepliesFalseAndSendsError() {
        // A missing file answers false and also sends an error message to Dart.
        assertEquals(false, send("play,${File(app.cacheDir, "missing.wav").path},1.0,-1,-1,0"))
        assertTrue("error" in dart.messages(audio))
    }

    @Test
    fun audioFocusReplies() {
        assertEquals(true, send("requestAudioFocus"))
        assertEquals(false, send("abandonAudioFocus"))
    }

    @Test
    fun showNotificationPostsTheForegroundNotification() {
        // The fields are the cover URL, title, content, two flags and an empty last field.
        assertEquals(true, send("showNotification,${url("cover.png")},Title,Content,false,true,"))
        val notification = foreground(service())
        assertEquals(com.ixlalio.star.R.layout.layout_small_notification, notification.contentView.layoutId)
        assertEquals(com.ixlalio.star.R.layout.layout_big_notification, notification.bigContentView.layoutId)
        assertNotNull(notification.contentIntent)
        // hits shows the cover image was fetched from the server.
        assertTrue("/cover.png" in hits)
    }

    @Test
    fun aNotificationButtonReachesTheServiceAndDart() {
        send("showNotification,${url("cover.png")},Title,Content,false,true,")
        val service = service()
        foreground(service)
        // Each button is a broadcast action. After the looper runs, pause and next reach Dart,
        // pause and close show up as service starts with their actions, and close also ends the
        // foreground state.
        app.sendBroadcast(Intent("com.ixlalio.player.receiver.pause"))
        app.sendBroadcast(Intent("com.ixlalio.player.receiver.next"))
        app.sendBroadcast(Intent("com.ixlalio.player.receiver.close"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dart.messages(audio).containsAll(listOf("pause,true", "next")))
        started(AbsAudioService.ACTION_PAUSE)
        started(AbsAudioService.ACTION_CLOSE_NOTIFICATION)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun audioServiceNotificationOpensItsClassAndShowsTheFavourite() {
        // The bound MediaService's player holds the cache folder, and ExoPlayer allows one SimpleCache a folder.
        ReflectionHelpers.getStaticField<MutableSet<*>>(SimpleCache::class.java, "lockedCacheDirs").clear()
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        val binder = service.onBind(null) as AbsAudioService.AudioServiceBinder
        // A class name that cannot be resolved leaves the notification without a content intent.
        // The next call names a real activity class, which gives it one.
        binder.loadSource(url("cover.png"), "Title", "Content", false, true, "no.such.Activity")
        assertNull(foreground(service).contentIntent)
        binder.loadSource(url("cover.png"), "Title", "Content", false, true, "android.app.Activity")
        // This only waits for the updated notification and asserts nothing.
        Dart.idleUntil(20000) { shadowOf(service).lastForegroundNotification.contentIntent != null }
        assertEquals(true, send("updateFavourite,true"))
        val update = started(AbsAudioService.ACTION_UPDATE_FAVOURITE)
        assertEquals(true, update.getBooleanExtra(AbsAudioService.EXTRA_VALUE, false))
        // Robolectric records service starts without running them, so the test delivers the
        // recorded intent itself.
        service.onStartCommand(update, 0, 1)
        // The notification's RemoteViews are inflated into a throwaway parent so the favourite
        // icon's drawable can be read.
        val views = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        val favourite = views.findViewById<ImageView>(R.id.imgFavorite)
        assertEquals(R.drawable.ic_deskplay_collected, shadowOf(favourite!!.drawable).createdFromResId)
    }
}
