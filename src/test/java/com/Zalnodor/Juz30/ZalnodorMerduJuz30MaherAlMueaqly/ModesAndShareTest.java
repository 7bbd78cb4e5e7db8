/*
 * Checks how Audio616179's options and context menus reach AudioService and the share intent.
 * setUp binds both services through a fresh TestHost before each test. The tests then build the
 * activity, act through onOptionsItemSelected or onContextItemSelected, and run started services
 * where an assertion depends on the service. The share helper sends an item to one of the two menu
 * handlers by its group id and reads the text of the ACTION_SEND intent the activity starts.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio616179's shuffle and repeat modes from its options menu, and its share texts. */
@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {
    private TestHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every media source lasts 65000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new TestHost();
        service = host.bind(AudioService.class, AudioService.ACTION_START);
        // The cache service is bound like the player, but the tests assert only on the player.
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    @Test
    public void modesChosenFromTheMenuSurviveRecreationAndReachTheService() {
        ActivityController<Audio616179> controller = Robolectric.buildActivity(Audio616179.class).setup();
        host.runStartedServices();
        // The color filters are captured before any mode changes, so the assertNotEquals checks
        // below show each indicator's tint changed.
        ColorFilter shuffleOff = indicator(controller.get(), R.id.indicator_shuffle);
        ColorFilter repeatOff = indicator(controller.get(), R.id.indicator_repeat);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertNotEquals(shuffleOff, indicator(controller.get(), R.id.indicator_shuffle));
        assertNotEquals(repeatOff, indicator(controller.get(), R.id.indicator_repeat));

        // recreate() destroys this instance and builds a new one from saved state; the modes must
        // come back on it without another menu choice.
        Audio616179 recreated = controller.recreate().get();
        host.runStartedServices();
        Menu menu = shadowOf(recreated).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the menu's checked state reflects the restored
        // modes before it is read.
        recreated.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void rowShareIsTheTitleWithTheUriWhenItIsShareable() {
        Audio616179 activity = Robolectric.buildActivity(Audio616179.class).setup().get();
        // Row 0's share text is the title alone, while row 2's adds its http URI after a space.
        assertEquals("Listening to An-Naba' (78)", share(activity, rowItem(4, 0)));
        assertEquals("Listening to 'Abasa (80) http://127.0.0.1:18765/audio/080-abasa.mp3", share(activity, rowItem(4, 2)));
    }

    @Test
    public void menuShareFallsBackFromNowPlayingToTheCurrentItemToTheStation() {
        // With fromNotification set the launch does not autoplay, so with nothing playing the
        // share text falls back to the station name.
        Intent fromNotification = new Intent().putExtra("fromNotification", true);
        Audio616179 idle = Robolectric.buildActivity(Audio616179.class, fromNotification).setup().get();
        assertEquals("Listening to Murottal Juz 30 Maher Al Mueaqly", share(idle, new RoboMenuItem(R.id.share)));

        Audio616179 activity = Robolectric.buildActivity(Audio616179.class).setup().get();
        // the launch's autoplay of row 0 has not reached the service yet
        assertEquals("Listening to An-Naba' (78)", share(activity, new RoboMenuItem(R.id.share)));
        // Clicking row 2 and running the service makes it the playing track, whose share text
        // carries the URI.
        activity.onTrackClicked(2);
        host.runStartedServices();
        assertEquals("Listening to 'Abasa (80) http://127.0.0.1:18765/audio/080-abasa.mp3", share(activity, new RoboMenuItem(R.id.share)));
    }

    private static ColorFilter indicator(Audio616179 activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String share(Audio616179 activity, RoboMenuItem item) {
        // A RoboMenuItem made from an id alone keeps group 0 and goes to the options menu; any
        // other group goes to the context menu.
        if (item.getGroupId() != 0) {
            activity.onContextItemSelected(item);
        } else {
            activity.onOptionsItemSelected(item);
        }
        // getNextStartedActivity returns the oldest started intent not yet read, so each call must
        // follow exactly one started activity or it reads a stale one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
