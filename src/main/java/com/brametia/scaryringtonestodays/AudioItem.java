package com.brametia.scaryringtonestodays;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file or URL, the texts shown for it and its track type.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of track; the names are the values of the *_track_types arrays.
     */
    public enum TrackType
    {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        /**
         * A live stream has no end and no duration, so it is never downloaded.
         */
        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Handed to every empty() caller, with all fields null, so it must not be modified.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem()
    {
    }

    /**
     * album, artist and year are left null.
     */
    AudioItem(String title, String description, String uri, TrackType type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared "no item"; it has no uri, so it equals no track of a playlist.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Compares by value; two nulls are the same, and null never matches an item.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isSameAs(AudioItem other)
    {
        // Compares every field, not only the uri.
        return equals(other);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * Assets ship with the app and live streams have no end, so only REMOTE qualifies.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * Whether the uri is a web address worth showing or sharing with the title.
     */
    public boolean isRemote()
    {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // All seven fields take part, so two items with the same uri but different tags differ;
        // hashCode uses the same fields and must change along with this.
        return same(title, other.title) && same(description, other.description)
                && same(uri, other.uri) && same(album, other.album)
                && same(artist, other.artist) && same(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(title, description, uri, album, artist, year, type);
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null type is written as null and read back as null, because valueOf cannot take null.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Fields are read in the order writeToParcel writes them.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
