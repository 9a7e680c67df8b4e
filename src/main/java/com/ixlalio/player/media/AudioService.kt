/*
 * Builds and updates a media-player notification with custom compact and expanded layouts whose
 * buttons send broadcast actions for play, pause, next, previous, close and favourite toggling.
 * createNotification downloads the cover image on the IO dispatcher, rounds its corners, then
 * fills both RemoteViews and builds the notification on the Main dispatcher. updatePlay,
 * updatePause and updateFavourite then change icons and click actions on those same two views and
 * re-post the notification under id 2 through startForeground. The update methods change nothing
 * until createNotification has created the views.
 */
package com.ixlalio.player.media

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import belrevex.BitmapUtils
import belrevex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.URL

class AudioService : AbsAudioService() {
    /**
     * Both views are null until the first createNotification call and are replaced on every later
     * call, so the ?. calls in the update methods do nothing before then.
     */
    private var bigContentView: RemoteViews? = null
    private var contentView: RemoteViews? = null

    override fun getServiceClass(): Class<*> {
        return AudioService::class.java
    }

    override fun updateFavourite(isFavourite: Boolean, needUpdate: Boolean) {
        super.updateFavourite(isFavourite, needUpdate)
        // The icon shows the current state, while the click action set below does the opposite, so
        // one tap on a favourited track sends cancel_favourite and on an unfavourited one sends
        // favourite.
        val drawable = if (isFavourite) {
            R.drawable.ic_deskplay_collected
        } else {
            R.drawable.ic_deskplay_collect
        }
        contentView?.setImageViewResource(R.id.imgFavorite, drawable)
        bigContentView?.setImageViewResource(R.id.imgFavorite, drawable)
        val intent = if (isFavourite){
            Intent("com.ixlalio.player.receiver.cancel_favourite")
        }else{
            Intent("com.ixlalio.player.receiver.favourite")
        }
        // Every broadcast PendingIntent here uses request code 2, but they stay separate because
        // their Intent actions differ; FLAG_UPDATE_CURRENT refreshes an existing match instead of
        // making a new one.
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        contentView?.setOnClickPendingIntent(R.id.imgFavorite, pendingIntent)
        bigContentView?.setOnClickPendingIntent(R.id.imgFavorite, pendingIntent)
        // createNotification passes needUpdate false because its notification is not built yet;
        // when true, startForeground with the same id 2 replaces the shown notification so the new
        // icon appears.
        if(needUpdate&&notification!=null) {
            startForeground(2, notification)
        }
    }

    /**
     * When paused, the button shows the play icon and sends the play action, the mirror of
     * updatePlay.
     */
    override fun updatePause() {
        super.updatePause()
        contentView?.setImageViewResource(R.id.imgPlay, R.drawable.ic_deskplay_play)
        bigContentView?.setImageViewResource(
            R.id.imgPlay,
            R.drawable.ic_deskplay_play
        )
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            2 /* Request code */,
            Intent("com.ixlalio.player.receiver.play"),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
        bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
        // Re-posting relies on the notification referring to these RemoteViews; without it the
        // icon change is not shown.
        if(notification!=null) {
            startForeground(2, notification)
        }
    }

    /**
     * When playing, the button shows the stop icon and sends the pause action, the same choice
     * createNotification makes when isPlay is true.
     */
    override fun updatePlay() {
        super.updatePlay()
        contentView?.setImageViewResource(R.id.imgPlay, R.drawable.ic_deskplay_stop)
        bigContentView?.setImageViewResource(
            R.id.imgPlay,
            R.drawable.ic_deskplay_stop
        )

        val pendingIntent = PendingIntent.getBroadcast(
            this,
            2 /* Request code */,
            Intent("com.ixlalio.player.receiver.pause"),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
        bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
        if(notification!=null) {
            startForeground(2, notification)
        }
    }

    @SuppressLint("RestrictedApi")
    override suspend fun createNotification(
        channelId: String,
        imageUrl: String,
        title: String,
        content: String,
        isLike: Boolean,
        openClassName: String,
        isPlay: Boolean
    ): Notification? {
        super.createNotification(channelId, imageUrl, title, content, isLike, openClassName, isPlay)
        val builder = NotificationCompat.Builder(this, channelId)
        // Fresh views are made on each call, so changes made earlier by the update methods are
        // dropped and the state comes only from the arguments.
        contentView = RemoteViews(packageName, R.layout.layout_player_notification)
        bigContentView = RemoteViews(packageName, R.layout.layout_big_player_notification)
        var bitmap: Bitmap? = null
        var notification: Notification? = null
        // getBitmap does blocking network I/O, so it runs on the IO dispatcher; the corner radius
        // comes from the round_corner dimension in pixels.
        withContext(Dispatchers.IO) {
            bitmap = BitmapUtils.getRoundedCornerBitmap(
                getBitmap(imageUrl),
                applicationContext.resources.getDimensionPixelSize(R.dimen.round_corner)
            )
        }
        // The views and builder are filled on Main after the download returns, so this block sees
        // the finished bitmap.
        withContext(Dispatchers.Main) {
            contentView?.setImageViewBitmap(R.id.imgIcon, bitmap)
            contentView?.setTextViewText(R.id.texTitle, "音频课堂")
            bigContentView?.setImageViewBitmap(R.id.imgIcon, bitmap)
            bigContentView?.setTextViewText(R.id.texTitle, "音频课堂")
            bigContentView?.setTextViewText(R.id.texContent, title)
            contentView?.setTextViewText(R.id.texContent, title)
            // isPlay true means audio is playing now, so the button offers pause; false offers
            // play.
            if (isPlay) {
                contentView?.setImageViewResource(R.id.imgPlay, R.drawable.ic_deskplay_stop)
                bigContentView?.setImageViewResource(
                    R.id.imgPlay,
                    R.drawable.ic_deskplay_stop
                )
            } else {
                contentView?.setImageViewResource(R.id.imgPlay, R.drawable.ic_deskplay_play)
                bigContentView?.setImageViewResource(
                    R.id.imgPlay,
                    R.drawable.ic_deskplay_play
                )
            }

            val intent = if (isPlay) {
                Intent("com.ixlalio.player.receiver.pause")
            } else {
                Intent("com.ixlalio.player.receiver.play")
            }
            val pendingIntent = PendingIntent.getBroadcast(applicationContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val nextIntent = Intent("com.ixlalio.player.receiver.next")
            val nextPendingIntent =
                PendingIntent.getBroadcast(applicationContext, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val prevIntent = Intent("com.ixlalio.player.receiver.prev")
            val prevPendingIntent = PendingIntent.getBroadcast(applicationContext, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val closeIntent = Intent("com.ixlalio.player.receiver.close")
            val closePendingIntent = PendingIntent.getBroadcast(applicationContext, 2, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            contentView?.setOnClickPendingIntent(R.id.imgClose, closePendingIntent)
            bigContentView?.setOnClickPendingIntent(R.id.imgClose, closePendingIntent)
            contentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
            bigContentView?.setOnClickPendingIntent(R.id.imgPlay, pendingIntent)
            contentView?.setOnClickPendingIntent(R.id.imgNext, nextPendingIntent)
            bigContentView?.setOnClickPendingIntent(R.id.imgNext, nextPendingIntent)
            contentView?.setOnClickPendingIntent(R.id.imgPrev, prevPendingIntent)
            bigContentView?.setOnClickPendingIntent(R.id.imgPrev, prevPendingIntent)
            // This sets the favourite icon and its toggle action on the new views without
            // re-posting, since the notification does not exist yet.
            updateFavourite(isLike, false)
            // With an empty class name the notification gets no tap target and the detail button
            // gets no action.
            if (openClassName.isNotEmpty()) {
                try {
                    val activityClass = Class.forName(openClassName)
                    val resultIntent = Intent(applicationContext, activityClass)
                    resultIntent.putExtra("forward", "detail")

                    // Request code 0 and request code 2 give two separate PendingIntents for the
                    // same Intent, one for tapping the whole notification and one for the detail
                    // button.
                    val resultPendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, resultIntent, 0
                    )
                    builder.setContentIntent(resultPendingIntent)

                    val detailIntent = PendingIntent.getActivity(applicationContext, 2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    contentView?.setOnClickPendingIntent(R.id.imgDetail, detailIntent);
                    bigContentView?.setOnClickPendingIntent(R.id.imgDetail, detailIntent);
                } catch (e: Exception) {
                    Log.e("", "openClassName is $openClassName", e)
                }
            }
            // Ongoing keeps the user from swiping it away; an empty vibration pattern and a null
            // sound keep updates silent despite maximum priority.
            builder.setCustomContentView(contentView).setCustomBigContentView(bigContentView).setOngoing(true)
                .setSmallIcon(R.drawable.small_notification_icon)
                .setVibrate(LongArray(0))
                .setSound(null)
                .priority = NotificationCompat.PRIORITY_MAX
            notification = builder.build()
        }
        return notification
    }

    /**
     * Returns null on any failure, such as a bad URL, a timeout or data BitmapFactory cannot
     * decode, because every exception is caught and only printed.
     */
    private fun getBitmap(imageUrl: String): Bitmap? {
        var myBitmap: Bitmap? = null
        try {
            val urlConnection = URL(imageUrl).openConnection()
            // Only connecting is limited to 6000 milliseconds; reading the stream has no timeout
            // set here.
            urlConnection.connectTimeout = 6000
            urlConnection.doInput = true
            urlConnection.useCaches = true
            val input: InputStream = urlConnection.inputStream
            myBitmap = BitmapFactory.decodeStream(input)
            input.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return myBitmap
    }


}
