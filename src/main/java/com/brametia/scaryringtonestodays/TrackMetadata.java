package com.brametia.scaryringtonestodays;

/**
 * A live stream's status as its SHOUTcast server reports it. status is 0 when the stream is
 * offline.
 */
public class TrackMetadata {

    // Shown when a stream has no status to give; screens compare with it by identity.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 0 means the stream is offline.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance, so == tells "no status" apart from a real status that
     * happens to hold the same values.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    // The title now playing, or an empty string.
    public String getSongTitle() {
        return songTitle;
    }
}
