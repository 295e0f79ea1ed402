package com.brametia.scaryringtonestodays;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. The screens bind it, hand it their playlist
 * and send it commands by intent (the actions of the getters below, to getClass()); it reports
 * back by broadcast. SoundboardService is the same player under other action strings.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_PLAY = "com.brametia.scaryringtonestodays.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.brametia.scaryringtonestodays.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.brametia.scaryringtonestodays.audio.action.STOP";
    public static final String ACTION_NEXT = "com.brametia.scaryringtonestodays.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.brametia.scaryringtonestodays.audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "com.brametia.scaryringtonestodays.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.brametia.scaryringtonestodays.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.brametia.scaryringtonestodays.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE";

    /** Set by the screens: 0 for an audio player, 1 for a soundboard; sent with each state. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY resumes a paused track when it names no other item; with a track index it plays that
     * item, and without one it plays the current item. Next and previous move through the
     * playlist and play the item reached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        // The getters are compared, not the constants, so a subclass with its own action strings
        // reuses this dispatch.
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes only when PLAY names no index or an item equal by value to the paused one;
            // any other index starts that item afresh.
            if (state == PlaybackState.Paused
                    && (index == -1 || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (index != -1) {
                play(index);
            } else if (state == PlaybackState.Stopped && playlist != null) {
                play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored while Preparing, so the track still starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            // Bound screens keep the service, and its playlist, until they unbind.
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action)) {
            // An empty list has no previous item, so the command is ignored.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playing track goes on when the list changes; with auto-play set, the new list's current
     * item starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.getCurrentIndex() != -1)
            play(playlist.getCurrentIndex());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the setting is dropped.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether a track is loaded, so that its title, position and duration can be read.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Whether the current track comes from a URL rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title; empty when stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped || currentItem.title == null)
            return "";
        return currentItem.title;
    }

    /**
     * @return the position in ms, or -1 when no track is loaded.
     */
    public int getPosition() {
        // Preparing counts as no track, so position and duration read -1 until onPrepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track length in ms, or -1 when no track is loaded.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Sent with the requested position as soon as the seek is asked for, not when it
            // completes.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * Makes the item at the list index current and starts preparing it; an invalid index stops.
     */
    private void play(int index) {
        // The old player is released first; its late callbacks no longer equal player, so they are
        // ignored.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is stored before preparing, so next and previous move from the chosen item
        // even if preparing fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Preparing is set before TRACK_CHANGED and the title are sent; getNowPlayingText returns
        // the title in every state but Stopped.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are named relative to the playlist folder.
                String folder = playlist.folder;
                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The descriptor covers the packaged file, so offset and length select this asset
                // within it.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback, or onError reports the failure.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a bad URL ends in an ERROR broadcast and Stopped.
            fail(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        // Guarded so stopping when already stopped sends no extra STATE_CHANGED.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player replaced before it finished preparing, and a prepare that arrives after
        // the state has left Preparing.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end ONE_TRACK plays it again, ALL_TRACKS goes on and wraps, and OFF goes on to
     * the end of the list. A playlist made by hand (a soundboard's) plays only the chosen track
     * when repeat is off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignores a callback from a player that has since been replaced.
        if (mp != player)
            return;
        boolean repeat = playlist != null && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS);
        // When advance returns false the service stops.
        if (playlist != null && (repeat || playlist.source != Playlist.PlaylistSource.MANUAL)
                && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String reason) {
        // The title falls back to empty so the message still formats.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title, reason));
        sendBroadcast(intent);
        // Stopped after broadcasting, so receivers get ERROR before STATE_CHANGED to Stopped.
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The field is set before the broadcast, so a receiver that calls getState sees the new
        // value.
        state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
