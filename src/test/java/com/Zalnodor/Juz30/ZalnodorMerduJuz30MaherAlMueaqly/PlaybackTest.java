/*
 * Runs Audio616179 against a real AudioService bound through TestHost and checks player state,
 * position, playlist index and the bar's views. The triggers are taps, looper time and media
 * errors. Each action goes through tapRow, click or idleFor, and each of these ends with
 * host.runStartedServices so the service has handled what the screen sent before any assertion.
 * Robolectric's ShadowMediaPlayer supplies the media: setUp gives every source a 65000 ms length
 * with no preparation delay. Some tests replace one row's source with a slower MediaInfo, a
 * scheduled error or an exception. Playback time moves only as far as idleFor advances the main
 * looper's clock.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through Audio616179 and a real AudioService, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Every track lasts 65 s ("1:05") and prepares at once. */
    private static final int LENGTH = 65000;
    /**
     * Index of the last row; the Audio616179 playlist has five rows, 0 to 4.
     */
    private static final int LAST = 4;

    private TestHost host;
    private AudioService service;
    private Audio616179 activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(LENGTH, 0));
        this.host = new TestHost();
        this.service = this.host.bind(AudioService.class, AudioService.ACTION_START);
        this.host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        this.activity = Robolectric.buildActivity(Audio616179.class).setup().get();
        // a fresh launch plays the first row
        this.host.runStartedServices();
    }

    @Test
    public void tapOnRowPlaysItAndBarShowsTitleAndDuration() {
        // The launch left index 0 current, so the tap has to move it to 2.
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());
        this.tapRow(2);
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        assertEquals(2, this.service.getPlaylist().getCurrentIndex());
        assertEquals(this.item(2).title, this.text(R.id.track_title));
        assertEquals("1:05", this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        this.tapRow(2);
        // Five seconds of looper time pass while playing, so the pause position is at least 5000
        // ms.
        this.idleFor(5000);
        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.service.getState());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        int pausedAt = this.service.getPosition();
        assertTrue(pausedAt >= 5000);
        this.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        int resumedAt = this.service.getPosition();
        // Resuming must continue from the paused position, within one second, rather than restart
        // at 0.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 1000);
        assertEquals(this.item(2).title, this.text(R.id.track_title));
    }

    @Test
    public void endOfLastTrackWithRepeatOffStops() {
        this.playLastTrackToItsEnd();
        assertEquals(AudioService.PlayerState.Stopped, this.service.getState());
        // The current-time text resets to 0:00 on stop.
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void endOfLastTrackWithRepeatOneTrackPlaysItAgain() {
        // One tap on the repeat indicator gives ONE_TRACK; the next test shows two taps give
        // ALL_TRACKS.
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
        this.playLastTrackToItsEnd();
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        assertEquals(LAST, this.service.getPlaylist().getCurrentIndex());
        // idleFor ran 66000 ms: the track ended at 65000 ms and started again, leaving it about
        // 1000 ms in, under the 2000 bound.
        assertTrue(this.service.getPosition() < 2000);
    }

    @Test
    public void endOfLastTrackWithRepeatAllWrapsToTheFirst() {
        this.click(R.id.indicator_repeat);
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        this.playLastTrackToItsEnd();
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());
        // Wrapping to row 0 also updates the bar's title.
        assertEquals(this.item(0).title, this.text(R.id.track_title));
    }

    @Test
    public void dataSourceThatFailsEndsInErrorTextOnBar() {
        // Setting this row's data source now throws IOException, so the failure comes before any
        // playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(this.item(3).uri), new IOException("unreachable"));
        this.tapRow(3);
        assertEquals(AudioService.PlayerState.Stopped, this.service.getState());
        // The bar's title becomes the player_error string formatted with the row's title.
        assertEquals(this.activity.getString(R.string.player_error, this.item(3).title), this.text(R.id.track_title));
    }

    @Test
    public void errorWhilePlayingEndsInErrorTextOnBar() {
        MediaInfo breaks = new MediaInfo(LENGTH, 0);
        // The error fires 3000 ms into row 2, within the 4000 ms idled below.
        breaks.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.item(2).uri), breaks);
        this.tapRow(2);
        this.idleFor(4000);
        assertEquals(AudioService.PlayerState.Stopped, this.service.getState());
        assertEquals(this.activity.getString(R.string.player_error, this.item(2).title), this.text(R.id.track_title));
    }

    @Test
    public void notificationOpensTheScreenWithoutAutoplay() {
        this.tapRow(2);
        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The notification's content intent is read back, so the screen can be opened from it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        Audio616179 reopened = Robolectric.buildActivity(Audio616179.class, open).setup().get();
        // runStartedServices must find nothing to run, so the reopened screen sent no play
        // request, and row 2 stays current.
        assertEquals(0, this.host.runStartedServices());
        assertEquals(2, this.service.getPlaylist().getCurrentIndex());
        assertEquals(this.item(2).title, ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackStillLoadingPlaysAfterTheScreenReconnectsAndOnRestart() {
        // Row 2 now needs 2000 ms to prepare, so right after the tap the service is still
        // Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.item(2).uri), new MediaInfo(LENGTH, 2000));
        this.tapRow(2);
        assertEquals(AudioService.PlayerState.Preparing, this.service.getState());
        Intent open = shadowOf(shadowOf(this.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // A second screen opens from the notification while the track loads; the restart below is
        // still sent through the first screen.
        Robolectric.buildActivity(Audio616179.class, open).setup();
        this.host.runStartedServices();
        RoboMenuItem restart = new RoboMenuItem(2);
        // Group 18 on row 2, chosen while row 2 is still loading.
        restart.setGroupId(18);
        this.activity.onContextItemSelected(restart);
        // 2500 ms passes the 2000 ms preparation; a position under 1000 ms shows playback started
        // from the beginning.
        this.idleFor(2500);
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        assertTrue(this.service.getPosition() < 1000);
    }

    @Test
    public void pauseWhileLoadingEndsPausedOnceLoaded() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.item(2).uri), new MediaInfo(LENGTH, 2000));
        this.tapRow(2);
        // Pausing during the 2000 ms preparation must leave the track Paused at position 0 once it
        // is prepared.
        this.click(R.id.pause);
        this.idleFor(2500);
        assertEquals(AudioService.PlayerState.Paused, this.service.getState());
        assertEquals(0, this.service.getPosition());
    }

    @Test
    public void reloadedPlaylistReplacesTheOnePlayedKeepingItsTrack() {
        this.tapRow(3);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.activity);
        // The rebuilt playlist gets the same id as the one being played.
        builder.storageKey = this.service.getPlaylist().playlistId;
        Playlist reloaded = builder.addTracks(this.activity, R.array.Audio616179_track_files, R.array.Audio616179_track_titles,
                R.array.Audio616179_track_descriptions, R.array.Audio616179_track_types).build();
        // onPlaylistLoaded is static; the running service must take the new object and carry over
        // current index 3 and the Playing state.
        AudioService.onPlaylistLoaded(reloaded);
        assertEquals(reloaded, this.service.getPlaylist());
        assertEquals(3, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);
    }

    private void playLastTrackToItsEnd() {
        this.tapRow(LAST);
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
        // 66000 ms, which is 1000 ms past the track's end.
        this.idleFor(LENGTH + 1000);
    }

    /**
     * Rows are read from the service's playlist, so titles and URIs match what the service plays.
     */
    private AudioItem item(int row) {
        return this.service.getPlaylist().getItem(row);
    }

    private void tapRow(int row) {
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must fall within this 1080 by 4000 area or the click throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        this.host.runStartedServices();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.runStartedServices();
    }

    private void idleFor(long millis) {
        // Advances Robolectric's main looper clock by millis, running every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }
}
