package com.brametia.scaryringtonestodays;

/**
 * Tags read from an audio file. A tag the file does not have is an empty string.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Package-private, so only code in this package builds one.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
