package player;

/**
 * Told when a playback has played to its end.
 */
public interface Releasable {
    void onPlayEnd();
}
