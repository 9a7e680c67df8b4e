package player;

import com.google.android.exoplayer2.video.VideoListener;

import belrevex.BelreVex;

/**
 * Forwards video size changes to BelreVex as width, height and rotation.
 */
public final class LoggingVideoListener implements VideoListener {
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        BelreVex.COMPANION.dispatch("onVideoSizeChanged," + width + "," + height + "," + unappliedRotationDegrees, null);
    }
}
