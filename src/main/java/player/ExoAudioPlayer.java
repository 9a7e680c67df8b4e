/*
 * Plays one media URL through ExoPlayer, reading through a disk cache, optionally clipped to a
 * start and end in milliseconds, and renders video for .mp4 URLs onto a Flutter texture. load
 * decides whether a request needs a fresh player via prepareSource or can reuse the current one
 * with a seek and speed change; prepareSource releases the old player first on every call. A
 * pending channel reply is held in callback and answered once by completeCallback: true when
 * playback is ready and playing, false on error, pause, release or a new load. Reported positions
 * and durations are whole-media time, adding startOffset to the clipped player's time.
 */
package player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import belrevex.BelreVex;

import io.flutter.plugin.common.BasicMessageChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Wraps one ExoPlayer instance plus a shared disk cache, and reports playback events to
 * BelreVex as comma-separated strings.
 */
public final class ExoAudioPlayer {
    public static final Companion companion = new Companion();
    @NotNull
    public static final String TAG = "ExoAudioPlayer";
    public final Context context;
    /**
     * Told through onPlayEnd when playback finishes with the position at or past the duration.
     */
    public final Releasable listener;
    public DefaultDataSourceFactory dataSourceFactory;
    /**
     * Every media source reads through this factory, so a URL played again can be served from the
     * on-disk cache built in the constructor.
     */
    public CacheDataSourceFactory cacheDataSourceFactory;
    public SimpleExoPlayer player;
    /**
     * URL of the loaded source, null after release; load compares it with the requested URL to
     * decide whether to rebuild.
     */
    public String currentUrl;
    /**
     * Clip start in whole-media milliseconds, or null when no clip is set; getPosition adds it to
     * the player position and load subtracts it before seeking.
     */
    public Long startOffset;
    public Long clipEnd;
    /**
     * Whole-media duration in milliseconds, set only when a clip end is requested; getDuration
     * prefers it. release does not clear it.
     */
    public Long cachedDuration;
    /**
     * Reply still waiting for the outcome of the current load; completeCallback answers it and
     * clears it.
     */
    public BasicMessageChannel.Reply<Object> callback;
    /**
     * The texture and surface outlive release(), so reloading the same URL keeps showing on the
     * same texture; only releaseSurface frees them.
     */
    public TextureRegistry.SurfaceTextureEntry surfaceHolder;
    public Surface videoSurface;
    public final Player.EventListener eventListener;

    /**
     * Builds the read chain once: a default upstream factory with a user agent from the package
     * name, wrapped by a cache factory over an LRU SimpleCache in media_cache under the external
     * cache directory. FLAG_BLOCK_ON_CACHE waits for a locked cache entry instead of bypassing it,
     * and FLAG_IGNORE_CACHE_ON_ERROR reads upstream when the cache fails.
     */
    public ExoAudioPlayer(@NotNull Context context, @NotNull Releasable listener) {
        this.context = context;
        this.listener = listener;
        this.eventListener = new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    SimpleExoPlayer current = ExoAudioPlayer.this.player;
                    if (current != null) {
                        current.getPlaybackState();
                    }
                }

            }

            @Override
            public void onPlayerError(@NotNull ExoPlaybackException error) {
                // Fails the pending reply before reporting the error, so the caller is not left
                // waiting.
                completeCallback(false);
                BelreVex.COMPANION.dispatch("error", null);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // On STATE_ENDED while playing, playEnd is reported only if the position reached
                // the duration; the player is released either way, so the next load rebuilds it.
                // Example: start 5000, no end, player duration 55000: getDuration gives
                // 55000+5000=60000 and the final getPosition gives 55000+5000=60000, so playEnd
                // fires.
                if (playbackState != Player.STATE_READY) {
                    if (playbackState == Player.STATE_ENDED && playWhenReady) {
                        if (ExoAudioPlayer.this.getPosition() >= ExoAudioPlayer.this.getDuration()) {
                            ExoAudioPlayer.this.listener.onPlayEnd();
                            BelreVex.COMPANION.dispatch("playEnd", null);
                        }

                        ExoAudioPlayer.this.release();
                    }
                } else if (playWhenReady) {
                    // Success is reported only once the player is READY and meant to play, not
                    // when loading starts.
                    completeCallback(true);
                    BelreVex.COMPANION.dispatch("play," + false, null);
                }

            }
        };
        this.dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, this.context.getPackageName()), null);
        File cacheDir = new File(this.context.getExternalCacheDir(), "media_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // 1073741824 bytes is 1 GiB; the least recently used entries are evicted beyond it.
        SimpleCache cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(1073741824L));
        this.cacheDataSourceFactory = new CacheDataSourceFactory(cache, this.dataSourceFactory, CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * Reads the duration in milliseconds with MediaMetadataRetriever, sending a fixed User-Agent
     * header for http URLs; returns null when the source cannot be opened or has no duration
     * entry.
     */
    private final Long parseDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String duration;
        try {
            if (url.startsWith("http")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                retriever.setDataSource(url, headers);
            } else {
                retriever.setDataSource(url);
            }

            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            Log.e("", "", e);
            duration = null;
        } finally {
            // The retriever is released whether or not the read succeeded.
            try {
                retriever.release();
            } catch (Throwable thrown) {
                // release() may declare a checked exception; pass it on unchanged
                throw rethrow(thrown);
            }
        }

        return duration != null ? Long.parseLong(duration) : null;
    }

    /**
     * Fills in defaults for omitted arguments by bitmask: 1 empty url, 2 speed -1, 4 start -1, 8
     * end -1, 16 duration 0, 32 no callback, 64 no surface source. Example: mask 6 sets speed and
     * start to -1 and passes the rest through to load.
     */
    public static void playDefault(ExoAudioPlayer target, String url, float speed, long start, long end, long duration, BasicMessageChannel.Reply callback, TextureRegistry surfaceSource, int mask, Object marker) {
        String effectiveUrl = null;
        if ((mask & 1) != 0) {
            effectiveUrl = "";
        } else {
            effectiveUrl = url;
        }

        if ((mask & 2) != 0) {
            speed = -1.0F;
        }

        if ((mask & 4) != 0) {
            start = -1L;
        }

        if ((mask & 8) != 0) {
            end = -1L;
        }

        if ((mask & 16) != 0) {
            duration = 0L;
        }

        if ((mask & 32) != 0) {
            callback = null;
        }

        if ((mask & 64) != 0) {
            surfaceSource = null;
        }

        target.load(effectiveUrl, speed, start, end, duration, callback, surfaceSource);
    }

    private final void prepareSource(String url, float speed, long start, long end, long duration, BasicMessageChannel.Reply<Object> callback, TextureRegistry surfaceSource) {
        // release() nulls currentUrl; it is restored so an empty url replays the previous URL and
        // so the comparison below can decide whether to keep the video surface.
        String previousUrl = currentUrl;
        release();
        currentUrl = previousUrl;
        if (!Objects.equals(currentUrl, url)) {
            releaseSurface();
        }

        this.callback = callback;
        // An empty url keeps the previous currentUrl, which is restored after release() above.
        if (url.length() > 0) {
            currentUrl = url;
            Long knownDuration;
            // A duration is only worked out when an end is requested; a positive duration argument
            // wins, otherwise the media is probed with parseDuration, a blocking read that may go
            // over the network.
            if (end > 0L) {
                if (duration > 0L) {
                    knownDuration = duration;
                } else {
                    knownDuration = parseDuration(url);
                }
            } else {
                knownDuration = null;
            }

            cachedDuration = knownDuration;
        }

        // A new player is built on every call, since release() above has freed the old one.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().createDefaultLoadControl();
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // -1 means keep the default speed; pitch stays at 1.0.
        if (speed != -1) {
            PlaybackParameters parameters = new PlaybackParameters(speed, 1.0F);
            SimpleExoPlayer speedTarget = player;
            if (speedTarget != null) {
                speedTarget.setPlaybackParameters(parameters);
            }
        }

        // Built from currentUrl rather than url, so an empty url replays the restored previous
        // URL.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(currentUrl)));
        SimpleExoPlayer listenerTarget = player;
        if (listenerTarget != null) {
            listenerTarget.addListener(eventListener);
        }

        // ClippingMediaSource takes microseconds, hence the factors of 1000. Example: start 5000,
        // end 20000 clips 5,000,000 to 20,000,000 µs; start -1 with end 20000 gives startOffset 0.
        if (start > 0L || end > 0L) {
            clipEnd = end;
            Long bound;
            if (start == -1L) {
                bound = 0L;
            } else {
                bound = start;
            }

            startOffset = bound;
            if (end > 0L) {
                bound = end;
            } else {
                // With no end given, the clip ends at the cached duration; if that is null too,
                // the duration argument is used, and without one the clip runs to the end.
                bound = cachedDuration;
            }

            clipEnd = bound;
            mediaSource = new ClippingMediaSource(mediaSource, (startOffset != null ? startOffset.longValue() : 0L) * 1000L, clipEnd != null ? 1000L * clipEnd.longValue() : duration > 0L ? 1000L * duration : C.TIME_END_OF_SOURCE);
        } else {
            // No clip: offsets are cleared so getPosition returns raw player time.
            startOffset = null;
            clipEnd = null;
        }

        SimpleExoPlayer prepareTarget = player;
        if (prepareTarget != null) {
            prepareTarget.prepare(mediaSource);
        }

        // Only .mp4 URLs get video output. An existing surface is reused; otherwise a texture is
        // created if a source was given and its id is dispatched so the Flutter side can show it.
        // Other URLs dispatch -1 and drop the surface reference.
        if (currentUrl != null && currentUrl.endsWith(".mp4")) {
            if (this.videoSurface == null) {
                TextureRegistry.SurfaceTextureEntry holder;
                if (surfaceSource != null) {
                    holder = surfaceSource.createSurfaceTexture();
                } else {
                    holder = null;
                }

                surfaceHolder = holder;
                if (surfaceHolder != null) {
                    videoSurface = new Surface(surfaceHolder.surfaceTexture());
                    SimpleExoPlayer surfaceTarget = player;
                    if (surfaceTarget != null) {
                        surfaceTarget.setVideoSurface(videoSurface);
                    }

                    BelreVex.COMPANION.dispatch("updateSurfaceId," + surfaceHolder.id(), null);
                }
            } else {
                SimpleExoPlayer surfaceTarget = player;
                if (surfaceTarget != null) {
                    surfaceTarget.setVideoSurface(this.videoSurface);
                }
            }

            prepareTarget = player;
            if (prepareTarget != null) {
                prepareTarget.addVideoListener(new LoggingVideoListener());
            }
        } else {
            BelreVex.COMPANION.dispatch("updateSurfaceId,-1", null);
            videoSurface = null;
        }

        SimpleExoPlayer playTarget = player;
        if (playTarget != null) {
            // The pending reply is answered later by the event listener once playback is READY.
            playTarget.setPlayWhenReady(true);
        }

        SimpleExoPlayer positionTarget = player;
        if (positionTarget != null) {
            positionTarget.getCurrentPosition();
        }
    }

    /**
     * Only bits 16 (duration 0) and 32 (no callback) are applied here; the other arguments go
     * through as given.
     */
    public static void prepareSourceDefault(ExoAudioPlayer target, String url, float speed, long start, long end, long duration, BasicMessageChannel.Reply callback, TextureRegistry surfaceSource, int mask, Object marker) {
        if ((mask & 16) != 0) {
            duration = 0L;
        }

        if ((mask & 32) != 0) {
            callback = null;
        }

        target.prepareSource(url, speed, start, end, duration, callback, surfaceSource);
    }

    /**
     * Nulling after the reply keeps any later call from answering the same reply twice.
     */
    private final void completeCallback(boolean success) {
        BasicMessageChannel.Reply<Object> pending = this.callback;
        if (pending != null) {
            pending.reply(success);
        }

        this.callback = null;
    }

    /**
     * Player position clamped at 0 plus the clip start, giving whole-media time. Example:
     * startOffset 5000, player at 3000 gives 8000; with no player it returns the clip start or 0.
     */
    public final long getPosition() {
        SimpleExoPlayer current = player;
        long offset = 0L;
        long position;
        if (current != null) {
            position = current.getCurrentPosition();
        } else {
            position = 0L;
        }

        position = Math.max(position, 0L);
        Long start = startOffset;
        if (start != null) {
            offset = start.longValue();
        }

        return position + offset;
    }

    /**
     * A cached duration takes priority over the player's; negative values such as an unknown
     * duration count as 0. The cached duration is of the whole media, while the player's counts
     * from the clip start, so only the player's gets the clip start added, to match getPosition.
     */
    public final long getDuration() {
        Long knownDuration = this.cachedDuration;
        long offset = 0L;
        if (knownDuration == null) {
            SimpleExoPlayer current = this.player;
            if (current != null) {
                knownDuration = current.getDuration();
            } else {
                knownDuration = null;
            }
        }

        long total;
        if (knownDuration != null) {
            total = knownDuration.longValue();
        } else {
            total = 0L;
        }

        total = Math.max(total, 0L);
        Long start = this.cachedDuration == null ? this.startOffset : null;
        if (start != null) {
            offset = start.longValue();
        }

        return total + offset;
    }

    @Nullable
    public final Integer getVideoHeight() {
        SimpleExoPlayer current = this.player;
        Integer result;
        if (current != null) {
            Format format = current.getVideoFormat();
            if (format != null) {
                result = format.height;
                return result;
            }
        }

        result = null;
        return result;
    }

    @Nullable
    public final Integer getVideoRotation() {
        SimpleExoPlayer current = this.player;
        Integer result;
        if (current != null) {
            Format format = current.getVideoFormat();
            if (format != null) {
                result = format.rotationDegrees;
                return result;
            }
        }

        result = null;
        return result;
    }

    @Nullable
    public final Integer getVideoWidth() {
        SimpleExoPlayer current = this.player;
        Integer result;
        if (current != null) {
            Format format = current.getVideoFormat();
            if (format != null) {
                result = format.width;
                return result;
            }
        }

        result = null;
        return result;
    }

    /**
     * Fails the pending reply and stops playback but keeps the player, so a later load with the
     * same URL resumes it.
     */
    public final void pause() {
        this.completeCallback(false);
        SimpleExoPlayer current = this.player;
        if (current != null) {
            current.setPlayWhenReady(false);
        }

    }

    public final void load(@NotNull String url, float speed, long start, long end, long duration, @Nullable BasicMessageChannel.Reply<Object> callback, @Nullable TextureRegistry surfaceSource) {
        // Any earlier reply is answered false before a new request takes over.
        this.completeCallback(false);
        // An empty url skips all rebuild checks and resumes the current player.
        if (url.length() > 0) {
            if (!Objects.equals(url, this.currentUrl) || this.player == null) {
                this.prepareSource(url, speed, start, end, duration, callback, surfaceSource);
                return;
            }

            Long knownEnd = this.clipEnd;
            // Rebuilds when no clip end is set yet and a positive end is now requested.
            if ((knownEnd == null || knownEnd.longValue() != end) && this.clipEnd == null && end > 0L) {
                this.prepareSource(url, speed, start, end, duration, callback, surfaceSource);
                return;
            }

            Long knownStart = this.startOffset;
            // Rebuilds when a start is given that differs from the current clip start. Example:
            // startOffset 5000 and start 8000 rebuilds instead of seeking.
            if ((knownStart == null || knownStart.longValue() != start) && start != -1L) {
                this.prepareSource(url, speed, start, end, duration, callback, surfaceSource);
                return;
            }
        }

        SimpleExoPlayer current = this.player;
        if (current != null) {
            // retry re-prepares the player if it stopped on an error; it does nothing otherwise.
            current.retry();

            this.callback = callback;
            if (start != -1L) {
                SimpleExoPlayer seekTarget = this.player;
                if (seekTarget != null) {
                    Long knownStart = this.startOffset;
                    long offset;
                    if (knownStart != null) {
                        offset = knownStart.longValue();
                    } else {
                        offset = 0L;
                    }

                    // Seeks are in clip time, so the clip start is subtracted. Example: empty url,
                    // start 8000, startOffset 5000 seeks to 3000.
                    seekTarget.seekTo(start - offset);
                }
            } else if (this.getPosition() >= this.getDuration()) {
                SimpleExoPlayer seekTarget = this.player;
                if (seekTarget != null) {
                    seekTarget.seekTo(0L);
                }
            }

            if (speed != -1) {
                PlaybackParameters parameters = new PlaybackParameters(speed, 1.0F);
                SimpleExoPlayer speedTarget = this.player;
                if (speedTarget != null) {
                    speedTarget.setPlaybackParameters(parameters);
                }
            }

            current = this.player;
            if (current != null) {
                current.setPlayWhenReady(true);
            }
        }

    }

    /**
     * Stops, detaches the surface and frees the player, then clears URL and clip bounds and fails
     * the pending reply. cachedDuration and the video surface are kept.
     */
    public final void release() {
        SimpleExoPlayer current = this.player;
        if (current != null) {
            current.setPlayWhenReady(false);
        }

        current = this.player;
        if (current != null) {
            current.clearVideoSurface();
        }

        current = this.player;
        if (current != null) {
            current.release();
        }

        this.currentUrl = null;
        this.startOffset = null;
        this.clipEnd = null;
        this.completeCallback(false);
        this.player = null;
    }

    /**
     * Tells the Flutter side there is no surface (-1) before freeing the texture entry and the
     * surface.
     */
    public final void releaseSurface() {
        BelreVex.COMPANION.dispatch("updateSurfaceId,-1", null);
        TextureRegistry.SurfaceTextureEntry holder = surfaceHolder;
        if (holder != null) {
            holder.release();
        }

        Surface surface = videoSurface;
        if (surface != null) {
            surface.release();
        }

        videoSurface = null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
