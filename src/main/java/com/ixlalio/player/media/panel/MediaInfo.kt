package com.ixlalio.player.media.panel

/**
 * What the media notification and the system's media controls show for the current item.
 */
data class MediaInfo(val title: String, val name: String, val image: String, val isPlaying: Boolean)
