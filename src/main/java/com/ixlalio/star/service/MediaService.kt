/*
 * Runs audio playback as a foreground service whose notification uses custom small and big
 * RemoteViews layouts with play/pause, next, previous, close and detail buttons.
 * createNotification has to run first: it rebuilds both views, downloads the cover image on the IO
 * dispatcher, then fills and wires the views on Main and builds the notification. updatePlay and
 * updatePause reuse those stored views. Each swaps the play button's icon and broadcast, then
 * calls startForeground with id 2 again. Each button sends a broadcast whose action names a player
 * command.
 */
package com.ixlalio.star.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import router.Router

import com.ixlalio.player.media.AbsAudioService
import com.ixlalio.star.R

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaService : AbsAudioService() {
    /**
     * Hold the views built by the latest createNotification call. Both stay null until then, so
     * the safe calls in updatePlay and updatePause do nothing before it.
     */
    private var contentView : RemoteViews? = null
    private var bigContentView : RemoteViews? = null

    /**
     * Downloads and decodes the image at imageUrl over a blocking connection with a 6000 ms
     * connect timeout, so it is called from the IO dispatcher. Any exception, such as a malformed
     * URL or a failed connection, is printed and yields null. A stream that does not decode also
     * gives null.
     */
    private fun getBitmap(imageUrl: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val url = URL(imageUrl)
            val conn = url.openConnection()
            conn.connectTimeout = 6000
            conn.doInput = true
            conn.useCaches = true
            val inputStream = conn.getInputStream()
            bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    override fun getServiceClass(): Class<*> {
        return MediaService::class.java
    }

    override fun updateFavourite(isFavourite: Boolean, needUpdate: Boolean) {
        super.updateFavourite(isFavourite, needUpdate)


    }

    /**
     * Shows the play icon and points the button at the play broadcast, so the next tap resumes
     * playback. updatePlay mirrors this with the stop icon and the pause broadcast.
     */
    override fun updatePause() {
        super.updatePause()
        contentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_play)
        bigContentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_play)
        val actionPlay = Intent("com.ixlalio.player.receiver.play")
        // Request code 2 is shared by every broadcast here, but the actions differ, so each stays
        // a separate PendingIntent. FLAG_UPDATE_CURRENT reuses the existing one.
        val pendingIntentDelete = PendingIntent.getBroadcast(
            this,
            2, actionPlay,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentDelete)
        bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentDelete)
        // Re-posts the base class's notification under id 2 so the changed views show. This is
        // skipped when that notification is null.
        if (notification != null) startForeground(2, notification);
    }

    override fun updatePlay() {
        super.updatePlay()
        contentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_stop)
        bigContentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_stop)
        val actionPause = Intent("com.ixlalio.player.receiver.pause")
        val pendingIntentPause = PendingIntent.getBroadcast(
            this,
            2, actionPause,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPause)
        bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPause)
        if (notification != null) startForeground(2, notification);
    }

    override suspend fun createNotification(
        channelId: String,
        imageUrl: String, title: String,
        content: String, isLike: Boolean, openClassName: String,
        isPlay: Boolean
    ): Notification? {
        // The base result is ignored; the notification returned below is built here.
        super.createNotification(channelId,imageUrl, title, content,isLike,openClassName, isPlay)
        val mBuilder = NotificationCompat.Builder(this, channelId)

        // New views replace those from any earlier call, so later play and pause updates act on
        // the newest notification.
        contentView = RemoteViews(packageName, R.layout.layout_small_notification)
        bigContentView = RemoteViews(packageName, R.layout.layout_big_notification)
        var bitmap: Bitmap? = null
        var notification: Notification? = null
        withContext(Dispatchers.IO) {
            bitmap = getBitmap(imageUrl);
        }
        withContext(Dispatchers.Main) {
            // The bitmap is null when the download or decode failed, and that null is passed to
            // both icon views.
            contentView?.setImageViewBitmap(R.id.imgIcon, bitmap);
            bigContentView?.setImageViewBitmap(R.id.imgIcon, bitmap);
            bigContentView?.setTextViewText(R.id.texContent, content)
            contentView?.setTextViewText(R.id.texContent, content)
            // isPlay true means audio is playing, so the button shows the stop icon and sends
            // pause. False shows play and sends play.
            if (!isPlay) {
                contentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_play)
                bigContentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_play)
            }else {
                contentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_stop)
                bigContentView?.setImageViewResource(R.id.imgPlay,R.drawable.ic_deskplayer_stop)
            }
            val actionPlay = Intent(if (isPlay) "com.ixlalio.player.receiver.pause" else "com.ixlalio.player.receiver.play")
            val pendingIntentPlay = PendingIntent.getBroadcast(
                applicationContext, 2,
                actionPlay, PendingIntent.FLAG_UPDATE_CURRENT
            );

            val actionNext = Intent("com.ixlalio.player.receiver.next")
            val pendingIntentNext = PendingIntent.getBroadcast(
                applicationContext,
                2, actionNext, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val actionPrev = Intent("com.ixlalio.player.receiver.prev")
            val pendingIntentPrev = PendingIntent.getBroadcast(
                applicationContext,
                2, actionPrev, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val actionClose = Intent("com.ixlalio.player.receiver.close")
            val pendingIntentClose = PendingIntent.getBroadcast(
                applicationContext,
                2, actionClose, PendingIntent.FLAG_UPDATE_CURRENT
            )


            contentView?.setOnClickPendingIntent(R.id.imgClose, pendingIntentClose)
            bigContentView?.setOnClickPendingIntent(R.id.imgClose, pendingIntentClose)

            contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPlay)
            bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPlay)
            contentView?.setOnClickPendingIntent(R.id.imgNext, pendingIntentNext)
            bigContentView?.setOnClickPendingIntent(R.id.imgNext, pendingIntentNext)
            // Previous is wired only on the big layout.
            bigContentView?.setOnClickPendingIntent(R.id.imgPrev, pendingIntentPrev)
            // Runs after both views exist, so an override that edits them finds them set.
            updateFavourite(isLike,false)

            try {
                // When the route yields null, neither a tap on the notification body nor the
                // detail button opens anything. A thrown exception is only logged, with
                // openClassName, and the notification is still built.
                var intent = Router.buildIntent(this@MediaService,"audio/detail")
                if (intent != null) {
                    // Request code 0 for the body tap and 2 for the detail button give two
                    // distinct PendingIntents for the same intent.
                    val contentIntent = PendingIntent.getActivity(
                        applicationContext, 0,
                        intent, 0
                    )
                    mBuilder.setContentIntent(contentIntent)
                    val pendingIntentOpen = PendingIntent.getActivity(
                        applicationContext, 2,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    contentView?.setOnClickPendingIntent(R.id.imgDetail, pendingIntentOpen)
                    bigContentView?.setOnClickPendingIntent(R.id.imgDetail, pendingIntentOpen)
                }
            } catch (e: Exception) {
                Log.e("", "openClassName is " + openClassName, e);
            }

            // The result goes into the local variable, which shadows the base class property that
            // updatePlay and updatePause read.
            notification = mBuilder.setCustomContentView(contentView)
                .setCustomBigContentView(bigContentView)
                .setOngoing(true).setSmallIcon(R.drawable.small_notification_icon)
                .setVibrate(LongArray(0))
                .setSound(null).apply {
                    // set special priority
                    priority = Notification.PRIORITY_MAX
                }.build();
        }

        // Always set once this line is reached, because the Main block either builds the
        // notification or throws.
        return notification;
    }

}
