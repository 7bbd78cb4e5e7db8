/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static slot and announces each outcome through local broadcasts. A load
 * reads a stored playlist through Playlist.PlaylistLoader and keeps it only if it is within the
 * requested age. Expand and save both work on the playlist held in lastPlaylist, so one of them
 * must follow a successful load or expansion. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, and the static helpers read that stored status for other components. Cancel
 * requests are handled on the main thread in onStartCommand, which marks the running loader or
 * expander cancelled; the worker checks those marks after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616179_PlaylistManager extends IntentService {
	/**
	 * Names the SharedPreferences file that holds the status, and forms the start of
	 * getActionPrefix and of every ACTION_ string.
	 */
	public static final String PLAYLIST_MANAGER_UID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager";
	
	public static final String EXTRA_FILENAME = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.STATUS";
	
	/**
	 * Holds the playlist from the most recent successful load or expansion. Expand and save take
	 * their input from here, not from the intent, and the package-level accessors let other
	 * classes read it or set it.
	 */
	private static Playlist lastPlaylist = null;
	
	static void setLastPlaylist(Playlist playlist) {
		Audio616179_PlaylistManager.lastPlaylist = playlist;
	}
	static Playlist getLastPlaylist() {
		return Audio616179_PlaylistManager.lastPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this. The load and expand branches check it around their work.
	 */
	private volatile boolean cancelled;
	
	public Audio616179_PlaylistManager() {
		super("Audio616179_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving while status is SAVING is left to finish. Otherwise a busy
		// loader is marked cancelled, and the expander is cancelled too.
		if (PlaylistStatus.SAVING != status &&
				playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before the intent is queued, because onHandleIntent runs
		// requests one at a time and would only reach the cancel after the current job ended. The
		// intent still goes to super, and its onHandleIntent branch does nothing.
		if ((intent != null) &&
				(Audio616179_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio616179_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(Audio616179_PlaylistManager.EXTRA_FILENAME);
				// The age defaults to one day when the extra is absent. createLoadIntent passes 0,
				// which turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(Audio616179_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel marks outweighs the load result, so a playlist read
					// just before a cancel is dropped and lastPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result here means loadPlaylist set NOT_FOUND, STALE or
						// ERROR_LOADING, and that status name travels with the broadcast.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio616179_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio616179_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so a receiver reacting to the
							// broadcast can already fetch it through getLastPlaylist.
							Audio616179_PlaylistManager.lastPlaylist = playlist;
							broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (Audio616179_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audio616179_PlaylistManager.lastPlaylist;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.playlistId;
					Playlist playlist = null;
					// Each resource ID defaults to 0, which is not a valid resource ID.
					// getStringArray below throws Resources.NotFoundException unless the caller
					// supplies all four.
					final int filesRes = intent.getIntExtra(Audio616179_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(Audio616179_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(Audio616179_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(Audio616179_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio616179_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING. An empty
					// filename skips saving altogether.
					final boolean saveAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra(Audio616179_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Returning early means no expander is built once a cancel has arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					} else {
						if (basePlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.folder);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesRes);
									final String[] titles = resources.getStringArray(titlesRes);
									final String[] descriptions = resources.getStringArray(descriptionsRes);
									final String[] trackTypes = resources.getStringArray(trackTypesRes);
									
									// The expander is built from only the id and folder, so these
									// fields are copied from the base playlist before expand and
									// build run.
									playlistExpander.cacheDir = basePlaylist.cacheDir;
									playlistExpander.loadTime = basePlaylist.loadTime;
									playlistExpander.language = basePlaylist.language;
									playlistExpander.flags = basePlaylist.flags;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// This test comes first so that a cancel during expand reports
					// CANCELLED_EXPANDING even when build still returned a playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before lastPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio616179_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio616179_PlaylistManager.lastPlaylist = playlist;
							broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so status moves on from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING, each with its own
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No earlier load or expansion has left a playlist in lastPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio616179_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. When it is null, or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING instead.
				final Playlist playlist = Audio616179_PlaylistManager.lastPlaylist;
				final String filename = intent.getStringExtra(Audio616179_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio616179_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Canceling is handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a built playlist only for a fresh, successful read, and null otherwise. The loader
	 * is kept in the field so a cancel request can mark it while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Cancelled and failed loads return null. A cancelled load leaves status as it was.
				if (playlistLoader.isCancelled()) {
					/* A cancelled load is not flagged as an error. */
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with maxAgeMillis of one day (86,400,000) and a loadTime
					// 90,000,000 ms before the start, elapsed is 90,000,000 and the playlist is
					// STALE. A loadTime after the start gives a negative value, which also counts
					// as stale, and a maxAgeMillis of 0 or less skips both tests.
					final long elapsedTimeMillis = startTimeMillis - playlistLoader.loadTime;
					final boolean loadedPlaylistNotFresh = (maxAgeMillis > 0) && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis);
					if (loadedPlaylistNotFresh) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the fresh playlist here, before onHandleIntent
						// stores it in lastPlaylist or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay caught ahead of IOException, its superclass, or
				// a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is kept in the field like a loading one, so a cancel request can
			// mark it. onDestroy leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field for this instance and stores the same value, so readStatus in other
	 * components sees each change.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_UID, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, on the worker thread, so the status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the enum constant
	 * named by the stored string, which persistStatus writes with name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_UID, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read the stored status rather than a live service, so they report the last
	 * status written even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the age test, so a playlist read without error or cancel loads
		// as FRESH however old it is.
		final Intent intent = new Intent(ACTION_LOAD, /* uri */ null, context, Audio616179_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio616179_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio616179_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error shares one action, so the status name lets receivers tell the kinds of
		// failure apart. The filename and playlist id are attached only when known.
		broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio616179_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		// Appending the char gives the id followed by a dot, which begins each ACTION_ string
		// below. The EXTRA_ keys use a different prefix and do not match it.
		return Audio616179_PlaylistManager.PLAYLIST_MANAGER_UID + '.';
	}
	public static final String ACTION_LOAD = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.broadcast.ERROR";
	
}
