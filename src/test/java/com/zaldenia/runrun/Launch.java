package com.zaldenia.runrun;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric (mvn -B test -Dtest=Launch): it launches MainActivity,
 * waits out the logo and writes the title screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws IOException {
        Driver d = Driver.toTitle();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            d.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stops the loop thread so that it does not run past the test.
        d.close();
    }
}
