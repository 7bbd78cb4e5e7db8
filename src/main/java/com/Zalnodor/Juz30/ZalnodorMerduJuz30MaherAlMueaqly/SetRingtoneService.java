package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound.
 *
 * <p>Audio616179.setAsSound starts it with the track, the playlist's asset folder and a
 * RingtoneManager type (1, 2 or 4). The track's audio (the asset, the cached copy, or the file at
 * its URL) is copied to the shared folder of that type, registered with the media store and made
 * the default sound of the type. The result goes out as a local broadcast: RINGTONE_SET, or ERROR
 * with a message for the user.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.SetRingtoneService.";

    /** Extras of the start intent */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** Broadcasts; RINGTONE_SET carries MESSAGE, ERROR carries ERROR_MESSAGE */
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** A step that failed, with the message the user sees */
    private static class SoundException extends Exception {
        SoundException(String message) {
            super(message);
        }
    }

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        try {
            setAsSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_set, item.title, soundTypeName(type)));
        } catch (SoundException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track to the shared folder of the type, registers it with the media store and
     * makes it the default sound of the type.
     */
    private void setAsSound(AudioItem item, String folder, int type) throws SoundException {
        String directory = directoryFor(type);
        if(directory == null) {
            throw new SoundException(getString(R.string.ringtone_error_type, type));
        }
        String typeName = soundTypeName(type);
        if(item == null || item.uri == null || item.streamType == null || item.streamType.isLiveStream()) {
            throw new SoundException(getString(R.string.ringtone_error_track, typeName));
        }
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new SoundException(getString(R.string.unable_to_set_no_external_storage, typeName));
        }
        if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            throw new SoundException(getString(R.string.ringtone_error_settings, typeName));
        }

        Uri soundUri;
        Source source = openSource(item, folder, typeName);
        try {
            // From Android 10 the media store writes shared files itself and refuses a path (DATA)
            // from an app; before, the app writes the file and registers its path.
            if(Build.VERSION.SDK_INT >= 29) {
                soundUri = saveThroughMediaStore(source, item, directory, type, typeName);
            } else {
                soundUri = saveToPublicDirectory(source, item, directory, type, typeName);
            }
        } finally {
            source.close();
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (SecurityException e) {
            throw new SoundException(getString(R.string.ringtone_error_settings, typeName));
        }
        // setActualDefaultRingtoneUri drops a uri it cannot resolve to audio without a word, so the
        // setting is read back.
        if(!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new SoundException(getString(R.string.ringtone_error_default, item.title, typeName));
        }
    }

    /** The track's audio, open for reading, with its file name and MIME type */
    private static class Source {
        InputStream in;
        HttpURLConnection connection;
        String fileName;
        String mimeType;

        void close() {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the track's audio: the asset under folder, else the finished cached copy, else the
     * file at the track's http(s) URL. An answer that is text (a web page) is refused.
     */
    private Source openSource(AudioItem item, String folder, String typeName) throws SoundException {
        Source source = new Source();
        source.fileName = fileNameFor(item);
        source.mimeType = mimeTypeOf(source.fileName);
        try {
            File cached = item.isAsset() ? null : AudioCacheMap.cachedFile(this, item.uri);
            if(item.isAsset()) {
                // Asset paths are relative to the playlist's folder when it is set.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                source.in = getAssets().open(assetPath);
            } else if(cached != null) {
                source.in = new FileInputStream(cached);
            } else if(item.isUriShareable()) {
                HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
                source.connection = connection;
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                int code = connection.getResponseCode();
                if(code < 200 || code > 299) {
                    throw new IOException("HTTP " + code);
                }
                String contentType = connection.getContentType();
                if(contentType != null) {
                    contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if(contentType.startsWith("text/")) {
                        connection.disconnect();
                        throw new SoundException(getString(R.string.ringtone_error_not_audio, item.title, typeName));
                    }
                    if(contentType.startsWith("audio/")) {
                        source.mimeType = contentType;
                    }
                }
                source.in = connection.getInputStream();
            } else {
                throw new IOException("No source for " + item.uri);
            }
            return source;
        } catch (IOException e) {
            if(source.connection != null) {
                source.connection.disconnect();
            }
            throw new SoundException(getString(R.string.ringtone_error_copy, item.title, typeName));
        }
    }

    /**
     * Android 10 and later: the media store makes the file in the type's shared folder (pending
     * until written), the audio is written through it, and the row is then published. The row of
     * an earlier copy of the same track in that folder is written over instead of a new one.
     */
    private Uri saveThroughMediaStore(Source source, AudioItem item, String directory, int type, String typeName) throws SoundException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = soundValues(item, source.fileName, source.mimeType, type);
        Uri soundUri = null;
        boolean created = false;
        try {
            // The media store keeps the folder as "Ringtones/"; either form is matched.
            soundUri = findRow(contentUri, "(" + MediaStore.MediaColumns.RELATIVE_PATH + "=? OR " + MediaStore.MediaColumns.RELATIVE_PATH
                    + "=?) AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{directory + "/", directory, source.fileName});
            if(soundUri == null) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                soundUri = resolver.insert(contentUri, values);
                if(soundUri == null) {
                    throw new SoundException(getString(R.string.ringtone_error_media_store, item.title, typeName));
                }
                created = true;
            }
            OutputStream out = resolver.openOutputStream(soundUri, "wt");
            if(out == null) {
                throw new IOException("No output for " + soundUri);
            }
            try {
                copy(source.in, out);
            } finally {
                out.close();
            }
            ContentValues published = created ? new ContentValues() : values;
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(soundUri, published, null, null);
            return soundUri;
        } catch (IOException e) {
            deleteCreated(resolver, soundUri, created);
            throw new SoundException(getString(R.string.ringtone_error_copy, item.title, typeName));
        } catch (RuntimeException e) {
            // The media store refuses a row with an exception.
            deleteCreated(resolver, soundUri, created);
            throw new SoundException(getString(R.string.ringtone_error_media_store, item.title, typeName));
        }
    }

    private static void deleteCreated(ContentResolver resolver, Uri soundUri, boolean created) {
        if(created) {
            try {
                resolver.delete(soundUri, null, null);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Before Android 10: the audio is written to the type's public folder (through a partial file,
     * so that a failed copy never leaves a truncated sound) and its path registered with the media
     * store. A row the media store already holds for the path is updated.
     */
    private Uri saveToPublicDirectory(Source source, AudioItem item, String directory, int type, String typeName) throws SoundException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File target = new File(dir, source.fileName);
        File partial = new File(dir, source.fileName + ".part");
        try {
            if(!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            OutputStream out = new FileOutputStream(partial);
            try {
                copy(source.in, out);
            } finally {
                out.close();
            }
            // Some file systems do not rename over an existing file.
            if(!partial.renameTo(target) && !(target.delete() && partial.renameTo(target))) {
                throw new IOException("Cannot rename " + partial);
            }
        } catch (IOException e) {
            partial.delete();
            throw new SoundException(getString(R.string.ringtone_error_copy, item.title, typeName));
        }

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = soundValues(item, source.fileName, source.mimeType, type);
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        try {
            Uri soundUri = findRow(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
            if(soundUri != null) {
                resolver.update(soundUri, values, null, null);
            } else {
                soundUri = resolver.insert(contentUri, values);
            }
            if(soundUri == null) {
                throw new SoundException(getString(R.string.ringtone_error_media_store, item.title, typeName));
            }
            return soundUri;
        } catch (RuntimeException e) {
            throw new SoundException(getString(R.string.ringtone_error_media_store, item.title, typeName));
        }
    }

    /** The media store columns of a sound of the type */
    private static ContentValues soundValues(AudioItem item, String fileName, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /** The row of contentUri that selection finds, or null */
    private Uri findRow(Uri contentUri, String selection, String[] args) {
        Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        if(cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(contentUri, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** The shared folder of a RingtoneManager type, or null for any other type */
    private static String directoryFor(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /** The name shown to the user for a RingtoneManager type (1, 2 or 4) */
    private String soundTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * The copy's file name: the last segment of the track's uri ("audio/078-an-naba.mp3" gives
     * "078-an-naba.mp3"), with characters a file system may refuse replaced by '_'. An uri without
     * one gives "track.mp3".
     */
    private static String fileNameFor(AudioItem item) {
        String name = item.uri;
        int query = name.indexOf('?');
        if(query >= 0) {
            name = name.substring(0, query);
        }
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if(name.length() == 0 || name.startsWith(".")) {
            name = "track" + name;
        }
        if(name.lastIndexOf('.') <= 0) {
            name = name + ".mp3";
        }
        return name;
    }

    /** The MIME type of a file name's extension; audio/mpeg when unknown */
    private static String mimeTypeOf(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null && (type.startsWith("audio/") || type.equals("application/ogg")) ? type : "audio/mpeg";
    }
}
