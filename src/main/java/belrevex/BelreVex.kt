/*
 * Connects a Flutter Dart side to an Android audio service over a message channel. On engine
 * attach it binds to the service class the application supplies, opens a channel using the
 * standard codec, and keeps the texture registry for video playback. Each incoming message is
 * split into a command and its arguments and forwarded to the bound service binder. Service-backed
 * queries reply null while no binder is held. The channel and context live in the companion object
 * so that dispatch can push events to Dart; before attach, dispatch sends nothing.
 */
package belrevex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.annotation.NonNull
import com.ixlalio.player.media.AbsAudioService
import com.ixlalio.player.media.AbsAudioService.AudioServiceBinder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.view.TextureRegistry
import player.PlayerClassProvider

class BelreVex : FlutterPlugin, BasicMessageChannel.MessageHandler<Any> {

    private var textureRegistry: TextureRegistry? = null
    /**
     * Kept so that detach can unbind the same connection object that attach bound.
     */
    private var serviceConnection: ServiceConnection? = null
    /**
     * Stays null until onServiceConnected runs, and becomes null again on disconnect or detach, so
     * every use in onMessage goes through a safe call.
     */
    private var audioService: AudioServiceBinder? = null

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // Must be set first, because the lateinit companion field is read by the binding below, by
        // onMessage and by detach.
        applicationContext = flutterPluginBinding.applicationContext
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                audioService = binder as AudioServiceBinder
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                audioService = null
            }

        }
        serviceConnection?.let {
            val application = applicationContext
            // Binding happens only when the application supplies the service class. Otherwise
            // audioService stays null for the whole session.
            if (application is PlayerClassProvider) {
                val playerCls = application.getPlayerClass()
                // BIND_AUTO_CREATE starts the service if it is not already running, so the binder
                // arrives later in onServiceConnected and not during this call.
                applicationContext.bindService(Intent(applicationContext, playerCls), it, Context.BIND_AUTO_CREATE)
            }
        }
        // The Dart side must open a channel with the same name and the standard codec, or the two
        // sides will not exchange messages.
        channel = BasicMessageChannel<Any>(
                flutterPluginBinding.flutterEngine.dartExecutor, CHANNEL_NAME,
                StandardMessageCodec.INSTANCE
        )
        channel?.setMessageHandler(this)
        textureRegistry = flutterPluginBinding.textureRegistry
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // Only a bound connection is unbound, as attach binds only for a PlayerClassProvider. The
        // channel handler and the service reference are dropped with it.
        if (applicationContext is PlayerClassProvider) serviceConnection?.let { applicationContext.unbindService(it) }
        channel?.setMessageHandler(null)
        audioService = null
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        // Messages arrive as comma-separated text: the method name followed by its arguments.
        val strings = message?.toString()?.split(',')
        // A null message gives a null list, which falls through to the else branch. For example,
        // "seekTo,1500" splits into ["seekTo", "1500"] and reaches seekTo(1500).
        when (strings?.get(0)) {
            UPDATE_FAVOURITE -> {
                // toBoolean gives true only for the text "true", ignoring case. Any other text
                // gives false.
                AbsAudioService.sendUpdateFavourite(applicationContext, strings[1].toBoolean())
                reply.reply(true)
            }
            GET_DURATION -> {
                val duration = audioService?.getDuration()
                reply.reply(duration)
            }
            GET_ROTATION_DEGREES -> {
                val rotation = audioService?.getRotation()
                reply.reply(rotation)
            }
            GET_HEIGHT -> reply.reply(audioService?.getHeight())
            GET_WIDTH -> reply.reply(audioService?.getWidth())
            // The reply goes to loadUrl, which answers once loading finishes. While the service is
            // unbound this replies null, like the other service-backed calls.
            METHOD_PLAY -> {
                // Arguments follow a fixed order: URL, a float, then three longs. A message with
                // fewer than six parts fails on indexing.
                audioService?.loadUrl(
                        strings[1],
                        strings[2].toFloat(),
                        strings[3].toLong(), strings[4].toLong(),
                        strings[5].toLong(), reply,
                        textureRegistry
                        ) ?: reply.reply(null)
            }
            METHOD_PAUSE -> {
                audioService?.pause()
                reply.reply(true)
            }
            METHOD_SHOW_NOTIFICATION -> {
                // This expects seven parts: three strings, two booleans, then a final string.
                audioService?.loadSource(
                        strings[1], strings[2], strings[3],
                        strings[4].toBoolean(), strings[5].toBoolean(), strings[6]
                )
                reply.reply(true)
            }
            METHOD_RELEASE -> {
                audioService?.release()
                reply.reply(true)
            }
            METHOD_ABANDON_AUDIO_FOCUS -> reply.reply(audioService?.abandonAudioFocus())
            METHOD_REQUEST_AUDIO_FOCUS -> reply.reply(audioService?.requestAudioFocus())
            METHOD_SEEK_TO -> {
                audioService?.seekTo(strings[1].toLong())
                reply.reply(true)
            }
            METHOD_SPEED -> {
                audioService?.setSpeed(strings[1].toFloat())
                reply.reply(true)
            }
            // Unrecognised command names fall to the next branch, which still replies true.
            GET_POSITION -> reply.reply(audioService?.getPosition())
            else -> reply.reply(true)
        }
    }

    companion object COMPANION {
        private const val CHANNEL_NAME = "com.ixlalio.player.audio"
        private const val METHOD_PLAY = "play"
        private const val METHOD_SHOW_NOTIFICATION = "showNotification"
        private const val METHOD_SEEK_TO = "seekTo"
        private const val METHOD_SPEED = "speed"
        private const val METHOD_ABANDON_AUDIO_FOCUS = "abandonAudioFocus"
        private const val METHOD_REQUEST_AUDIO_FOCUS = "requestAudioFocus"
        private const val METHOD_PAUSE = "pause"
        private const val METHOD_RELEASE = "release"
        private const val GET_POSITION = "getPosition"
        private const val UPDATE_FAVOURITE = "updateFavourite"
        private const val GET_DURATION = "getDuration"
        private const val GET_WIDTH = "getWidth"
        private const val GET_HEIGHT = "getHeight"
        private const val GET_ROTATION_DEGREES = "getRotationDegrees"

        /**
         * Replaced on each attach, and readable by the static dispatch without any plugin
         * instance.
         */
        private var channel: BasicMessageChannel<Any>? = null
        private lateinit var applicationContext: Context

        @JvmStatic
        fun registerWith(registrar: Registrar) {}

        // Sends a message to the Dart side over the audio channel.
        fun dispatch(str: String, callback: BasicMessageChannel.Reply<Any>? = null) {
            channel?.send(str, callback)
        }

        /**
         * These event names travel from Kotlin to Dart through dispatch. Two of them share text
         * with command names but flow in the opposite direction.
         */
        const val EVENT_PLAY = "play"
        const val EVENT_PAUSE = "pause"
        const val EVENT_PLAY_END = "playEnd"
        const val EVENT_LOADING = "loading"
        const val EVENT_UPDATE_SURFACE_ID = "updateSurfaceId"
        const val EVENT_VIDEO_SIZE_CHANGED = "onVideoSizeChanged"
        const val EVENT_ERROR = "error"
    }
}
