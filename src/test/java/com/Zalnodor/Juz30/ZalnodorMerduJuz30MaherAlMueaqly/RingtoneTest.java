/*
 * Checks that Audio616179's context-menu groups 1, 2 and 3 make a track the default ringtone,
 * notification sound and alarm sound. choose empties the queue of started services, selects the
 * item and picks out the intent sent to SetRingtoneService. run hands that intent to a real
 * service on the test thread and expects exactly one local result broadcast, whose message must
 * also be the latest toast. defaultSoundBytes then follows the type's default URI into the media
 * store and reads the stored bytes, which are compared with the asset or with the file the stub
 * server serves.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from Audio616179's track menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Application app;
    private Audio616179 activity;
    /**
     * Filled by resultReceiver with every result broadcast; run clears it before each call.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage mounted, both write permissions granted and a GSM phone: the device the screen
        // and service run on here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter matches only if it holds every category the intent carries, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Must come before registerReceiver: the TestHost constructor drops the
        // LocalBroadcastManager singleton, and a receiver registered earlier would sit on the
        // discarded instance.
        TestHost host = new TestHost();
        LocalBroadcastManager.getInstance(app).registerReceiver(resultReceiver, filter);
        host.bind(AudioService.class, AudioService.ACTION_START);
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        // Both services are bound first, so the screen's binds succeed while it is built.
        activity = Robolectric.buildActivity(Audio616179.class).setup().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(resultReceiver);
    }

    /** Chooses the menu group for the row; returns the intent the screen started for SetRingtoneService, or null. */
    private Intent choose(int group, int row) {
        // Drains what the screen started earlier, so only intents caused by this selection are
        // searched below.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the screen started before
        }
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Other services started by the selection are skipped; null comes back when none of them
        // is SetRingtoneService, as with a live stream.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static void assertSet(Intent result) {
        // The service's error text is the failure message, so a refused set shows why.
        assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
    }

    /**
     * Runs the intent through a real SetRingtoneService and returns its result broadcast, whose
     * message the screen shows as a toast.
     */
    private Intent run(Intent intent) {
        // Cleared so the single broadcast counted below belongs to this run.
        results.clear();
        // onHandleIntent is called directly, so the work is done when it returns; the idle that
        // follows delivers the local broadcast and lets the screen show its toast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        Intent result = results.get(0);
        // An ERROR result carries its text in EXTRA_ERROR_MESSAGE, a success in EXTRA_MESSAGE.
        String message = result.getStringExtra(SetRingtoneService.ACTION_ERROR.equals(result.getAction())
                ? SetRingtoneService.EXTRA_ERROR_MESSAGE : SetRingtoneService.EXTRA_MESSAGE);
        assertNotNull(message);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        return result;
    }

    /**
     * The bytes of the sound that type's default points at, read through the media store (Robolectric's
     * FakeMediaProvider); checks that its row is in the type's shared folder with the type's flag.
     */
    private byte[] defaultSoundBytes(int type, String flag, String directory) throws IOException {
        // The URI the system settings now give as this type's default; null would mean nothing was
        // set.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        // Columns 0, 1 and 2 read below follow this projection order: the type's flag, the
        // relative path and the MIME type.
        Cursor row = app.getContentResolver().query(sound, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            assertTrue(row.moveToFirst());
            // The flag for this type must be set to 1 on the stored row.
            assertEquals(1, row.getInt(0));
            // The row must sit in the type's shared folder, for example under Ringtones for a
            // ringtone.
            assertTrue(row.getString(1).startsWith(directory));
            assertEquals("audio/mpeg", row.getString(2));
        } finally {
            row.close();
        }
        return read(app.getContentResolver().openInputStream(sound));
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachTypeFromTheMenuBecomesTheDefaultSoundHoldingTheAssetsBytes() throws Exception {
        // These arrays run in parallel and are indexed by group - 1: group 1 is ringtone, 2
        // notification, 3 alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {app.getString(R.string.ringtone), app.getString(R.string.notification_sound), app.getString(R.string.alarm_sound)};
        for (int group = 1; group <= 3; group++) {
            Intent intent = choose(group, 0);
            assertNotNull("group " + group + " starts SetRingtoneService", intent);
            // The fallback 0 matches none of the three types, so an intent without a type fails
            // here.
            assertEquals(types[group - 1], intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER);

            Intent result = run(intent);
            assertSet(result);
            assertEquals(app.getString(R.string.ringtone_set, item.title, names[group - 1]),
                    result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
            // The asset is found at the intent's folder, then "/", then the item's uri.
            byte[] asset = read(app.getAssets().open(folder + "/" + item.uri));
            assertArrayEquals(asset, defaultSoundBytes(types[group - 1], flags[group - 1], folders[group - 1]));
        }

        // Setting the same track again writes over its earlier copy instead of adding one.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Row 0 set as ringtone again must leave the default URI unchanged, so the stored row was
        // written over.
        assertSet(run(choose(1, 0)));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRemoteFileIsDownloadedAndAPageIsRefused() throws Exception {
        List<String> types = Arrays.asList(app.getResources().getStringArray(R.array.Audio616179_track_types));
        StubServer server = StubServer.start();
        try {
            // Group 3 on the first "file" row: an alarm sound fetched from the stub server.
            Intent intent = choose(3, types.indexOf("file"));
            AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
            assertSet(run(intent));
            // The served copy is read from stubs/server/files/audio under the working directory,
            // by the last path segment of the item's URI.
            byte[] served = Files.readAllBytes(new File("stubs/server/files/audio", Uri.parse(item.uri).getLastPathSegment()).toPath());
            assertArrayEquals(served, defaultSoundBytes(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                    Environment.DIRECTORY_ALARMS));
            // Kept so the refused page below can be checked to leave the alarm unchanged.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);

            // A text/html answer is no sound: ERROR, and the alarm stays as it was.
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(
                    "http://127.0.0.1:" + StubServer.port() + "/page.html", "Page", "", AudioItem.StreamType.FILE));
            Intent result = run(intent);
            assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
            assertEquals(app.getString(R.string.ringtone_error_not_audio, "Page", app.getString(R.string.alarm_sound)),
                    result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() {
        List<String> types = Arrays.asList(app.getResources().getStringArray(R.array.Audio616179_track_types));
        // Group 2 on the first "stream" row starts no SetRingtoneService; the toast names the
        // notification sound.
        assertNull(choose(2, types.indexOf("stream")));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
