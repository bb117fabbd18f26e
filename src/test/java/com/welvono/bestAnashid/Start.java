/*
 * Launches MainActivity twice under Robolectric with native graphics and saves each screen as a
 * PNG, the first launch's promotion dialog as a separate image. media() is also used by
 * MainActivityTest: it answers ShadowMediaPlayer's length queries by finding the raw file whose
 * resource URI matches and reading the length from its WAV header. Each launch lets a second of
 * looper time pass before drawing, so tasks posted at startup have run.
 */
package com.welvono.bestAnashid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: launches MainActivity twice as Android would
 * and writes what the screen shows to target/first-launch.png (with its dialog in
 * target/dialog.png) and target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Media stand-in: the device's decoder is the host's part, so ShadowMediaPlayer learns each raw
     * file's length from the file itself (its WAV header: data size over byte rate).
     */
    static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // Compares the queried source with each raw file's android.resource URI, built
                // from its field value.
                for (Field raw : R.raw.class.getFields()) {
                    int id = raw.getInt(null);
                    if (!source.equals(DataSource.toDataSource("android.resource://com.welvono.bestAnashid/" + id)))
                        continue;
                    // Reads the 44-byte canonical WAV header, where offset 28 holds the byte rate
                    // and offset 40 the data size.
                    byte[] header = new byte[44];
                    try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
                        new DataInputStream(in).readFully(header);
                    }
                    ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    // Length in ms is data size times 1000 over byte rate, widened to long first;
                    // for example, 441000 bytes at 88200 bytes per second gives 5000.
                    return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
                }
            } catch (IllegalAccessException | IOException e) {
                // Wraps the checked reflection and IO errors, since the provider cannot throw
                // them.
                throw new IllegalStateException(e);
            }
            // A source that matches no raw file gets no media info.
            return null;
        });
    }

    @Test
    public void start() throws IOException {
        media();
        launch("first-launch");
        // The dialog has its own window, so its decor view is drawn separately from the
        // activity's.
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "dialog");
        // The second launch falls on a turn with no dialog, so only the main screen is saved.
        launch("screen");
    }

    private static void launch(String name) throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View view, String name) throws IOException {
        // The bitmap takes the laid-out size of the decor view; the target directory must already
        // exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
