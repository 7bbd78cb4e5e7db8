package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player: a started and bound service that plays the playlist it is given with one
 * MediaPlayer. Assets are opened relative to the playlist's folder, remote files are played from
 * their cached copy when the cache has one and from their URL otherwise, live streams from their
 * URL. Its state goes out by local broadcast (what Audio616179.AudioServiceReceiver reads) and
 * into Playlist.playerState; while it plays it shows a notification that opens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /** The ownerName of the playlist an autoplay intent means. */
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /** The action prefix of the playlist manager that PLAYLIST_LOAD_INTENT starts. */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /** A PendingIntent that loads the playlist when the service does not hold it. */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Read by Audio616179: a launch from this notification must not autoplay. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final int NOTIFICATION_ID = 616100;
    private static final String CHANNEL_ID = "playback";

    /** The service that is running, for the playlist managers' static hooks. */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** A start offset in ms for the next prepare; consumed (reset to 0) when a track is prepared. */
    public int startIndex;
    /**
     * Whether the track being prepared starts playing by itself once prepared. A PLAY request (and
     * moving on from a track that was playing) sets it; PAUSE clears it, so a track still preparing
     * ends up Paused instead of Playing.
     */
    private boolean resumeOnPrepare = true;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    /** The item loaded into the player, or null when none is. */
    private AudioItem currentItem;
    /** Whether the data source is the network (a live stream or a remote file not in the cache). */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private boolean foreground;

    /** An autoplay PLAY that waits for its playlist to be loaded. */
    private String pendingOwner;
    private int pendingIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.handler = new Handler(Looper.getMainLooper());
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            this.playerType = PlayerType.fromCode(intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType.ordinal()), this.playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        this.playerType = PlayerType.fromCode(intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType.ordinal()), this.playerType);
        if (ACTION_PLAY.equals(action)) {
            this.handlePlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_NEXT.equals(action)) {
            this.skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            this.skip(false);
        }
        // START only sets the player type (above); the screen binds with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.clearPendingAutoplay();
        this.releasePlayer();
        this.currentItem = null;
        if (this.playlist != null) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.state = PlayerState.Stopped;
        this.updateNotification();
        if (running.get() == this) {
            running = new WeakReference<AudioService>(null);
        }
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The playlist that PLAY, NEXT, PREVIOUS and the end of a track act on. What is loaded keeps
     * playing; a playlist that is replaced by another one no longer shows a player state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist == this.playlist) {
            return;
        }
        if (this.playlist != null && !this.playlist.isSamePlaylist(newPlaylist)) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = newPlaylist;
        newPlaylist.playerState = this.currentItem != null ? this.state : PlayerState.Stopped;
    }

    /** false drops a stored start position, so the next prepare starts at 0; it never pauses a track. */
    public void setResumeOnPrepare(boolean resume) {
        if (resume) {
            this.resumeOnPrepare = true;
        } else {
            this.startIndex = 0;
        }
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /** Whether what plays comes from the network: a live stream, or a remote file not cached. */
    public boolean isStreaming() {
        return this.currentItem != null && this.state != PlayerState.Stopped && this.streaming;
    }

    /** Whether a track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return this.currentItem != null && this.state != PlayerState.Stopped;
    }

    /** The loaded item, or null when none is. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The loaded item's title (its uri when it has none); the no_track text when none is loaded. */
    public String getNowPlayingText() {
        if (!this.hasTrack()) {
            return this.getString(R.string.no_track);
        }
        if (this.currentItem.title != null && this.currentItem.title.length() > 0) {
            return this.currentItem.title;
        }
        return this.currentItem.uri != null ? this.currentItem.uri : "";
    }

    /** The position in ms, or -1 while nothing prepared is loaded. */
    public int getPosition() {
        if (this.player == null || !this.prepared) {
            return -1;
        }
        try {
            return this.player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** The length in ms, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (this.player == null || !this.prepared || this.currentItem == null || this.currentItem.streamType.isLiveStream()) {
            return -1;
        }
        try {
            int duration = this.player.getDuration();
            return duration > 0 ? duration : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Seeks the prepared track; while one prepares, or none is loaded, the next prepare starts
     * there. A live stream has no positions to seek to.
     */
    public void seekTo(int msec) {
        if (this.currentItem != null && this.currentItem.streamType.isLiveStream() && this.state != PlayerState.Stopped) {
            return;
        }
        if (this.player != null && this.prepared) {
            try {
                this.player.seekTo(msec);
            } catch (IllegalStateException e) {
                return;
            }
            Intent intent = this.broadcastIntent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            this.broadcastManager.sendBroadcast(intent);
        } else {
            this.startIndex = msec;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return this.playlist != null && this.playlist.playbackOrder != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** A manager loaded a playlist (on its worker thread): keep the one being played current. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverReloaded(loaded);
    }

    /** A manager expanded a playlist (on its worker thread): keep the one being played current. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverReloaded(expanded);
    }

    private static void deliverReloaded(final Playlist reloaded) {
        final AudioService service = running.get();
        if (service == null || reloaded == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.onPlaylistReloaded(reloaded);
        } else {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReloaded(reloaded);
                }
            });
        }
    }

    /**
     * A pending autoplay takes the playlist it waited for and plays. Otherwise a new object of the
     * playlist being played (same playlistId, with tracks) replaces it, with the loaded item (or the
     * same index) as its current one and the user's repeat mode and order kept.
     */
    void onPlaylistReloaded(Playlist reloaded) {
        if (this.pendingOwner != null && this.isOwnedBy(reloaded, this.pendingOwner) && reloaded.size() > 0) {
            int index = this.pendingIndex;
            String title = this.pendingTitle;
            this.clearPendingAutoplay();
            this.setPlaylist(reloaded);
            this.play(this.resolveIndex(index, title));
            return;
        }
        Playlist old = this.playlist;
        if (old == null || reloaded == old || !old.isSamePlaylist(reloaded) || reloaded.size() == 0) {
            return;
        }
        int index = -1;
        if (this.currentItem != null) {
            index = reloaded.indexOf(this.currentItem);
            if (index == -1) {
                index = reloaded.indexOfUri(this.currentItem.uri);
            }
        }
        if (index == -1) {
            index = old.getCurrentIndex();
        }
        if (reloaded.isValidIndex(index)) {
            reloaded.setCurrentIndex(index);
        }
        reloaded.repeatMode = old.repeatMode;
        if (old.playbackOrder == Playlist.PlaybackOrder.SHUFFLE && reloaded.playbackOrder != Playlist.PlaybackOrder.SHUFFLE) {
            // a new shuffled order that goes on from the current track
            reloaded.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
            reloaded.shuffle();
        } else {
            reloaded.playbackOrder = old.playbackOrder;
        }
        this.playlist = reloaded;
        reloaded.playerState = this.currentItem != null ? this.state : PlayerState.Stopped;
    }

    private void handlePlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String owner = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (owner != null && !this.isOwnedBy(this.playlist, owner)) {
            // An autoplay for a playlist this service does not hold: load it, then play.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                this.waitForPlaylist(owner, index, title, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            }
            return;
        }
        this.play(this.resolveIndex(index, title));
    }

    private boolean isOwnedBy(Playlist list, String owner) {
        return list != null && (list.ownerName == null || owner.equals(list.ownerName) || owner.equals(list.playlistId));
    }

    /** The index, unless a title is given and another row holds that title. */
    private int resolveIndex(int index, String title) {
        if (title == null || this.playlist == null) {
            return index;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < this.playlist.size(); i++) {
            AudioItem other = this.playlist.getItem(i);
            if (other != null && title.equals(other.title)) {
                return i;
            }
        }
        return index;
    }

    private void waitForPlaylist(String owner, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        this.clearPendingAutoplay();
        this.pendingOwner = owner;
        this.pendingIndex = index;
        this.pendingTitle = title;
        if (managerPrefix != null) {
            // The manager reports a load that gave no playlist; the autoplay is then given up.
            final String notLoaded = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
            IntentFilter filter = new IntentFilter(notLoaded);
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.STATUS");
                    boolean loadFailed = notLoaded.equals(intent.getAction())
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
                    if (loadFailed && AudioService.this.pendingOwner != null) {
                        String name = AudioService.this.pendingTitle != null ? AudioService.this.pendingTitle : "";
                        AudioService.this.clearPendingAutoplay();
                        AudioService.this.sendError(AudioService.this.getString(R.string.player_error_playlist, name));
                    }
                }
            };
            this.broadcastManager.registerReceiver(this.pendingLoadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            this.clearPendingAutoplay();
        }
    }

    private void clearPendingAutoplay() {
        this.pendingOwner = null;
        this.pendingIndex = -1;
        this.pendingTitle = null;
        if (this.pendingLoadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.pendingLoadReceiver);
            this.pendingLoadReceiver = null;
        }
    }

    /**
     * Plays the playlist's item at index (the first when index is -1). The loaded item is resumed
     * when paused and left alone when it plays or prepares; any other item is prepared anew.
     */
    private void play(int index) {
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        this.resumeOnPrepare = true;
        if (this.currentItem != null && this.state != PlayerState.Stopped && AudioItem.isSameTrack(item, this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.state == PlayerState.Paused) {
                if (this.player != null && this.prepared) {
                    this.startPlayer();
                } else if (this.player != null) {
                    this.setState(PlayerState.Preparing);
                } else {
                    this.prepare(index);
                }
            } else {
                this.setState(this.state);
            }
            return;
        }
        this.prepare(index);
    }

    private void pause() {
        this.resumeOnPrepare = false;
        if (this.state == PlayerState.Playing && this.player != null) {
            if (this.currentItem != null && this.currentItem.streamType.isLiveStream()) {
                // A live stream cannot go on from where it was paused: drop the connection and
                // prepare it again on resume.
                this.releasePlayer();
            } else {
                try {
                    this.player.pause();
                } catch (IllegalStateException e) {
                    this.fail(this.currentItem);
                    return;
                }
            }
            this.setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing) {
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        this.resumeOnPrepare = false;
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlayerState.Stopped);
        this.stopSelf();
    }

    /**
     * NEXT and PREVIOUS move the playlist's cursor. A track that played (or prepared) goes on
     * playing on the new one, a paused one is prepared there and stays paused, and with nothing
     * loaded only the cursor moves.
     */
    private void skip(boolean forward) {
        if (this.playlist == null) {
            return;
        }
        this.alignCursor();
        boolean moved = forward ? this.playlist.next(Playlist.AdvanceReason.MANUAL) : this.playlist.previous();
        if (!moved) {
            return;
        }
        if (this.state == PlayerState.Stopped) {
            this.broadcastManager.sendBroadcast(this.broadcastIntent(BROADCAST_TRACK_CHANGED));
            return;
        }
        this.resumeOnPrepare = this.state == PlayerState.Playing || this.state == PlayerState.Preparing;
        this.prepare(this.playlist.getCurrentIndex());
    }

    /** Points the playlist's cursor at the loaded item, so next() and previous() start from it. */
    private void alignCursor() {
        if (this.currentItem == null) {
            return;
        }
        int index = this.playlist.getCurrentIndex();
        if (!AudioItem.isSameTrack(this.playlist.getItem(index), this.currentItem)) {
            index = this.playlist.indexOf(this.currentItem);
            if (index != -1) {
                this.playlist.setCurrentIndex(index);
            }
        }
    }

    /** Loads the item at index into a new player and prepares it; onPrepared goes on. */
    private void prepare(int index) {
        this.releasePlayer();
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            this.stop();
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        MediaPlayer mp = new MediaPlayer();
        this.player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            this.setDataSource(mp, item);
            mp.prepareAsync();
        } catch (IOException e) {
            this.fail(item);
            return;
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException of setDataSource
            this.fail(item);
            return;
        }
        this.setState(PlayerState.Preparing);
        this.broadcastManager.sendBroadcast(this.broadcastIntent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = this.broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText());
        this.broadcastManager.sendBroadcast(textIntent);
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        this.streaming = false;
        if (item.isAsset()) {
            String folder = this.playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = this.getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        File cached = item.streamType.isLiveStream() ? null : AudioCacheMap.cachedFile(this, item.uri);
        if (cached != null) {
            mp.setDataSource(cached.getAbsolutePath());
        } else {
            this.streaming = true;
            mp.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        this.prepared = true;
        if (this.startIndex > 0 && !this.currentItem.streamType.isLiveStream()) {
            mp.seekTo(this.startIndex);
        }
        this.startIndex = 0;
        if (this.resumeOnPrepare) {
            this.startPlayer();
        } else {
            this.setState(PlayerState.Paused);
        }
    }

    private void startPlayer() {
        try {
            this.player.start();
        } catch (IllegalStateException e) {
            this.fail(this.currentItem);
            return;
        }
        this.setState(PlayerState.Playing);
    }

    /** The end of a track: on to the next one as the playlist's repeat mode and order say, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if (this.playlist != null) {
            this.alignCursor();
            if (this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                this.resumeOnPrepare = true;
                this.prepare(this.playlist.getCurrentIndex());
                return;
            }
        }
        this.stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            this.fail(this.currentItem);
        }
        // Handled: no onCompletion follows.
        return true;
    }

    /** Playing item failed: Stopped, then the ERROR broadcast with a message naming it. */
    private void fail(AudioItem item) {
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlayerState.Stopped);
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        this.sendError(this.getString(R.string.player_error, name));
        this.stopSelf();
    }

    private void sendError(String message) {
        Intent intent = this.broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.setOnPreparedListener(null);
            this.player.setOnCompletionListener(null);
            this.player.setOnErrorListener(null);
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    /** The new state goes to the playlist, the STATE_CHANGED broadcast and the notification. */
    private void setState(PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        Intent intent = this.broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType.ordinal());
        this.broadcastManager.sendBroadcast(intent);
        this.updateNotification();
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Preparing and Playing run in the foreground with the notification; Paused leaves it shown
     * but dismissable; Stopped removes it.
     */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (this.state == PlayerState.Stopped) {
            if (this.foreground) {
                this.stopForeground(true);
                this.foreground = false;
            }
            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        int stateText = this.state == PlayerState.Playing ? R.string.player_playing : this.state == PlayerState.Paused ? R.string.player_paused : R.string.player_preparing;
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(this.state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(this.getNowPlayingText())
                .setContentText(this.getString(stateText))
                .setContentIntent(this.screenIntent())
                .setOnlyAlertOnce(true)
                .setOngoing(this.state != PlayerState.Paused)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        if (this.state == PlayerState.Paused) {
            if (this.foreground) {
                this.stopForeground(false);
                this.foreground = false;
            }
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            this.startForeground(NOTIFICATION_ID, notification);
            this.foreground = true;
        }
    }

    /** Opens the screen that owns the playlist (Audio616179 by default), telling it not to autoplay. */
    private PendingIntent screenIntent() {
        Class<?> screen = Audio616179.class;
        if (this.playlist != null && this.playlist.ownerName != null) {
            try {
                Class<?> owner = Class.forName(this.playlist.ownerName);
                if (Activity.class.isAssignableFrom(owner)) {
                    screen = owner;
                }
            } catch (ClassNotFoundException e) {
                // keep the default screen
            }
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent, flags);
    }
}
