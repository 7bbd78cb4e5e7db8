/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. LOAD reads a named file, checks its age and,
 * when it is fresh enough, makes it the shared static current playlist. EXPAND merges string-array
 * resources into that current playlist and can then save the result, while SAVE writes the current
 * playlist to a file. Every phase change goes through setStatus, which keeps the status both in a
 * field and in private shared preferences, so other components can query it through the static
 * helpers. CANCEL is handled on the main thread in onStartCommand and raises flags that the worker
 * checks once a phase returns.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Playlist.PlaylistExpander;
import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Playlist.PlaylistLoader;
import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616181_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save. It is volatile because the worker thread assigns it
     * while onStartCommand and onDestroy, on the main thread, read it and set its state.
     */
    private volatile PlaylistLoader loader;

    /**
     * Created anew by each EXPAND on the worker thread and cancelled from the main thread.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by CANCEL and not reset for the life of this service instance, so any LOAD or EXPAND
     * handled afterwards in the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    // local broadcast manager
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the last value passed to setStatus. sendError and the not-loaded broadcast copy its
     * name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it only on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio616181_PlaylistManager() {
        super("Audio616181_PlaylistManager");
    }

    /**
     * Builds every action and broadcast name. Extra keys use their own literal strings instead, so
     * they cannot be derived from this prefix.
     */
    public static String getActionPrefix() {
        return "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616181.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // The broadcaster must exist before onHandleIntent runs, and onCreate always runs before
        // any intent is delivered.
        super.onCreate();

        // get a local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not told to cancel when the service is destroyed. Only loads, and
        // loaders from non-save phases, are marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = State.CANCELLED;
                }
            }
        }

        // The expander is cancelled regardless of status, but only while it is running or pending.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy with an earlier intent, so CANCEL
        // takes effect at once rather than waiting its turn in the queue.
        final String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // CANCEL is still passed on here, so it also reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is set before the filename is checked, so a missing filename still moves
                // the status to LOADING and then to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. newLoadIntent passes 0, which
                // turns the age check off.
                long maxAge = intent.getLongExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // during a successful load discards the playlist. The expander is the one left
                    // by the last EXPAND in this instance, so its cancelled state counts here too.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (newPlaylist != null) {
                        // We got a playlist; send a message back to the UI thread
                        if (newPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = newPlaylist;
                            messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", filename);
                            messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    } else {
                        // playlist not loaded; send a message back to the UI thread
                        Intent messageIntent = new Intent();
                        // The status here was set by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING. Receivers tell these cases apart through the STATUS
                        // extra.
                        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.STATUS", status.name());
                        messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local, so a call to setCurrentPlaylist during the expansion cannot
                // change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist != null) {
                    final String playlistId = playlist.playlistId;

                    // Each id falls back to 0 when its extra is absent, so callers must supply all
                    // four.
                    final int filesStringArrayResId = intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesStringArrayResId = intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsStringArrayResId = intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesStringArrayResId = intent.getIntExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a null filename with the
                    // flag set still yields true. savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.playlistId);
                        return;
                    } else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is tied to the source playlist's id and folder.
                                expander = new PlaylistExpander(playlist.playlistId, playlist.folder);

                                if (expander != null) {
                                    final String[] urls = resources.getStringArray(filesStringArrayResId);
                                    final String[] titles = resources.getStringArray(titlesStringArrayResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
                                    final String[] types = resources.getStringArray(typesStringArrayResId);

                                    // The expander starts from the tracks the playlist already
                                    // has. expand then merges in the arrays from resources.
                                    expander.urls = playlist.urls;
                                    expander.titles = playlist.titles;
                                    expander.descriptions = playlist.descriptions;
                                    expander.trackTypes = playlist.trackTypes;
                                    // build turns the merged track lists into a new playlist, and
                                    // the original current playlist is left as it was.
                                    newPlaylist = expander.expand(urls, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during the merge drops its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before any receiver hears
                        // the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // send a message back to the UI thread
                        if (newPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            broadcaster.sendBroadcast(messageIntent);
                        }

                        // The save runs inside this same call. The status then moves from EXPANDED
                        // to SAVING and on to SAVED or ERROR_SAVING, and a second broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVING is set here even when savePlaylist then rejects its arguments.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME");
                // Saves whatever the current playlist is at this moment. A null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // do nothing, already handled in onStartCommand

            }
        }
    }

    /**
     * Returns a built playlist only when the load neither failed nor was cancelled and the data is
     * fresh enough; otherwise it returns null, leaving the reason in status. The loader is stored
     * in the field so the main thread can mark it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
       Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the read, so time spent loading does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // When the loader reports a cancel without a failure, neither branch runs and the
                // status stays LOADING. onHandleIntent then sees the cancel and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.loadTime;
                    // A maxAge of 0 or less turns off the staleness check. A negative age means
                    // the saved load time is later than now, and it is treated as stale too. With
                    // the default of 86400000 ms (24 h), a playlist made 25 h ago counts as STALE
                    // and yields no playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);

                        // FRESH is set even when the age check is skipped because maxAge is 0.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader. Success sends PLAYLIST_SAVED and returns early.
     * Invalid arguments or an IOException fall through to ERROR_SAVING and an ERROR broadcast,
     * which leaves out the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so the main thread can reach this loader, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    sendSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the stored copy are updated together before any broadcast is sent, so a
        // receiver calling readStatus sees the same value.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616181.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, which is what lets the stored
                // status be read as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because the value lives in preferences,
     * the last status remains readable after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616181.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an explicit intent aimed at this service, with a max age of 0 so any saved playlist
     * is accepted regardless of age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio616181_PlaylistManager.class);
        loadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Sent only after the save completes without an exception.
     */
    private void sendSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * The STATUS extra carries the current status name so receivers can tell the cause apart.
     * Filename and playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
    }
}
