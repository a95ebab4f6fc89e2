/*
 * Draws the whole window of Activity_EraseImage into a PNG. It reads two system properties, image
 * for the bytes sent as the image_Uri extra and screen for the output file, and starts the screen
 * the same way EraseImageTest does. Native graphics mode is what lets the drawn decor view hold
 * real pixels.
 */
package com.Lorrabex.Photo.Editor.CityPhotoEditor.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Not part of the test run: starts the screen as its caller does, on the image file named by
 * -Dimage, and writes a PNG of the screen to the file named by -Dscreen (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowEraseScreen {
    @Test
    public void show() throws Exception {
        // If the image property is missing, Paths.get gets null and throws NullPointerException.
        Intent intent = new Intent().putExtra("image_Uri", Files.readAllBytes(Paths.get(System.getProperty("image"))));
        Activity_EraseImage activity = Robolectric.buildActivity(Activity_EraseImage.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size matches the emulated screen.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Try-with-resources closes the output file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
