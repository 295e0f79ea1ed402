package com.brametia.scaryringtonestodays;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of audio items with a current index, repeat and shuffle modes, and the folder its asset
 * tracks live in. Built by PlaylistExpander, stored as JSON by PlaylistLoader.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the list moves on: MANUAL for the "next" button, AUTOMATIC when a track has ended.
     */
    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How the list is played: MANUAL (the soundboards) plays only the chosen track, AUTOMATIC (the
     * audio players) plays on through the list.
     */
    public enum PlaylistSource
    {
        MANUAL,
        AUTOMATIC
    }

    /** Set when the list is built; a loaded list keeps the time it was built. */
    long timestamp;
    public String id;
    public String title;
    /** Prefixed to asset track uris when they are opened. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's state, carried over when a screen hands the service a new list; a new list has not played. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** List index of the current track, -1 for none. */
    private int currentIndex = -1;
    /** Play order in shuffle mode: list indices; built when first needed. */
    private int[] order;

    Playlist()
    {
    }

    /**
     * Whether the screen's tracks are built by the playlist manager (and saved), rather than from
     * the resources on the UI thread: true when a track is not a bundled asset.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            // types must be at least as long as files, read index by index; an unknown type name
            // throws IllegalArgumentException. An empty files array gives false.
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /**
     * Called by the screens before a new list is applied; nothing needs doing.
     */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * @param index a list index (not a position in the shuffle order), or -1 for none.
     */
    public void setCurrentIndex(int index)
    {
        // Out-of-range values become -1 instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 is never current, even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Objects.equals, so a null uri finds the first track whose uri is null.
            if (Objects.equals(uri, items.get(i).uri))
                return i;
        }
        return -1;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on and wraps at the end.
     * AUTOMATIC follows the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF stops
     * at the end.
     *
     * @return false when there is no next track; the current index is then unchanged.
     */
    public boolean advance(AdvanceMode mode)
    {
        int size = items.size();
        if (size == 0)
            return false;
        // ONE_TRACK holds only on automatic advances with a track selected; "next" still moves on,
        // and with nothing selected the list starts.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // With nothing selected the position is -1, so the first track in play order comes next.
        int position = positionOf(currentIndex) + 1;
        // Example with 3 tracks at position 2: MANUAL and ALL_TRACKS go to position 0, OFF returns
        // false and keeps position 2.
        if (position >= size)
        {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // In shuffle mode this rebuilds the order if the item count changed.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public void previous()
    {
        int size = items.size();
        if (size == 0)
            return;
        // With nothing selected the position counts as 0, so the last track in play order is
        // chosen; 4 tracks at position 0 go to position 3.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
        currentIndex = indexAt(position == 0 ? size - 1 : position - 1);
    }

    /**
     * Makes a new shuffle order.
     */
    public void shuffle()
    {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            indices.add(i);
        // Random each call; the order is a permutation of 0..size-1, empty for an empty list.
        Collections.shuffle(indices);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indices.get(i);
    }

    /**
     * Whether the other list plays in the same shuffle order as this one.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // A list whose order is not built matches only itself.
        return other == this || (other != null && order != null && Arrays.equals(order, other.order));
    }

    /**
     * Whether the other list is the same playlist (the same id), whatever its tracks and state.
     */
    public boolean isSameAs(Playlist other)
    {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Full equality: the same id, texts, modes, tracks, current index and order.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        // timestamp is compared, so two builds of the same tracks at different times differ;
        // playbackState is not compared.
        return timestamp == other.timestamp && Objects.equals(id, other.id)
                && Objects.equals(title, other.title) && Objects.equals(folder, other.folder)
                && source == other.source && shuffleMode == other.shuffleMode
                && repeatMode == other.repeatMode && items.equals(other.items)
                && currentIndex == other.currentIndex && Arrays.equals(order, other.order);
    }

    @Override
    public int hashCode()
    {
        // Only fields that equals also compares, so equal lists hash alike.
        return Objects.hash(id, title, folder, items, currentIndex);
    }

    /** Position of a list index in play order; -1 for none. */
    private int positionOf(int index)
    {
        // In sequential mode the position is the list index itself.
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
                return i;
        }
        // Not in the order; advance then starts from position 0.
        return -1;
    }

    /** List index at a position in play order. */
    private int indexAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder()
    {
        // A missing order, or one whose length differs from the item count, is replaced by a fresh
        // shuffle.
        if (order == null || order.length != items.size())
            shuffle();
        return order;
    }

    /**
     * Builds a playlist from the screen's resource arrays (screens) or from the arrays a playlist
     * manager reads (managers). Cancellable while it runs.
     */
    public static class PlaylistExpander
    {
        /** Becomes the playlist id. */
        public String className;
        public String title;
        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * For a screen: the title is the screen's; the id is set through className.
         */
        public PlaylistExpander(Context context)
        {
            // The title stays null when the context is not an activity or has no title.
            if (context instanceof Activity && ((Activity) context).getTitle() != null)
                title = ((Activity) context).getTitle().toString();
        }

        public PlaylistExpander(String id, String title)
        {
            this.className = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track per entry of the files array; stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            // Cancelled before starting: nothing is added and the state stays CANCELLED.
            if (state == PlaylistLoader.LoaderState.CANCELLED)
                return this;
            // A second call appends to the items already added.
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++)
            {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    return this;
                // titles, descriptions and trackTypes are read index by index with files and must
                // be at least as long; an unknown type name throws IllegalArgumentException.
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            // Only RUNNING becomes DONE, so a cancel during the loop stays CANCELLED.
            if (state == PlaylistLoader.LoaderState.RUNNING)
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            // The build time, not the time the resources were read; equals compares it.
            playlist.timestamp = System.currentTimeMillis();
            playlist.id = className;
            playlist.title = title;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Builds whatever was added, also after a cancel; later expands do not change this
            // playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, an app-private JSON file. A read opens the file and
     * reads its header (the timestamp) first, so the caller can check the age before building the
     * playlist. The state is written by other threads to cancel.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Volatile because cancelling threads write it while the loading thread reads it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the stored playlist was built, in ms since the epoch. */
        public long timestamp;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        /**
         * For writing: takes a snapshot of the playlist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            try
            {
                json = toJson(playlist);
                // Keeps the playlist's build time, not the time of saving.
                timestamp = playlist.timestamp;
            }
            catch (JSONException e)
            {
                // Unchecked, so a playlist that cannot become JSON fails at construction, before
                // any file is touched.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Opens the file and reads its header.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a playlist.
         */
        public void open(Context context, String filename) throws FileNotFoundException, IOException
        {
            // Already cancelled: returns without reading or throwing, and the state stays
            // CANCELLED.
            if (!begin())
                return;
            try
            {
                InputStream in = context.openFileInput(filename);
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        // A cancel mid-read returns without parsing; the finally still closes the
                        // stream.
                        if (isCancelled())
                            return;
                        bytes.write(buffer, 0, count);
                    }
                    // Invalid JSON or a missing timestamp means not a playlist; the JSONException
                    // becomes an IOException.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
                finally
                {
                    in.close();
                }
                // end and fail change only a RUNNING state, so a cancel that arrived meanwhile
                // stays CANCELLED.
                end();
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        /**
         * Builds the playlist from what open read; null if nothing was read.
         */
        public Playlist read(Context context) throws IOException
        {
            // Nothing read, or cancelled after open, gives null rather than an exception.
            if (json == null || isCancelled())
                return null;
            try
            {
                return fromJson(json);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // valueOf throws IllegalArgumentException for an unknown enum name; either failure
                // marks the loader ERROR.
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            if (!begin())
                return;
            try
            {
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    // Writes the snapshot taken by the constructor, or the JSON open read.
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                end();
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.ERROR;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        /** PENDING → RUNNING unless cancelled. */
        private synchronized boolean begin()
        {
            // From DONE or ERROR begin runs again, so a loader can be reused; only CANCELLED is
            // final.
            if (isCancelled())
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end()
        {
            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        private synchronized void fail()
        {
            if (state == LoaderState.RUNNING)
                state = LoaderState.ERROR;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            // put drops the key for a null value; string() reads an absent key back as null.
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", name(playlist.source));
            json.put("shuffleMode", name(playlist.shuffleMode));
            json.put("repeatMode", name(playlist.repeatMode));
            // A list index, not a position in the shuffle order; the order is stored only once
            // built.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.order != null)
            {
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", name(item.type));
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            // timestamp, items and currentIndex are required; a missing one throws JSONException.
            playlist.timestamp = json.getLong("timestamp");
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            String value = string(json, "source");
            playlist.source = value == null ? null : PlaylistSource.valueOf(value);
            value = string(json, "shuffleMode");
            playlist.shuffleMode = value == null ? null : ShuffleMode.valueOf(value);
            value = string(json, "repeatMode");
            playlist.repeatMode = value == null ? null : RepeatMode.valueOf(value);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                value = string(entry, "type");
                AudioItem item = new AudioItem(string(entry, "title"), string(entry, "description"),
                        string(entry, "uri"), value == null ? null : AudioItem.TrackType.valueOf(value));
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.year = string(entry, "year");
                playlist.items.add(item);
            }
            // Optional; without it playOrder shuffles anew when first needed.
            JSONArray order = json.optJSONArray("order");
            if (order != null)
            {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++)
                    playlist.order[i] = order.getInt(i);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        private static String name(Enum<?> value)
        {
            return value == null ? null : value.name();
        }

        /** A string member, null when absent. */
        private static String string(JSONObject json, String key) throws JSONException
        {
            // isNull is true both for an absent key and for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
