/*
 * Starts the stub server and gives every media source a 2 s length, binds both services through
 * TestHost, and builds the screen class named by start.screen in this package. The started
 * services are then run fifty times, 100 ms apart, so work on other threads has about 5 s to
 * finish. The window is laid out at 1080 by 1920, the visible texts of each list row and of the
 * player controls are printed, and the window is drawn into a PNG in target named after the
 * screen. The server is stopped in finally, even when a step throws.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stubs/ server, runs a screen (the system property
 * start.screen, Audio616179 unless set) through its lifecycle under Robolectric with its services
 * run as the system would, prints what the screen shows and writes target/SCREEN.png. Not a test:
 * the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // For example, setting start.screen to Audio616181 runs that screen.
        String screen = System.getProperty("start.screen", "Audio616179");
        StubServer server = StubServer.start();
        try {
            // The host's part: Robolectric's MediaPlayer decodes nothing, so each source is said to last 2 s.
            ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
                @Override
                public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                    return new ShadowMediaPlayer.MediaInfo(2000, 0);
                }
            });
            TestHost host = new TestHost();
            host.bind(AudioService.class, "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.audio.action.START");
            host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
            // The name must be a class in this package and a subclass of Activity, or forName or
            // asSubclass throws.
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screenClass).setup().get();
            // A fixed number of rounds with no end condition: about 5 s of wall time whatever the
            // screen is doing.
            for (int i = 0; i < 50; i++) {
                host.runStartedServices();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // Layout must happen before the rows are read and the window is drawn; before it there
            // are no child views to read and nothing to draw.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Screen: " + activity.getTitle());
            // The screen must have a recycler view. Only rows laid out in the 1920 px window are
            // children, so rows below it are not printed.
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            View controls = activity.findViewById(R.id.music_controls);
            // instanceof is false for null too, so a screen without these controls prints no
            // Player line.
            if (controls instanceof ViewGroup) {
                System.out.println("Player: " + texts(controls));
            }
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Under native graphics mode this drawing fills the bitmap with real pixels.
            root.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target", screen + ".png");
            // The target directory must already exist, or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Gives the text of a visible TextView, an empty string for a hidden one, and for a ViewGroup
     * the non-empty texts of its children joined with " | " in child order. For example, a row
     * with the title "A", a hidden subtitle and the time "1:05" gives "A | 1:05"; any other view
     * gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (text.length() > 0) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
