package callbacks;

/**
 * Told once when a show or episode load has finished, whatever its result, so the caller can
 * stop its progress indicator.
 */
public interface EpisodeCallback {
    void onComplete();
}
