/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks per-track downloads. Binding happens in onStart and unbinding in
 * onStop, and the service connections copy the service references into fields that stay null until
 * a bind completes. Results flow back as local broadcasts from the audio, cache, ringtone and
 * playlist manager services, and each source has its own inner receiver that refreshes the seek
 * bar, title, buttons and rows. When the track arrays are expandable, the playlist comes from
 * Audio616179_PlaylistManager through load, expand and save intents. Shuffle and repeat modes live
 * in shared preferences and are pushed to the service and the local playlist, and row context
 * menus cover sounds, sharing, track info, playback and downloads.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio616179 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    private static boolean initialized = true;
    /**
     * One resolver shared by every instance of this screen. isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();
    /**
     * Station whose name fills the share text when no track text is available. -1 means unset, and
     * onCreate replaces it with StationInfo's default before first use.
     */
    int stationId = -1;
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state, and several receivers compare it with the no_track string to decide
     * whether to blank or overwrite the title.
     */
    private String statusText;
    private Playlist playlist;
    private CacheApi cacheApi;
    private AudioCacheService cacheService;
    /**
     * True between a completed cache bind and onStop or a disconnect. onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Set by the audio connection when the bind completes and cleared on disconnect or in onStop.
     * playTrack binds again when it is false.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is requested, before the connection callback runs, so a second
     * onStart in that window does not issue a second bind. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBinding;
    /**
     * Request to start row 0 once both the playlist and the service are ready. It is true only on
     * a first creation not opened from the notification, and whichever of onServiceConnected or
     * refreshTrackList first sees both ready consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. The playlist then
     * comes from the playlist manager service rather than being built directly, and this flag also
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Pending sound-setting request. The code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the extra is the playlist row. Both are -1 when nothing is pending and are reset
     * after every outcome, because the permission and settings callbacks read them back instead of
     * carrying the row themselves.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Accent and secondary tints start at a fixed default and are replaced by applyToolbarTheme.
     * The accent marks active controls, and the secondary marks inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Switches for the row context menu entries. Each is checked when the menu is built and again
     * when an entry is chosen, while shareMenuEnabled controls the toolbar share action
     * separately.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the elapsed-time blink. The blink runnable applies the current value to
     * currentTimeView and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Track info dialog state. onMetadataReady writes these fields and onPrepareDialog reads them.
     * They are saved and restored with the instance state, so a recreated activity refills the
     * dialog with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for the info dialog. It is non-null from the menu
     * choice until onMetadataReady or a cancel clears it, and it is saved as a Parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running background fetch for pendingItem, kept so that a cancelled progress dialog or
     * onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's URI by isNewHtml. When they match, the info dialog skips the
     * network fetch and shows the item with empty stream info. The field is volatile and is saved
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Created when the activity object is constructed, so it posts to the main thread's looper.
     * Task callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved so the menu matches after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate. It stays -1 until then, or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It takes priority
     * over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Audio service connection. On connect it reconciles the screen's playlist with the one the
     * service already holds, then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef. The result is checked for
            // null below before it is used.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio616179.this.audioService = (AudioService)serviceBinder.serviceRef.get();
            Audio616179.this.serviceBound = true;
            // The seek bar and title are refreshed at once, so they match the service before the
            // playlists are reconciled.
            Audio616179.this.refreshPlaybackUi();
            if(Audio616179.this.audioService != null && Audio616179.this.isPlayingThisPlaylist()) {
                // A service already paused on this playlist restarts the elapsed-time blink, as a
                // Paused broadcast would have done.
                if(Audio616179.this.audioService.getState() == AudioService.PlayerState.Paused && Audio616179.this.blinkHelper != null) {
                    Audio616179.this.blinkHelper.start();
                }
            }

            // If the service holds a non-empty list that isSamePlaylist reports as this one, the
            // screen adopts the service's copy, so its current index and order are shown and the
            // adapter gets it too. If the service holds no list or an empty one, it receives this
            // screen's list. A non-empty list of another screen is left untouched.
            if(Audio616179.this.playlist != null && Audio616179.this.audioService != null) {
                Playlist servicePlaylist = Audio616179.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio616179.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio616179.this.playlist = servicePlaylist;
                        Audio616179.this.audioService.startIndex = 0;
                        Audio616179.this.audioService.setResumeOnPrepare(false);
                        TrackListAdapter adapter = (TrackListAdapter)Audio616179.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play, so it gets this list with start index 0 and
                    // no resume on prepare, matching the adopt branch above.
                    Audio616179.this.audioService.setPlaylist(Audio616179.this.playlist);
                    Audio616179.this.audioService.startIndex = 0;
                    Audio616179.this.audioService.setResumeOnPrepare(false);
                }

                // Auto-play runs here only when both the list and the service exist. For example,
                // AutoPlayTrack 3 plays row 3, and without it a fresh launch plays row 0. Both
                // flags are cleared so that a later reconnect does not start playback again.
                if(Audio616179.this.autoPlayTrack >= 0) {
                    Audio616179.this.playTrack(Audio616179.this.autoPlayTrack);
                    Audio616179.this.autoPlayTrack = -1;
                    Audio616179.this.autoPlayPending = false;
                } else if(Audio616179.this.autoPlayPending) {
                    Audio616179.this.playTrack(0);
                    Audio616179.this.autoPlayPending = false;
                }
            }

            // Icons are redrawn now that a service and possibly an adopted playlist exist, because
            // the mode getters fall back to them.
            Audio616179.this.updateShuffleIcon(Audio616179.this.getPlaylistMode());
            Audio616179.this.updateRepeatIcon(Audio616179.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService field keeps its last reference until
            // onDestroy.
            Audio616179.this.serviceBound = false;
        }
    };
    /**
     * Cache service connection. The cache API is copied into the adapter so rows can show download
     * state, and a sync is started once the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio616179.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio616179.this.cacheBound = true;
            // selectFile receives the shared data file before mergeAndDelete receives this
            // screen's own file. The cache API is exposed only after both calls.
            Audio616179.this.cacheService.selectFile("audio_cache.dat");
            Audio616179.this.cacheService.mergeAndDelete("Audio616179_cache.dat");
            Audio616179.this.cacheApi = Audio616179.this.cacheService;
            TrackListAdapter adapter = (TrackListAdapter)Audio616179.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.cacheApi = Audio616179.this.cacheApi;
            }
            // The first sync runs as soon as the service is bound. Later syncs follow each
            // BROADCAST_LOADED from the cache service.
            Audio616179.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio616179.this.cacheBound = false;
            // cacheService itself is left here; onStop nulls it.
            Audio616179.this.cacheApi = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Blink step for the elapsed time. Each run shows or hides currentTimeView according to
     * blinkVisible, then flips the flag. BlinkHelper is started when playback pauses and stopped
     * through stopTrackTitleBlink, which leaves the view visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if(Audio616179.this.currentTimeView != null) {
                if(Audio616179.this.blinkVisible) {
                    Audio616179.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio616179.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio616179.this.blinkVisible = !Audio616179.this.blinkVisible;
            }

        }
    });

    /**
     * Polls the service once a second while playing. It posts itself through the seek bar, so it
     * runs on the UI thread, and it stops rescheduling as soon as isPlaying is false.
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio616179.this.audioService != null) {
                if(Audio616179.this.seekBar != null) {
                    int position = Audio616179.this.audioService.getPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if(position != -1) {
                        Audio616179.this.seekBar.setProgress(position);
                        Audio616179.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio616179.this.seekBar.setProgress(position);
                        Audio616179.this.setCurrentTime("0:00");
                    }

                    if(Audio616179.this.audioService.isPlaying()) {
                        Audio616179.this.seekBar.postDelayed(Audio616179.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio616179_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then obtains the playlist in one of three ways,
     * depending on whether the playlist manager is busy and whether the track arrays are
     * expandable. Services are not bound here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio616179_activity_title);
        // The music controls live in a ViewStub and are inflated with the music_controls layout
        // here, before any control view is looked up.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control uses this activity as its click listener, and onClick tells them apart by
        // view id. A missing view is skipped, so a layout without some of these controls still
        // works.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // findViewById is not null-checked here, so the layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationId == -1) {
            this.stationId = StationInfo.getDefaultStationId(this);
        }

        // true when track info was shown or still being fetched before the activity was recreated
        boolean restoringTrackInfo = false;
        // Restores the info dialog and menu state. A restored pendingItem counts as restoring
        // track info even when the dialog was not yet showing, because the fetch it belongs to was
        // still running.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spinner and refresh flags are restored so that onCreateOptionsMenu can rebuild
            // the refresh item and resume its spinner.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // Intent extras give an explicit start track and whether the screen was opened from
            // the playback notification.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a first creation that did not come from the notification.
        // For example, a rotation (saved state present) and a notification tap both give false, so
        // current playback is not restarted.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, the playlist is either loaded from its saved file (expandable
        // arrays) or built directly from the resource arrays. When the manager is busy, nothing
        // new is started, and its broadcast delivers the playlist later.
        if(!Audio616179_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio616179_track_types, R.array.Audio616179_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age passed to the manager for the saved playlist file. It is one day
                // (86,400,000 ms) normally and 0 when the track info dialog is shown or being
                // restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo?DateUtils.DAY_IN_MILLIS:0L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays.
                // Each one is tagged with the storage key, the saved modes and this class name as
                // owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio616179/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio616179_track_files, R.array.Audio616179_track_titles, R.array.Audio616179_track_descriptions, R.array.Audio616179_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = this.getPlaylistMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // On a first creation the flags come from the arrays. After recreation the restored
            // values stand.
            if(savedInstanceState == null) {
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio616179_track_types, R.array.Audio616179_track_files);
            }

            // An expansion already in progress shows the refresh spinner, deferred if the menu is
            // not built yet.
            if(Audio616179_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this later.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colours from the toolbar theme.
        // onToolbarSwatchReady calls it again with a real colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Resolves the accent and secondary tints and applies them to the controls. A toolbarColor of
     * -1 takes the theme's primary text colour as the accent, and any other value is used
     * directly. The secondary tint is the theme's secondary text colour, with the accent passed as
     * fallback, and it equals the accent when no toolbar theme is set. If no theme resolves and -1
     * is passed, the accent keeps its previous value.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if(toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.accentColor = toolbarColor;
        }

        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
        }

        // Transport buttons, title and times use the accent. Shuffle and repeat start with the
        // secondary tint, which updateShuffleIcon and updateRepeatIcon switch to the accent when a
        // mode is on.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.accentColor);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was extracted, so the control bar keeps its background. The tints
     * are applied again either way, using the toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(toolbarColor);
    }

    /**
     * Builds the event name from the lower-cased screen type, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded so that
     * repeated onStart calls do not bind or register twice, and onStop undoes each step and clears
     * the guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0. serviceBinding stays true
        // until onStop, so a connection still pending from an earlier onStart is not requested
        // again.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start until its connection reports success.
        if(!this.cacheBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Audio receiver: state, now-playing text, position, track change and error broadcasts
        // from the audio service.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.STATE_CHANGED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.POSITION_CHANGED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.TRACK_CHANGED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Ringtone receiver: success and error results from SetRingtoneService.
        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Cache receiver: status changes and loaded notices from the cache service.
        if(this.cacheReceiver == null) {
            filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // Playlist receiver: loaded, not loaded, saved, expanded and error results from this
        // screen's playlist manager.
        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the idle state when no service reference exists yet. onServiceConnected refreshes
        // again once the bind completes.
        this.refreshPlaybackUi();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed from the manager. Status
     * EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age, and any
     * other status leaves the list as it is. AdManager.reset runs only in this expandable case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio616179_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and current track while the screen is still laid out, and clears
     * retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound and all receivers are
     * unregistered, so no broadcast reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio616179_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling lets the task's loop stop at its next isCancelled check, and the final redraw
        // is skipped.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both bind flags are cleared so that the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
            this.cacheApi = null;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached title and seek bar views are dropped so the next use looks them up again. The
        // spinner is stopped because the menu may be rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Stops a running metadata fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is handing over a configuration instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back under the same keys. A key renamed on only one side
     * silently loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, so onCreate treats its presence as a sign that
        // track info is being restored.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise no offset
        // is saved, and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the track arrays into a playlist and save it to the JSON
     * file. A template playlist with the storage key, saved modes and owner is passed through
     * setLastPlaylist before the service starts. The result arrives as PLAYLIST_EXPANDED, or as an
     * ERROR broadcast with ERROR_EXPANDING status, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio616179_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio616179/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist pl = builder.build();
        Audio616179_PlaylistManager.setLastPlaylist(pl);
        // Resource ids of the four parallel track arrays. The same arrays feed the non-expandable
        // builder in onCreate.
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616179_track_files);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616179_track_titles);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616179_track_descriptions);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616179_track_types);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", "Audio616179_playlist.json");
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and performs any pending auto-play. The adapter is
     * created once, with this activity as context and as both listeners. Later calls only hand it
     * the new playlist, so the adapter and its row views are reused across reloads.
     */
    private void refreshTrackList() {
        if(this.recyclerView != null) {
            TrackListAdapter adapter;
            if(this.recyclerView.getAdapter() == null) {
                adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio616179);
                adapter.cacheApi = this.cacheApi;
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The saved scroll position is applied after every refresh.
            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean playing = false;
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, since the && binds tighter than ||. For example, a service paused on
                // this same playlist stays paused, while one paused elsewhere is switched here.
                // The flags are cleared in both outcomes.
                if(this.autoPlayTrack >= 0) {
                    Playlist serviceList = this.audioService.getPlaylist();
                    playing = this.playlist.isSamePlaylist(serviceList);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    Playlist serviceList = this.audioService.getPlaylist();
                    playing = this.playlist.isSamePlaylist(serviceList);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Row tap from the adapter. Negative positions are ignored, and any other position is played.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position >= 0) {
            this.playTrack(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Selects a row and asks the service to play it. The index is set on the local playlist first,
     * then the item is looked up through the adapter, so the index must be an adapter position.
     * Without an item or a service reference, only the local index changes.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumeOnPrepare(false);
            // The play request goes through startService, so the service keeps running after this
            // screen unbinds. The row travels in TRACK_INDEX.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached title view makes the next title refresh look it up again and
            // rewrite it.
            this.trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent. Otherwise the UI is
            // refreshed at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names. All mode reads and
     * writes go through it.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the icon and
     * the preferences. The preference is written with commit, which writes synchronously on this
     * thread, and then the optional message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast. Menu choices pass null, and indicator taps pass
        // a message.
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Applies a playback order to the local playlist, the service's playlist, the icon and the
     * preferences. Choosing SHUFFLE reshuffles the local list, while SEQUENTIAL only changes the
     * order flag.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.playbackOrder = mode;
            if(mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        // When hasSameOrder reports a match with the local list, the service list is left as it
        // is, so a list the screen has just shuffled is not shuffled a second time. Otherwise it
        // gets its own shuffle, and with no local playlist it is always shuffled.
        if(serviceList != null) {
            serviceList.playbackOrder = mode;
            if(mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean same = this.playlist != null?serviceList.hasSameOrder(this.playlist):false;
                if(!same) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Checks the stored preference first, then the local playlist, then the service, then falls
     * back to OFF. loadRepeatMode already defaults to OFF when nothing is stored, so the fallbacks
     * run only when no preferences object is returned. A fresh install therefore reports OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order for the playback order, ending in SEQUENTIAL, so a fresh install reports
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = this.loadPlaylistMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the stored enum, or OFF when none is stored. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant, so names must only be written through
     * mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return mode;
    }

    /**
     * Playback-order counterpart of loadRepeatMode, with SEQUENTIAL as default and the same
     * valueOf rule.
     */
    private Playlist.PlaybackOrder loadPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(shuffleModeName);
        }

        return mode;
    }

    /** Checks the cache service's records for this playlist against the files on disk. */
    private void startCacheSync() {
        // The task reads the playlist and both services from its background thread through the
        // activity field. Its result is applied in onPostExecute on the UI thread.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        // getPreferences(MODE_PRIVATE) is this activity's private preferences file. The index must be written
        // by saveListPosition under the same key.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index. For example, with rows 5 to 9 fully visible, listIndex becomes 5, and
     * restoreListPosition later scrolls back to row 5.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            // RecyclerView.NO_POSITION means no row is fully visible, for example when the
            // list is empty or one row is taller than the view. It is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Inflates the toolbar menu, then removes the share and refresh items when their flags are
     * off. refreshMenuItem is kept so that the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if(this.shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is honoured now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * current modes. Any order other than SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.PlaybackOrder playbackOrder = this.getPlaylistMode();
                int menuItemRes = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(menuItemRes);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode not listed below, checks the repeat-off entry.
                int menuItemRes = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    menuItemRes = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemRes = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem modeItem = submenu.findItem(menuItemRes);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Unhandled ids, the shuffle entries, and repeat entries chosen without
     * a playlist reach the parent through the handled flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case R.id.share:
            String shareText = "";
            String nowPlaying;
            AudioItem currentItem;
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, and then a shareable URI is appended. For example, now-playing text
            // Track A with a shareable URI u gives the listening_to text for Track A, a space,
            // then u.
            if(this.audioService != null && this.audioService.hasTrack()) {
                nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, nowPlaying);
                }

                currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isUriShareable()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Without a service track, the local current item is described by buildTrackLabel.
                shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
            }

            // Empty text falls back to the name of the station in stationId.
            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(shareIntent);
            break;
        // Scrolls to the current row, or explains with a toast that none is selected.
        case R.id.goto_current_track:
            if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        // Saves the scroll position first so the rebuilt list can return to it, then starts an
        // expansion with the spinner.
        case R.id.refresh:
            this.saveListPosition();
            this.expandPlaylist();
            buildEventName();
            this.getActivityTitleForAnalytics();
            break;
        // Repeat entries count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        // The shuffle entries apply the mode but leave handled false, so the parent also receives
        // them.
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
            break;
        // Stop reaches the service as a started-service intent with its stop action.
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        default:
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both a service and a playlist exist and isSamePlaylist matches the service's
     * list. Every "is the service on this screen's list" check in this class goes through it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row, and onContextItemSelected decodes both. Groups: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel
     * download, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete file.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int rowIndex) {
        // Rows outside the playlist get no entries at all.
        if(this.playlist != null && this.playlist.isValidIndex(rowIndex)) {
            AudioItem item = this.playlist.getItem(rowIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. Otherwise a generic header
                // is used.
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }

            // Playback entries fit the row's state in the service: play, or pause and resume for
            // the current track, with stop and restart while it is not stopped.
            boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(rowIndex);
            // current is true only when isPlayingThisPlaylist holds, so audioService is non-null
            // wherever it is read in these branches.
            if(current && this.audioService.isPaused()) {
                menu.add(15, rowIndex, 0, R.string.audio_context_menu_resume);
            } else if(current && !this.audioService.isStopped()) {
                menu.add(16, rowIndex, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, rowIndex, 0, R.string.audio_context_menu_play);
            }

            if(current && !this.audioService.isStopped()) {
                menu.add(17, rowIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, rowIndex, 0, R.string.audio_context_menu_restart);
            }

            // Download entries fit the item's cache state. Live streams are never downloaded.
            if(item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is used instead, and its state
                // and cached flag choose the entries. Queued or downloading offers cancel, cached
                // offers delete, and anything else offers both download entries.
                CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();
                if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, rowIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if(cacheItem.cached) {
                    menu.add(19, rowIndex, 0, R.string.audio_context_menu_delete_file);
                } else {
                    menu.add(11, rowIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, rowIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }

    }

    /**
     * Decodes a row menu choice. As set in populateTrackMenu, the item id is the row and the group
     * id the action. An id of -1, and groups 5, 7 to 10 or unknown ones, go to the parent. Every
     * handled group returns true, whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if(rowIndex != -1) {
            int itemGroupId = item.getGroupId();
            switch(itemGroupId) {
            // Sound entries need two grants in order: first system write-settings, then storage.
            // Without write-settings the user is sent to the settings screen, and onActivityResult
            // resumes with the storage check. With it, requestSoundPermission continues directly.
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(1, rowIndex);
                    } else {
                        this.requestWriteSettings(1, rowIndex);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(2, rowIndex);
                    } else {
                        this.requestWriteSettings(2, rowIndex);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(3, rowIndex);
                    } else {
                        this.requestWriteSettings(3, rowIndex);
                    }
                }
                break;
            // Sharing a row uses the same label builder as the toolbar share, with the station
            // name when the label is empty. A missing playlist or item produces a toast instead.
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(rowIndex);
                        if(trackItem != null) {
                            String label = this.buildTrackLabel(trackItem);
                            if(label.length() == 0) {
                                label = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
            // The item is stored as pendingItem before dialog 3 is shown, because onPrepareDialog
            // reads it to start the fetch.
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(rowIndex);
                    if(infoItem != null) {
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and play: the download is queued with a PendingIntent that later asks
            // AudioService to play this row. The play intent carries the row, player type 0, the
            // playlist owner, the manager prefix, the title when present, and a second
            // PendingIntent that reloads the saved playlist JSON.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(rowIndex);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.streamType.isLiveStream()) {
                        // A fresh request code from IdGenerator.next keeps each PendingIntent
                        // distinct. PendingIntents that differ only in their extras would
                        // otherwise be matched to one another and keep the first set of extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                        }

                        playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYLIST_MANAGER_PREFIX", Audio616179_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio616179_PlaylistManager.createLoadIntent(this, "Audio616179_playlist.json");
                        playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent with the URI, autoplay true and the PendingIntent
                            // starts the cache service.
                            if(this.cacheService != null) {
                                this.cacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, either queued through the bound service or requested by intent with
            // autoplay false.
            case 12:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(rowIndex);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.streamType.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.enqueueDownload(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; without one nothing happens.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(rowIndex);
                    if(cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrack.
            case 14:
                this.playTrack(rowIndex);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrack(rowIndex);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist. Other rows are ignored.
            case 16:
                if(this.audioService != null && this.playlist != null) {
                    Playlist serviceList = this.audioService.getPlaylist();
                    boolean playing = this.playlist.isSamePlaylist(serviceList) && this.playlist.isCurrentIndex(rowIndex);
                    if(playing) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeOnPrepare(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null) {
                    Playlist serviceList = this.audioService.getPlaylist();
                    boolean playing = this.playlist.isSamePlaylist(serviceList) && this.playlist.isCurrentIndex(rowIndex);
                    if(playing) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeOnPrepare(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // Restart: the current row seeks to 0, and any row also has its stored progress reset
            // to 0 when the cache service is bound. The list is redrawn only when something was
            // reset.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    Playlist serviceList = this.audioService.getPlaylist();
                    boolean playing = this.playlist.isSamePlaylist(serviceList) && this.playlist.isCurrentIndex(rowIndex);
                    if(playing) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeOnPrepare(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            String uri = this.playlist.getItem(rowIndex).uri;
                            this.cacheService.setProgress(uri, 0);
                        }

                        progressReset = true;
                    } else if(this.cacheService != null) {
                        String uri = this.playlist.getItem(rowIndex).uri;
                        this.cacheService.setProgress(uri, 0);
                        progressReset = true;
                    }

                    if(progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or with a DELETE intent
            // when unbound.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(rowIndex);
                    if(deleteItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second step of setting a sound: ensures storage permission, then calls setAsSound. The
     * request is stored first because the system permission callback returns only a request code.
     * requestId doubles as that code, so cases 1 to 3 of onRequestPermissionsResult match the
     * sound types.
     */
    private void requestSoundPermission(int requestId, int rowIndex) {
        this.permissionRequestCode = requestId;
        this.permissionRequestExtra = rowIndex;
        // Storage permission is needed before a track can be set as a sound.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the need, and its OK button makes the
            // system request with the stored code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any outcome other than positive drops the pending request.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio616179.this.permissionRequestCode = -1;
                            Audio616179.this.permissionRequestExtra = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio616179.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio616179.this.permissionRequestCode);
                            break;
                        default:
                            Audio616179.this.permissionRequestCode = -1;
                            Audio616179.this.permissionRequestExtra = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio616179.this.permissionRequestCode = -1;
                        Audio616179.this.permissionRequestExtra = -1;
                    }
                };
                this.showPermissionDialog(msg, okListener, cancelListener);
            } else {
                // Otherwise the system dialog is requested directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // Already granted: the sound is set at once and the pending request cleared. Codes map
            // 1 to ringtone, 2 to notification and 3 to alarm.
            switch(requestId) {
            case 1:
                this.setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionRequestExtra = -1;
        }

    }

    /**
     * One click listener serves both buttons and switches on which one was pressed. A cancel, such
     * as a back press, goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Completes a storage request. On a grant, the row stored in permissionRequestExtra is set as
     * the sound matching the code. For example, ringtone on row 4 stores code 1 and extra 4, and a
     * grant calls setAsSound(4, TYPE_RINGTONE). The stored request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.permissionRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionRequestExtra = -1;
    }

    /**
     * First step when the app may not change system settings. It stores the request and explains
     * it in a dialog. On OK it opens the system write-settings screen for this package with
     * request code 50, which onActivityResult matches.
     */
    private void requestWriteSettings(int requestCode, int selectedIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestExtra = selectedIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio616179.this.permissionRequestCode = -1;
                    Audio616179.this.permissionRequestExtra = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The data URI names this package, so the settings screen opens on this app's
                    // own entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly"));
                    Audio616179.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio616179.this.permissionRequestCode = -1;
                    Audio616179.this.permissionRequestExtra = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio616179.this.permissionRequestCode = -1;
                Audio616179.this.permissionRequestExtra = -1;
            }
        };
        this.showPermissionDialog(msg, okListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Turns fetched stream info into the info dialog. It can run from a task callback, so the task
     * fields are cleared at once and the UI work is posted to the main handler. There the progress
     * dialog is removed, the text fields are filled and dialog 2 is shown.
     */
    private void onMetadataReady(final AudioItem item, final StreamInfo streamInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio616179.this.removeDialog(3);
                    // Non-empty info: the stream title, if any, follows the item title after a
                    // blank line. The stream block lists status, current and unique listeners,
                    // peak, maximum and bitrate, one per line, and a status other than 0 reads as
                    // online.
                    if(streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(streamInfo.getStreamTitle().length() > 0) {
                            Audio616179.this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getStreamTitle();
                        } else {
                            Audio616179.this.trackInfoTitle = item.title;
                        }

                        Audio616179.this.trackInfoShoutcast = Audio616179.this.getString(streamInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Audio616179.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine + Audio616179.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine + Audio616179.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine + Audio616179.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Audio616179.this.trackInfoTitle = item.title;
                        Audio616179.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // their sections. The description comes from the item.
                    Audio616179.this.trackInfoArtist = "";
                    Audio616179.this.trackInfoAlbum = "";
                    Audio616179.this.trackInfoYear = "";
                    Audio616179.this.trackInfoDescription = item.description;
                    Audio616179.this.trackInfoScrollY = 0;
                    Audio616179.this.showingTrackInfo = true;
                    // onPrepareDialog runs before the dialog appears and reads the fields set just
                    // above.
                    Audio616179.this.showDialog(2);
                    Audio616179.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * False for null and for the URI recorded in lastBadHtml, true otherwise. For example, when
     * lastBadHtml holds a stream's URI, that stream's info is shown without a network fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Creates each managed dialog once per id. 2 is the track info dialog and 3 is the progress
     * dialog shown during a fetch. Their contents are filled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset. OK and cancel both clear showingTrackInfo.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio616179.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio616179.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one. With no fetch running, the cancel changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio616179.this.metadataTask != null) {
                        Audio616179.this.metadataTask.cancel(true);
                        Audio616179.this.metadataTask = null;
                        Audio616179.this.pendingItem = null;
                        Audio616179.this.removeDialog(3);
                    }

                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the metadata fetch for
     * pendingItem. Managed dialogs are shown again after recreation, so this is also where a
     * restored fetch restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View heading;
        View line;
        switch(id) {
        case 2:
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when the text is non-empty; otherwise all three are hidden. An empty
            // title shows the track_has_no_title text.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so that it runs after the dialog lays out the
                            // new description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio616179.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // With no pending item, the dialog is removed on a later pass of the main loop, since
            // no fetch will ever dismiss it.
            final AudioItem pending = this.pendingItem;
            if(pending == null) {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio616179.this.removeDialog(3);
                        }
                    });
                }
            } else if(pending.streamType.isLiveStream()) {
                // Live streams are queried by ShoutcastTask unless isNewHtml rejects the URI, in
                // which case empty info is shown at once.
                if(this.isNewHtml(pending.uri)) {
                    this.pendingItem = pending;
                    OnMetadataCompleteListener shoutcastListener = new OnMetadataCompleteListener() {
                        @Override
                        public final void onMetadataComplete(String url, StreamInfo info) {
                            Audio616179.this.onMetadataReady(pending, info);
                        }
                    };
                    ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
                    this.metadataTask = shoutcastTask;
                    shoutcastTask.execute(pending.uri);
                } else {
                    // Empty info still leads to the info dialog, showing the item title and
                    // description.
                    this.onMetadataReady(pending, StreamInfo.empty());
                }
            } else {
                this.pendingItem = pending;
                OnMetadataCompleteListener metadataListener = new OnMetadataCompleteListener() {
                    @Override
                    public final void onMetadataComplete(String url, StreamInfo info) {
                        Audio616179.this.onMetadataReady(pending, info);
                    }
                };
                // Non-live items get their metadata from an AssetTask when the item is an asset,
                // and otherwise from a UrlTask on its URI. Both report through metadataListener to
                // onMetadataReady.
                if(pending.isAsset()) {
                    AssetTask assetTask = new AssetTask(metadataListener);
                    this.metadataTask = assetTask;

                    try {
                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder audio and URI track1.mp3 open audio/track1.mp3.
                        String assetPath = pending.uri;
                        String folder = this.playlist.folder;
                        if(folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and empty info is
                        // posted, so the progress dialog still gives way to the info dialog.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio616179.this.onMetadataReady(pending, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    UrlTask urlTask = new UrlTask(metadataListener);
                    this.metadataTask = urlTask;
                    urlTask.execute(pending.uri);
                }
            }
        }

    }

    /**
     * Returns from the write-settings screen (request 50). If access is now granted and a request
     * is pending, the flow moves on to the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionRequestExtra != -1) {
                    this.requestSoundPermission(this.permissionRequestCode, this.permissionRequestExtra);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony unless the device's phone type is PHONE_TYPE_NONE, which devices without a
     * phone radio report.
     */
    private boolean hasTelephony() {
        boolean telephonyFound = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as telephony present.
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephonyFound = false;
        }

        return telephonyFound;
    }

    /**
     * Final step of setting a sound: checks the row and hands it to SetRingtoneService, whose
     * result comes back as a broadcast to SetRingtoneReceiver. Checks run in order: external
     * storage mounted, playlist present, valid row with an item, not a live stream, and telephony
     * for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int rowIndex, int ringtoneType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(rowIndex)) {
                    item = this.playlist.getItem(rowIndex);
                }

                if(item != null) {
                    if(item.streamType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Label for a RingtoneManager type, used in toasts: ringtone, notification or alarm. Any other
     * value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only and removed storage both report false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Describes an item for sharing: the title, then its non-empty extras in parentheses joined by
     * commas, then the URI if shareable, all wrapped in the listening_to string. For example,
     * title T with extra1 A and extra3 C gives T (A, C). Without a title, the URI alone is used,
     * and a null item gives an empty description.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                text = title;
                String extra1 = item.extra1;
                String extra2 = item.extra2;
                String extra3 = item.extra3;
                boolean hasExtra1 = extra1 != null && extra1.length() > 0;
                boolean hasExtra2 = extra2 != null && extra2.length() > 0;
                boolean hasExtra3 = extra3 != null && extra3.length() > 0;
                if(hasExtra1 || hasExtra2 || hasExtra3) {
                    text = text + " (";
                    if(hasExtra1) {
                        text = text + extra1;
                        if(hasExtra2) {
                            text = text + ", " + extra2;
                        }

                        if(hasExtra3) {
                            text = text + ", " + extra3;
                        }
                    } else if(hasExtra2) {
                        text = text + extra2;
                        if(hasExtra3) {
                            text = text + ", " + extra3;
                        }
                    } else {
                        if(hasExtra3) {
                            text = text + extra3;
                        }
                    }

                    text = text + ")";
                }

                if(item.isUriShareable()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Routes clicks by view id. Transport actions reach the service as started-service intents.
     * Prev and next fall back to moving the local selection when the service is on another
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the local current index, or 0 without a playlist. The playlist is
                    // handed over first, so the index refers to it.
                    playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // When the service is playing this playlist, it moves tracks itself. Otherwise
                // only the local index changes and the rows are redrawn, so the next play starts
                // from the new row.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // result.
                Playlist.PlaybackOrder shuffleMode = this.getPlaylistMode();
                if(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Shows a progress view in place of the refresh icon. If the menu item does not exist yet, the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service is on this playlist, the seek
     * bar is enabled and its range, position, times and title come from the service. Otherwise the
     * controls show the idle no_track state and the rows are redrawn. The seek bar is looked up
     * again each time because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status equals no_track. playTrack clears the cached view, so
                    // a newly started track always gets its title here.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlaying);
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The once-a-second poll starts only while playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, but the elapsed
                // label follows the thumb either way. Progress changes made by code are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio616179.this.audioService != null) {
                            if(Audio616179.this.isPlayingThisPlaylist()) {
                                Audio616179.this.audioService.seekTo(progress);
                            }

                            Audio616179.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause is shown while playing; setPlayPauseVisible checks the playlist match
                // again.
                this.setPlayPauseVisible(this.audioService.isPlaying());
            } else {
                // Idle state: seek bar disabled and zeroed, play shown, times reset, no_track
                // title and no blinking.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTrackTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.LOAD", null, this, Audio616179_PlaylistManager.class);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", "Audio616179_playlist.json");
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist to save is placed in the manager's static slot before the SAVE intent starts
     * it. The receiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.SAVE", null, this, Audio616179_PlaylistManager.class);
        intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", "Audio616179_playlist.json");
        Audio616179_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service already holds a list, it keeps playing that list unless it equals this
        // screen's list or is the same playlist as the new one. When the hand-over goes ahead, the
        // new list's current index is set to the service's current track, and its player state is
        // copied from the service.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item, then by URI. For example, if the item moved from row 2 to row 5 after
                    // expansion, the search finds row 5. A missing match leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // A service without a list, or one that passed the checks, receives the new list
            // starting at 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isVisible is true and the
     * service is on this playlist; otherwise play shows.
     */
    private void setPlayPauseVisible(boolean isVisible) {
        boolean available = false;
        if(isVisible) {
            available = this.isPlayingThisPlaylist();
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(available) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(available) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sequential shows the shuffle drawable in the secondary tint. Shuffle keeps the current
     * drawable and switches to the accent tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleStatus) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleStatus) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Repeat-one uses its own drawable. Off and all share the plain repeat drawable and are told
     * apart by tint: secondary for off, accent for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatStatus) {
        ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch(repeatStatus) {
            case OFF:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next setColorFilter replaces this one, so the accent tint is what shows.
                button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Reuses a single Toast object so repeated indicator taps update one toast. Null or empty
     * messages are skipped.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * The time and title setters look their view up on first use and cache it. A missing view
     * makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * statusText is updated even when no view exists, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Stops blinking and leaves the elapsed time visible, since the blink may have ended on the
     * hidden phase. Nothing happens while currentTimeView has not been looked up yet.
     */
    private void stopTrackTitleBlink() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the message SetRingtoneService sends with its success or error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
                if(SetRingtoneService.ACTION_ERROR.equals(action)) {
                    Toast.makeText(context, intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Redraws the rows when a track's cache state changes, so each row shows its download state.
     * A saved map that has been loaded or merged is checked against the files on disk.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded broadcast restarts the sync only while the cache service is bound. Rows are
            // redrawn for every broadcast.
            if(AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()) && Audio616179.this.cacheService != null) {
                Audio616179.this.startCacheSync();
            }
            RecyclerView.Adapter adapter = Audio616179.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * screen's playlist, takes the repeat and order from preferences, and is offered to the
     * service. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service should get the new list
                // when it has none or is on the list this screen showed until now.
                boolean savedPlaylist = false;
                if(Audio616179.this.audioService != null) {
                    Playlist servicePlaylist = Audio616179.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio616179.this.playlist)) {
                        savedPlaylist = true;
                    }
                }

                // Modes come from preferences and override those stored in the loaded file.
                Playlist.RepeatMode repeatMode = Audio616179.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio616179.this.getPlaylistMode();
                Playlist pl = Audio616179_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio616179.this.playlist = pl;
                    Audio616179.this.playlist.repeatMode = repeatMode;
                    Audio616179.this.playlist.playbackOrder = playbackOrder;
                    Audio616179.this.attachPlaylistToService(Audio616179.this.playlist);
                    Audio616179.this.refreshTrackList();
                    Audio616179.this.updateShuffleIcon(Audio616179.this.getPlaylistMode());
                    Audio616179.this.updateRepeatIcon(Audio616179.this.getRepeatMode());
                    // The loaded list is written back at once. Expansion skips this step because
                    // its request already asks the manager to save.
                    Audio616179.this.savePlaylist();
                    // When the service was free or on this screen's old list, it is given the new
                    // list directly, after attachPlaylistToService has set the list's current
                    // index.
                    if(savedPlaylist) {
                        Audio616179.this.audioService.setPlaylist(Audio616179.this.playlist);
                        Audio616179.this.audioService.startIndex = 0;
                    }

                    // The controls are refreshed, and a service paused on this list starts the
                    // elapsed-time blink.
                    Audio616179.this.refreshPlaybackUi();
                    if(Audio616179.this.audioService != null && Audio616179.this.isPlayingThisPlaylist() && Audio616179.this.audioService.getState() == AudioService.PlayerState.Paused && Audio616179.this.blinkHelper != null) {
                        Audio616179.this.blinkHelper.start();
                    }
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio616179.this.expandPlaylist();
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, minus the save and the playback
                // refresh.
                boolean savedPlaylist = false;
                if(Audio616179.this.audioService != null) {
                    Playlist servicePlaylist = Audio616179.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio616179.this.playlist)) {
                        savedPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio616179.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio616179.this.getPlaylistMode();
                Playlist pl = Audio616179_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio616179.this.playlist = pl;
                    Audio616179.this.playlist.repeatMode = repeatMode;
                    Audio616179.this.playlist.playbackOrder = playbackOrder;
                    Audio616179.this.attachPlaylistToService(Audio616179.this.playlist);
                    Audio616179.this.refreshTrackList();
                    Audio616179.this.updateShuffleIcon(Audio616179.this.getPlaylistMode());
                    Audio616179.this.updateRepeatIcon(Audio616179.this.getRepeatMode());
                    if(savedPlaylist) {
                        Audio616179.this.audioService.setPlaylist(Audio616179.this.playlist);
                        Audio616179.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was available.
                Audio616179.this.stopRefreshAnimation();
            } else if(!"com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and only an expansion error
                // changes the UI.
                extra = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.STATUS");
                if(extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch(status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio616179.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Follows the audio service's broadcasts. Everything is ignored unless the service is on this
     * screen's playlist, so broadcasts about another screen's list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio616179.this.isPlayingThisPlaylist()) {
                String text;
                if(!"com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.STATE_CHANGED".equals(action)) {
                    if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio616179.this.seekBar != null) {
                            // Position broadcasts move the seek bar and label, defaulting to 0
                            // when the extra is missing.
                            int seekPosition = intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.SEEK_POSITION", 0);
                            Audio616179.this.seekBar.setProgress(seekPosition);
                            Audio616179.this.setCurrentTime(TimeFormat.format(seekPosition));
                        }
                    } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. Non-empty text is blanked when the service is
                        // stopped and the title already shows something other than no_track. For
                        // example, text that arrives while stopped, after the Stopped handler set
                        // the title to an empty string, keeps it empty.
                        if(text != null && text.length() != 0) {
                            if(Audio616179.this.audioService != null && Audio616179.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio616179.this.statusText != null && !Audio616179.this.statusText.equals(Audio616179.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Audio616179.this.getString(R.string.no_track);
                        }

                        Audio616179.this.setTrackTitle(text);
                    } else if(!"com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.TRACK_CHANGED".equals(action) && "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.ERROR".equals(action)) {
                        // Errors show as the title. TRACK_CHANGED has no handling here.
                        text = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.ERROR_MESSAGE");
                        if(text != null) {
                            Audio616179.this.setTrackTitle(text);
                        }
                    }
                } else {
                    // The state extra names a PlayerState constant, and valueOf throws if it is
                    // null or not a constant.
                    text = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.STATE");
                    intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(text);
                    switch(state) {
                    // Preparing: new title, pause shown, blink stopped and the position reset to
                    // 0:00.
                    case Preparing:
                        if(Audio616179.this.audioService != null) {
                            Audio616179.this.setTrackTitle(Audio616179.this.audioService.getNowPlayingText());
                        }

                        Audio616179.this.setPlayPauseVisible(true);
                        Audio616179.this.stopTrackTitleBlink();
                        if(Audio616179.this.seekBar != null) {
                            Audio616179.this.seekBar.setProgress(0);
                        }

                        Audio616179.this.setCurrentTime("0:00");
                        break;
                    // Playing: a full refresh, which also starts the once-a-second poll.
                    case Playing:
                        Audio616179.this.refreshPlaybackUi();
                        Audio616179.this.setPlayPauseVisible(true);
                        Audio616179.this.stopTrackTitleBlink();
                        break;
                    // Stopped: seek bar and time reset, play shown, blink stopped, and the title
                    // blanked unless it already reads no_track.
                    case Stopped:
                        if(Audio616179.this.seekBar == null) {
                            Audio616179.this.seekBar = (SeekBar)Audio616179.this.findViewById(R.id.seekbar);
                        }

                        if(Audio616179.this.seekBar != null) {
                            Audio616179.this.seekBar.setProgress(0);
                        }

                        Audio616179.this.setCurrentTime("0:00");
                        Audio616179.this.setPlayPauseVisible(false);
                        Audio616179.this.stopTrackTitleBlink();
                        if(Audio616179.this.statusText != null && !Audio616179.this.statusText.equals(Audio616179.this.getString(R.string.no_track))) {
                            Audio616179.this.setTrackTitle("");
                        }
                        break;
                    // Paused: play shown and the elapsed time starts blinking.
                    case Paused:
                        Audio616179.this.setPlayPauseVisible(false);
                        if(Audio616179.this.blinkHelper != null) {
                            Audio616179.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change, so they reflect the new state.
                    RecyclerView.Adapter adapter = Audio616179.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist row with the
     * files on disk and with current playback. activity must be set before execute. The loop
     * checks isCancelled before each row, and the result tells onPostExecute whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio616179 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Without a playlist or a bound cache service, the pass does nothing and reports no
            // change.
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean playingThisPlaylist = false;
                AudioItem currentItem = AudioItem.empty();
                int n = this.activity.playlist.size();
                // A file counts as present only when stream caching is enabled and the record has
                // a non-empty path. With caching off, every file check finds nothing.
                boolean streamCachingEnabled = CachePrefs.isStreamCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With an audio service, the pass also corrects playback markers. Without one, the
                // else branch only checks files.
                if(this.activity.audioService != null) {
                    playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if(playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }

                    boolean fileExists = false;

                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;
                            // Only rows that the cache service tracks are checked.
                            if(this.activity.cacheService.isTracked(uri)) {
                                cacheItem = this.activity.cacheService.getItem(uri);
                                // Not cached but marked DOWNLOADED: the file decides. The record
                                // is marked downloaded when the file is present and reset to NONE
                                // when it is absent, and either way it counts as a change.
                                if(!cacheItem.cached) {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        String filePath;
                                        if(streamCachingEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            filePath = this.activity.cacheService.getFilePath(uri);
                                            File cacheFile = new File(filePath);
                                            if(cacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if(fileExists) {
                                            this.activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                } else {
                                    // Cached record: if its file has gone, it is marked not
                                    // downloaded.
                                    fileExists = false;
                                    String filePath;
                                    if(streamCachingEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        filePath = this.activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(filePath);
                                        if(cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }

                                // The state is read from the snapshot taken before the updates
                                // above.
                                cacheState = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are queued again in the service. Otherwise, a PLAYING or
                                // STREAMING marker on any row other than this playlist's current
                                // track is reset to STOPPED.
                                if(autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // This playlist's current track gets STREAMING or PLAYING while it
                            // plays and PAUSED while paused. A stopped current track keeps its
                            // marker.
                            if(playingThisPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Pass without an audio service: the same two file checks, with no queue or
                    // playback markers touched.
                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if(streamCachingEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(filePath);
                                        if(cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }

                                    if(!cacheFileExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if(streamCachingEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(filePath);
                                        if(cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }

                                    if(cacheFileExists) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when something changed, the pass was not
         * cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            if(!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
