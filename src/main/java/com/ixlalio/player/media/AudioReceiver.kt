/*
 * Handles taps from the notification buttons and owns one media session. onReceive matches the
 * broadcast action. Play and pause go both to AbsAudioService's start helpers and to
 * BelreVex.dispatch; prev and next go only to dispatch; close and the favourite actions go only to
 * the service. The companion creates the session lazily in showMediaNotification, updates its
 * playback state, and releases it in cancelNotification.
 */
package com.ixlalio.player.media

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import belrevex.BelreVex
import com.ixlalio.player.media.panel.MediaInfo

/**
 * Receives the notification buttons' broadcasts, hands each to the player service through its start
 * intents and tells Dart. The companion keeps the media session that the service updates.
 */
class AudioReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Actions not listed here are ignored.
        when (intent.action) {
            "com.ixlalio.player.receiver.play" -> {
                AbsAudioService.sendPlay(context)
                BelreVex.dispatch("play,true")
            }
            "com.ixlalio.player.receiver.pause" -> {
                AbsAudioService.sendPause(context)
                BelreVex.dispatch("pause,true")
            }
            "com.ixlalio.player.receiver.prev" -> BelreVex.dispatch("prev")
            "com.ixlalio.player.receiver.next" -> BelreVex.dispatch("next")
            "com.ixlalio.player.receiver.close" -> AbsAudioService.sendCloseNotification(context)
            "com.ixlalio.player.receiver.favourite" -> AbsAudioService.sendUpdateFavourite(context, true)
            "com.ixlalio.player.receiver.cancel_favourite" -> AbsAudioService.sendUpdateFavourite(context, false)
        }
    }

    companion object {
        /**
         * The session is shared by every companion call; it is null until the first
         * showMediaNotification and again after cancelNotification.
         */
        private var session: MediaSession? = null

        // Publishes the item on the system's media controls.
        fun showMediaNotification(context: Context, info: MediaInfo) {
            // An existing session is reused, so later calls only refresh its metadata and state.
            val mediaSession = session ?: MediaSession(context.applicationContext, "AudioReceiver")
            session = mediaSession
            mediaSession.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, info.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, info.name)
                    .putString(MediaMetadata.METADATA_KEY_ART_URI, info.image)
                    .build()
            )
            // Making the session active lets the system's media controls show its metadata.
            mediaSession.isActive = true
            updatePlayState(context, info.isPlaying)
        }

        fun updatePlayState(context: Context, playing: Boolean) {
            val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
            // This does nothing while no session exists. Position is left unknown and speed is 1.
            session?.setPlaybackState(PlaybackState.Builder().setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build())
        }

        /**
         * The context is not used; this just reports paused.
         */
        fun updatePauseState(context: Context) {
            updatePlayState(context, false)
        }

        fun cancelNotification(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(2)
            // The session is released and then cleared, so the next showMediaNotification builds a
            // new one.
            session?.release()
            session = null
        }
    }
}
