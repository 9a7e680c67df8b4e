/*
 * Declares what a player offers its caller: nullable position, duration, rotation and size
 * queries, audio focus requests and releases, loading by URL with speed, clip offsets, duration, a
 * reply and an optional texture source, loading display details for a media panel, and pause,
 * seek, speed, reset and release.
 */
package player;

import com.ixlalio.player.media.panel.MediaInfo;

import io.flutter.plugin.common.BasicMessageChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.flutter.view.TextureRegistry;

public interface PlayerControl {
    @Nullable
    Long getPosition();
    @Nullable
    Long getDuration();
    @Nullable
    Integer getRotation();
    @Nullable
    Integer getWidth();
    @Nullable
    Integer getHeight();

    boolean abandonAudioFocus();
    boolean requestAudioFocus();


    /**
     * Same parameters as ExoAudioPlayer.load, with the reply required here and the boolean result
     * left to implementations.
     */
    boolean loadUrl(@NotNull String uri, float speed, long startOffset, long endOffset, long duration, @NotNull final BasicMessageChannel.Reply<Object> callback, @Nullable TextureRegistry surfaceSource);

    boolean loadSource(@NotNull String imageUrl, @NotNull String title, @NotNull String content, boolean favourite, boolean isPlay, @NotNull String openClassName);
    void reset();
    void release();

    @Nullable
    MediaInfo getMediaInfo();
    void pause();

    void seekTo(long offset);
    void setSpeed(float speed);

}
