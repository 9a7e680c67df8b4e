package player;

import com.ixlalio.player.media.panel.MediaInfo;

import callback.Callbacks.PlaybackCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import surface.SurfaceSource;

/**
 * Playback operations a player implementation offers; the getters return null when no value is
 * known.
 */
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

    boolean isPrepared();
    boolean isPlaying();


    /**
     * Returns a boolean; the callback is required and the surface source is optional.
     */
    boolean loadUrl(@NotNull String uri, float speed, long offset, long clipDuration, long duration, @NotNull final PlaybackCallback<Object> callback, @Nullable SurfaceSource surfaceSource);

    boolean loadSource(@NotNull String uri, @NotNull String title, @NotNull String artist, boolean byPassProxy, boolean background, @NotNull String artUrl);
    void reset();
    void release();

    @Nullable
    MediaInfo getMediaInfo();
    void pause();

    void seekTo(long offset);
    void setSpeed(float speed);

}
