/*
 * Provides an abstract Android service that owns one ExoAudioPlayer and exposes it to bound
 * clients through AudioServiceBinder, whose methods forward to private helpers that load, seek,
 * pause or release that player. Other code can also drive it by starting the service with the
 * action intents the companion builds, handled in onStartCommand, or by sending broadcasts to the
 * AudioReceiver registered in onCreate. Audio focus changes are not applied to the player but
 * dispatched as strings through BelreVex. Notification building runs on a coroutine scope that
 * onDestroy cancels, and subclasses supply the actual notification by overriding
 * createNotification.
 */
package com.ixlalio.player.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi
import belrevex.BelreVex
import com.ixlalio.player.media.panel.MediaInfo
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.view.TextureRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import player.ExoAudioPlayer
import player.PlayerClassProvider
import player.PlayerControl
import player.Releasable

abstract class AbsAudioService : Service(), MediaPlayer.OnPreparedListener, Releasable {

    /**
     * Each helper resolves the concrete service class from the application object, and does
     * nothing at all when the application does not implement PlayerClassProvider.
     */
    companion object {
        @JvmField
        val PLAYER_TAG = "playerTag"
        const val ACTION_PLAY = "com.ixlalio.startup.play"
        const val ACTION_PAUSE = "com.ixlalio.startup.pause"
        const val ACTION_CLOSE_NOTIFICATION = "com.ixlalio.startup.closeNotification"
        const val ACTION_UPDATE_FAVOURITE = "com.ixlalio.startup.updateFavourite"
        const val EXTRA_VALUE = "value"

        fun sendCloseNotification(context: Context) {
            val applicationContext = context.applicationContext
            if (applicationContext is PlayerClassProvider) {
                val intent = Intent(context, applicationContext.getPlayerClass())
                intent.action = ACTION_CLOSE_NOTIFICATION
                context.startService(intent)
            }
        }

        fun sendPause(context: Context) {
            val applicationContext = context.applicationContext
            if (applicationContext is PlayerClassProvider) {
                val intent = Intent(context, applicationContext.getPlayerClass())
                intent.action = ACTION_PAUSE
                context.startService(intent)
            }
        }

        fun sendPlay(context: Context) {
            val applicationContext = context.applicationContext
            if (applicationContext is PlayerClassProvider) {
                val intent = Intent(context, applicationContext.getPlayerClass())
                intent.action = ACTION_PLAY
                context.startService(intent)
            }
        }

        /**
         * Unlike the other helpers this sets no action; it asks the system to stop the service,
         * which leads to onDestroy.
         */
        fun stopService(context: Context) {
            val applicationContext = context.applicationContext
            if (applicationContext is PlayerClassProvider) {
                val intent = Intent(context, applicationContext.getPlayerClass())
                context.stopService(intent)
            }
        }

        /**
         * The flag travels as the EXTRA_VALUE boolean extra, which onStartCommand reads back with
         * false as its default.
         */
        fun sendUpdateFavourite(context: Context, favourite: Boolean) {
            val applicationContext = context.applicationContext
            if (applicationContext is PlayerClassProvider) {
                val intent = Intent(context, applicationContext.getPlayerClass())
                intent.action = ACTION_UPDATE_FAVOURITE
                intent.putExtra(EXTRA_VALUE, favourite)
                context.startService(intent)
            }
        }
    }

    /**
     * Created in onCreate; every use goes through a safe call, so calls made before creation are
     * skipped.
     */
    private var exoAudioPlayer: ExoAudioPlayer? = null
    /**
     * The safe cast leaves this null if the telephony lookup returns nothing.
     */
    private var mTelephonyService: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    private var mAudioManager: AudioManager? = null

    /**
     * Holds whatever createNotification returned on the notification coroutine, so it stays null
     * while the base createNotification is in use.
     */
    var notification: Notification? = null
    /**
     * Assigned only by requestAudioFocus on API 26 and later, so that abandonAudioFocus can
     * release the same request object.
     */
    private var mAudioFocusRequest: AudioFocusRequest? = null
    /**
     * Written by createNotification and cleared by release; the binder's getMediaInfo reads it, so
     * it is null after a release until the next loadSource.
     */
    var mediaInfo: MediaInfo? = null
        private set
    abstract fun getServiceClass(): Class<*>

    private var mAudioReceive: AudioReceiver? = null
    /**
     * Dispatchers.Default runs createNotification on a background pool thread rather than the main
     * thread.
     */
    private val notificationScope = CoroutineScope(Dispatchers.Default)

    /**
     * onStartCommand calls these hooks before it touches the player, so overrides run before play
     * or pause takes effect.
     */
    @CallSuper
    open fun updatePlay() {
        AudioReceiver.updatePlayState(this, true)
    }

    @CallSuper
    open fun updatePause() {
        AudioReceiver.updatePauseState(this)
    }

    @CallSuper
    open fun updateFavourite(isFavourite: Boolean, needUpdate: Boolean = true) {}

    /**
     * Focus is given up when playback finishes, so other apps can take the audio output back.
     */
    override fun onPlayEnd() {
        abandonAudioFocus()
    }

    /**
     * Focus changes go out as "play,true" or "pause,true" strings through BelreVex. The
     * exoplayer is not touched directly. Focus codes not listed here, such as
     * LOSS_TRANSIENT_CAN_DUCK, are ignored.
     */
    private val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                notifyPlay(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                notifyPause(true)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                notifyPause(true)
            }
            AudioManager.AUDIOFOCUS_NONE -> {
                notifyPause(true)
            }
        }
    }

    /**
     * The flag is sent as text after a comma: for example notifyPause() with its default sends
     * "pause,false".
     */
    private fun notifyPlay(isNotificationNative: Boolean = false) {
        BelreVex.dispatch("play,${isNotificationNative}")
    }

    private fun notifyPause(isNotificationNative: Boolean = false) {
        BelreVex.dispatch("pause,${isNotificationNative}")
    }

    /**
     * Each bind returns a new binder, but all of them are inner instances of this service and so
     * drive the same player.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return AudioServiceBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // The player is created first, before any binder or intent can reach the helpers that use
        // it.
        exoAudioPlayer = ExoAudioPlayer(this, this)
        mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        mTelephonyService = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        mAudioReceive = AudioReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.ixlalio.player.receiver.play")
        intentFilter.addAction("com.ixlalio.player.receiver.pause")
        intentFilter.addAction("com.ixlalio.player.receiver.prev")
        intentFilter.addAction("com.ixlalio.player.receiver.next")
        intentFilter.addAction("com.ixlalio.player.receiver.close")
        intentFilter.addAction("com.ixlalio.player.receiver.cancel_favourite")
        intentFilter.addAction("com.ixlalio.player.receiver.favourite")
        // Only senders holding the named permission can deliver these broadcasts; onDestroy
        // unregisters the receiver.
        registerReceiver(mAudioReceive, intentFilter, "com.ixlalio.player.SEND_PERMISSION", null)
    }


    private fun getWidth(): Int? {
        return exoAudioPlayer?.videoWidth
    }


    /**
     * On the ACTION_PAUSE path updatePause already called updatePauseState, so that state update
     * runs twice there.
     */
    private fun pause() {
        AudioReceiver.updatePauseState(this)
        exoAudioPlayer?.pause()
    }

    /**
     * Returns true whenever it is called, even with no player, so the outcome of loading is left
     * to the player and the reply it receives.
     */
    private fun play(
        path: String,
        speed: Float,
        seekTo: Long,
        endTime: Long,
        duration: Long,
        reply: BasicMessageChannel.Reply<Any>,
        textureRegistry: TextureRegistry?
    ): Boolean {
        exoAudioPlayer?.load(
            path,
            speed,
            seekTo,
            endTime,
            duration,
            reply,
            textureRegistry
        )
        return true
    }

    private fun getHeight(): Int? {
        return exoAudioPlayer?.videoHeight
    }

    private fun getRotationDegrees(): Int? {
        return exoAudioPlayer?.videoRotation
    }


    /**
     * Focus is dropped before the player and its surface are released; the player reference is
     * kept, so later calls still reach the same object.
     */
    private fun reset() {
        abandonAudioFocus()
        exoAudioPlayer?.release()
        exoAudioPlayer?.releaseSurface()
    }

    /**
     * stopForeground(true) also removes the foreground notification, after AudioReceiver has
     * cancelled its own media notification.
     */
    private fun release() {
        reset()
        mediaInfo = null
        AudioReceiver.cancelNotification(this)
        stopForeground(true)
    }


    /**
     * Seek, speed and resume all go through load with one argument changed and the others at the
     * defaults that ExoAudioPlayer.playDefault documents.
     */
    private fun seekTo(seekTo: Long) {
        exoAudioPlayer?.load("", -1f, seekTo, -1, 0, null, null)
    }

    /**
     * Both getters return 0 rather than null when no player exists, although their types are
     * nullable.
     */
    fun getPosition(): Long? {
        return exoAudioPlayer?.position ?: 0L
    }

    fun getDuration(): Long? {
        return exoAudioPlayer?.duration ?: 0L
    }

    /**
     * The receiver is unregistered and the notification scope cancelled before release, so pending
     * notification work is cancelled before the player is torn down.
     */
    override fun onDestroy() {
        stopForeground(true)
        unregisterReceiver(mAudioReceive)
        notificationScope.cancel()
        super.onDestroy()
        release()
    }

    /**
     * Starts the prepared MediaPlayer; a null argument is ignored.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.start()
    }

    inner class AudioServiceBinder : Binder(), PlayerControl {

        override fun loadUrl(
            path: String,
            playbackSpeed: Float,
            startOffset: Long,
            endOffset: Long,
            duration: Long,
            reply: BasicMessageChannel.Reply<Any>,
            textureRegistry: TextureRegistry?
        ): Boolean {
            return play(
                path,
                playbackSpeed,
                startOffset,
                endOffset,
                duration,
                reply,
                textureRegistry
            )
        }

        override fun loadSource(
            imageUrl: String,
            title: String,
            content: String,
            favourite: Boolean,
            isPlay: Boolean,
            openClassName: String
        ): Boolean {
            // The arguments are reordered here: openClassName moves before isPlay to match
            // showNotification's parameter order, and favourite becomes isLike.
            return showNotification(imageUrl, title, content, favourite, openClassName, isPlay)
        }


        override fun requestAudioFocus(): Boolean {
            return this@AbsAudioService.requestAudioFocus()
        }

        override fun getDuration(): Long? {
                return this@AbsAudioService.getDuration()
            }

        override fun getHeight(): Int? {
                return this@AbsAudioService.getHeight()
            }

        override fun getWidth(): Int? {
                return this@AbsAudioService.getWidth()
            }

        override fun getRotation(): Int? {
                // Rotation comes from the player's videoRotation value.
                return getRotationDegrees()
            }

        override fun getPosition(): Long? {
                return this@AbsAudioService.getPosition()
            }
        override fun getMediaInfo(): MediaInfo? {
                return this@AbsAudioService.mediaInfo
            }

        override fun abandonAudioFocus(): Boolean {
            return this@AbsAudioService.abandonAudioFocus()
        }

        override fun setSpeed(speed: Float) {
            this@AbsAudioService.setSpeed(speed)
        }

        override fun pause() {
            this@AbsAudioService.pause()
        }

        override fun release() {
            this@AbsAudioService.release()
        }

        override fun reset() {
            this@AbsAudioService.reset()
        }

        override fun seekTo(msec: Long) {
            this@AbsAudioService.seekTo(msec)
        }
    }

    /**
     * Only the speed differs from the defaults, so the current source and position are kept.
     */
    private fun setSpeed(speed: Float) {
        exoAudioPlayer?.load("", speed, -1, -1, 0, null, null)
    }

    private fun showNotification(
        imageUrl: String,
        title: String,
        content: String,
        isLike: Boolean,
        openClassName: String,
        isPlay: Boolean = true
    ): Boolean {
        // Notification channels exist only from API 26, so no channel is created on older
        // versions.
        val channelId: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("player", "播放器")
        } else {
            ""
        }
        // createNotification is a suspend function and may load images, so it runs off the
        // caller's thread, in a scope that onDestroy cancels. The boolean returned below does not
        // show whether the notification was shown.
        notificationScope.launch {
            try {
                notification = createNotification(channelId, imageUrl, title, content, isLike, openClassName, isPlay)
                // The fixed id 2 means each later loadSource replaces the earlier foreground
                // notification instead of adding another.
                startForeground(2, notification)
            }catch (e:Exception){
                // the notification is optional, failures are ignored
            }
        }
        return true
    }

    /**
     * On API 26 and later nothing is abandoned until a request has been made; the return value is
     * false on every path.
     */
    private fun abandonAudioFocus(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocusRequest != null) {
                mAudioManager?.abandonAudioFocusRequest(mAudioFocusRequest!!)
            }
        } else {
            mAudioManager?.abandonAudioFocus(afChangeListener)
        }
        return false
    }


    /**
     * On API 26+, each call builds a fresh request object and stores it for abandonAudioFocus.
     * Before 26, the same permanent gain is requested through the older call.
     */
    private fun requestAudioFocus(): Boolean {
        val request: Int?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes: AudioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
            // Because delayed gain is accepted, the request can return AUDIOFOCUS_REQUEST_DELAYED,
            // which this method reports as false; the later grant arrives as AUDIOFOCUS_GAIN in
            // afChangeListener, which dispatches "play,true".
            mAudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(afChangeListener).build()
            request = mAudioManager?.requestAudioFocus(mAudioFocusRequest!!)
        } else {
            request = mAudioManager!!.requestAudioFocus(
                afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; a null from a missing audio manager
        // gives false.
        return request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE together with the disabled lights, vibration and sound keeps the player
        // notification silent; creating a channel whose id already exists does not reset it, so
        // repeating this on every call is harmless.
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.enableLights(false)
        chan.enableVibration(false)
        chan.vibrationPattern = LongArray(0)
        chan.setSound(null, null)
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }


    // The base implementation only publishes the media info; subclasses build the notification.
    @CallSuper
    open suspend fun createNotification(
        channelId: String,
        imageUrl: String,
        title: String,
        content: String,
        isLike: Boolean,
        openClassName: String,
        isPlay: Boolean
    ): Notification? {
        val info = MediaInfo(
            title = title,
            name = content,
            image = imageUrl,
            isPlaying = isPlay
        )
        // Stored before the media notification is shown, so getMediaInfo reflects the most recent
        // loadSource call.
        mediaInfo = info
        AudioReceiver.showMediaNotification(this, info)
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or an unknown action matches no branch and only
        // falls through to the default result.
        when (intent?.action) {
            ACTION_PLAY -> {
                updatePlay()
                // Calling load with only the default arguments resumes the current source with its
                // existing settings.
                exoAudioPlayer?.load("", -1f, -1, -1, 0, null, null)
            }
            ACTION_PAUSE -> {
                updatePause()
                pause()
            }
            ACTION_CLOSE_NOTIFICATION -> {
                release()
            }
            ACTION_UPDATE_FAVOURITE -> {
                // The intent cannot be null here because its action matched; a missing extra reads
                // as false, i.e. not a favourite.
                updateFavourite(intent!!.getBooleanExtra(EXTRA_VALUE, false))
            }
        }


        return super.onStartCommand(intent, flags, startId)
    }

}
