/*
 * Builds the list from the playlist manager's current playlist and keeps the track-info fields
 * across re-creation through the saved state. onStart and onStop pair the receiver registration
 * and the audio-service binding, and a missing playlist triggers a load that is answered by
 * broadcast. A row's info lookup shows progress dialog 3 first. Each way it can end
 * (onMetadataReady, AssetInfoCallback, ItemInfoFallback, TrackInfoFailure) removes dialog 3 and
 * either fills the shared track fields and shows info dialog 2, or shows a toast. The fields and
 * the single inflated info view are the state those paths share.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast screen: its list comes through Audio616181_PlaylistManager (the saved copy, or the
 * feed expanded and saved when there is none), a tap plays a row through AudioService, and a row's
 * context menu shows its track info: the live stream's status page, an asset's tags, or just the
 * item's own title and description.
 */
public class Audio616181 extends AndromoActivity implements TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    private static final String PLAYLIST_FILE = "Audio616181_playlist.json";
    private static final String EXTRA = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.";

    /**
     * Static and shared by every instance. It keeps no state; it only looks at the activity passed
     * in.
     */
    private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();
    /**
     * Set only by StreamInfoListener.onError and cleared before each live-stream lookup, so
     * onMetadataReady can tell a failed lookup from one that found nothing.
     */
    String errorMessage;
    /**
     * True while info dialog 2 is up. The OK and cancel handlers clear it, and it is saved with
     * the other track fields.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated once and reused: dialog 2 holds this same view, so updateTrackInfoViews changes
     * what an open or later dialog shows.
     */
    private View trackInfoView;
    /**
     * The running lookup. It is cancelled in onDestroy and when the progress dialog is cancelled.
     */
    private MetadataTask metadataTask;
    private Playlist playlist;
    private TrackListAdapter adapter;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED means the manager found no saved copy, so the feed is expanded from
            // resources instead.
            if ((Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Audio616181.this.expandPlaylist();
            } else if ((Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // LOADED and EXPANDED both leave the result as the manager's current playlist,
                // which replaces the adapter's list.
                Audio616181.this.playlist = Audio616181_PlaylistManager.getCurrentPlaylist();
                Audio616181.this.adapter.setPlaylist(Audio616181.this.playlist);
            } else {
                // The player's state changed: the rows show which one plays.
                Audio616181.this.adapter.notifyDataSetChanged();
            }
        }
    };
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so calls go straight to it.
            // The field stays null until this runs, and taps are ignored until then.
            Audio616181.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio616181.this.audioService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // True when one of the parent class names from getParentClassNamesArray loads as a class
        // other than this screen's.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio616181_activity_title);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This is null before the first load, and then the adapter starts empty. onStart asks for
        // a load in that case.
        this.playlist = Audio616181_PlaylistManager.getCurrentPlaylist();
        this.adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio616179);
        recyclerView.setAdapter(this.adapter);
        // The fields are restored here, before dialogs are rebuilt, so a recreated dialog 2 is
        // filled from them in onCreateDialog.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackTitle = savedInstanceState.getString("TrackTitle");
            this.trackArtist = savedInstanceState.getString("TrackArtist");
            this.trackAlbum = savedInstanceState.getString("TrackAlbum");
            this.trackYear = savedInstanceState.getString("TrackYear");
            this.trackShoutcast = savedInstanceState.getString("TrackShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackDescription");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio616181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.broadcast.STATE_CHANGED");
        // An intent that carries the default category matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.receiver, filter);
        // BIND_AUTO_CREATE starts the service if needed. audioService is set only once
        // onServiceConnected runs.
        this.bindService(new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.audio.action.START", null, this, AudioService.class), this.audioConnection, Context.BIND_AUTO_CREATE);
        // The manager answers with LOADED or NOT_LOADED, which the receiver registered above
        // handles.
        if (this.playlist == null) {
            this.startService(Audio616181_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    public void onStop() {
        // onServiceDisconnected is not called on a normal unbind, so the reference is cleared by
        // hand to stop taps reaching an unbound service.
        this.broadcastManager.unregisterReceiver(this.receiver);
        this.unbindService(this.audioConnection);
        this.audioService = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops a lookup still in flight, so its result does not try to show dialogs on a
        // destroyed screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        outState.putString("TrackTitle", this.trackTitle);
        outState.putString("TrackArtist", this.trackArtist);
        outState.putString("TrackAlbum", this.trackAlbum);
        outState.putString("TrackYear", this.trackYear);
        outState.putString("TrackShoutcast", this.trackShoutcast);
        outState.putString("TrackDescription", this.trackDescription);
    }

    /** Nothing was saved: the feed is expanded from the arrays, then saved for the next start. */
    private void expandPlaylist() {
        // A playlist built with this screen's storage key and owner is made current before the
        // service is asked to fill it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio616181/playlist_0";
        builder.ownerName = this.getClass().getName();
        Audio616181_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource ids name parallel arrays (files, titles, descriptions, types). The
        // service answers with EXPANDED, and then saves to PLAYLIST_FILE because of the flag.
        Intent intent = new Intent(Audio616181_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio616181_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616181_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616181_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616181_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616181_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    @Override
    public final void onTrackClicked(int position) {
        // A tap while unbound, before the list loads, or on a stale row index does nothing.
        if (this.audioService != null && this.playlist != null && this.playlist.isValidIndex(position)) {
            // The whole list goes to the service on each tap, and the index picks the track in it.
            this.audioService.setPlaylist(this.playlist);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
            playIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TRACK_INDEX", position);
            this.startService(playIntent);
        }
    }

    @Override
    public final void populateTrackMenu(ContextMenu menu, int rowIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(rowIndex)) {
            menu.setHeaderTitle(this.playlist.getItem(rowIndex).title);
            // The row index is stored as the item id. Group 6 marks these entries, so
            // onContextItemSelected reads row 4 back from id 4.
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Other groups, or an index no longer valid after the list changed, go to the default
        // handling.
        if (menuItem.getGroupId() != 6 || this.playlist == null || !this.playlist.isValidIndex(menuItem.getItemId())) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = this.playlist.getItem(menuItem.getItemId());
        // Progress dialog 3 goes up before any branch. Every result path removes it.
        this.showDialog(3);
        if (item.streamType.isLiveStream()) {
            // Cleared so an error left from an earlier lookup does not turn this one's empty
            // result into a failure.
            this.errorMessage = null;
            ShoutcastTask task = new ShoutcastTask(new StreamInfoListener(this, item));
            this.metadataTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetTask task = new AssetTask(new AssetInfoCallback(this, item));
                this.metadataTask = task;
                // The asset path is the playlist folder plus the item uri: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3". openFd throws when it is missing.
                task.execute(this.getAssets().openFd(this.playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                this.metadataTask = null;
                // Posted rather than run here, so it runs after this handler returns, like the
                // asynchronous results do.
                this.getWindow().getDecorView().post(new TrackInfoFailure(this));
            }
        } else {
            this.getWindow().getDecorView().post(new ItemInfoFallback(this, item));
        }
        return true;
    }

    /** A live stream's status arrived: its figures go under the title. A lookup that failed ends in a toast. */
    static void onMetadataReady(Audio616181 audio, AudioItem item, StreamInfo info) {
        // An empty result, matched by identity with StreamInfo.empty(), plus a stored error ends
        // in the toast. An empty result without an error still shows the item's own title and
        // description.
        if (info == StreamInfo.empty() && audio.errorMessage != null) {
            new TrackInfoFailure(audio).run();
            return;
        }
        audio.removeDialog(3);
        clearTrackInfo(audio);
        audio.trackTitle = item.title;
        audio.trackDescription = item.description;
        // Null or empty status leaves the shoutcast field blank, which hides it.
        if (info != null && info != StreamInfo.empty()) {
            if (info.getStreamTitle().length() > 0) {
                // The stream's current title goes after a blank line, e.g. "Track 1\n\nLive talk".
                audio.trackTitle = item.title + "\n\n" + info.getStreamTitle();
            }
            List<String> lines = new ArrayList<>();
            // Any nonzero status counts as online. The five lines are joined with newlines into
            // the shoutcast field.
            lines.add(audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            lines.add(audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            lines.add(audio.getString(R.string.metadata_peak_listeners, info.peakListeners));
            lines.add(audio.getString(R.string.metadata_max_listeners, info.maxListeners));
            lines.add(audio.getString(R.string.metadata_bitrate, info.bitrate));
            audio.trackShoutcast = TextUtils.join("\n", lines);
        }
        updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        updateTrackInfoDialog(audio);
        // The first show builds the dialog through onCreateDialog. Later shows reuse it, and the
        // views were already refreshed above.
        audio.showDialog(2);
    }

    static void clearTrackInfo(Audio616181 audio) {
        // Empty strings, not null, so showField hides every field and an empty title shows the
        // no-title text.
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = "";
    }

    /** Writes the track fields into the info view; a field's heading, line and text show only with a value. */
    static void updateTrackInfoViews(Audio616181 audio) {
        View view = audio.getTrackInfoView();
        ((TextView) view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(audio.trackTitle) ? audio.getString(R.string.track_has_no_title) : audio.trackTitle);
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.trackArtist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.trackAlbum);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, audio.trackYear);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.trackShoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.trackDescription);
    }

    private static void showField(View view, int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, divider line and text together.
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** A new track's info starts at its top. */
    static void updateTrackInfoDialog(Audio616181 audio) {
        // Scrolls the shared view back to the top so a new track does not open where the last one
        // was scrolled.
        audio.getTrackInfoView().findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private View getTrackInfoView() {
        if (this.trackInfoView == null) {
            // No parent view, because it becomes the dialog's content.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
        return this.trackInfoView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog. OK and cancel both mark it as closed.
        if (id == 2) {
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio616181.this.showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio616181.this.showingTrackInfo = false;
                }
            };
            // Fills the view from the current fields, which covers a dialog rebuilt after
            // re-creation from the restored values.
            updateTrackInfoViews(this);
            return new AlertDialog.Builder(this).setCancelable(true).setView(this.getTrackInfoView()).setPositiveButton(android.R.string.ok, closed).setOnCancelListener(cancelled).create();
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Cancelling it with back stops and forgets the
            // lookup, then removes the dialog, as every result path also does.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio616181.this.metadataTask != null) {
                        Audio616181.this.metadataTask.cancel(true);
                        Audio616181.this.metadataTask = null;
                    }
                    Audio616181.this.removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards stream metadata for one item and keeps selected error messages.
     */
    static final class StreamInfoListener implements ShoutcastTask.Listener {
        final Audio616181 audio;

        final AudioItem item;

        StreamInfoListener(Audio616181 audio_, AudioItem item_) {
            audio = audio_;
            item = item_;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            // Every result, an empty one included, goes on to onMetadataReady.
            Audio616181.onMetadataReady(audio, item, streamInfo);
        }

        @Override
        public final void onError(String msg, int code) {
            // Only a malformed or unreadable page stores the message. A cancelled lookup's is dropped.
            if (code == ShoutcastTask.ERROR_MALFORMED || code == ShoutcastTask.ERROR_UNREADABLE)
                audio.errorMessage = msg;
        }
    }

    /**
     * Shows an asset's tags. Title and description come from the item, and artist, album and year
     * from the tags.
     */
    static final class AssetInfoCallback implements TrackInfoCallback {
        final Audio616181 audio;

        final AudioItem item;

        AssetInfoCallback(Audio616181 audio_, AudioItem item_) {
            audio = audio_;
            item = item_;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);
            // Old fields are cleared first so nothing from a previous track leaks through.
            Audio616181.clearTrackInfo(audio);
            audio.trackTitle = item.title;
            // Null trackInfo leaves the three tag fields blank, so only title and description
            // show.
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackYear = trackInfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            // A file has no stream status, so that field stays hidden.
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            Audio616181.updateTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            Audio616181.updateTrackInfoDialog(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Fallback display with no track info: only title and description come from the item, and every
     * other field is blank.
     */
    static final class ItemInfoFallback implements Runnable {
        final Audio616181 audio;

        final AudioItem item;

        ItemInfoFallback(Audio616181 audio_, AudioItem item_) {
            audio = audio_;
            item = item_;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio616181.clearTrackInfo(audio);
            // Scrolling first is harmless here because the view keeps its scroll position when its
            // texts are set below.
            Audio616181.updateTrackInfoDialog(audio);
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            Audio616181.updateTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast. No track fields are changed, so earlier values stay.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio616181 audio;

        TrackInfoFailure(Audio616181 audio_) {
            audio = audio_;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // The track fields are untouched, so they still hold the last values shown.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
