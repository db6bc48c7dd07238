/*
 * Checks that GetStripedBitmap trims white margins only on the sides whose flags are set, counts
 * gray as content and returns null when no content is left, and that scaleImageToWidth keeps the
 * aspect ratio.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void stripedBitmapLosesTheWhiteMarginOfEachFlaggedSide() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(5, 2, Color.BLACK);
        bitmap.setPixel(14, 6, Color.GRAY);
        // With the second and fourth flags set, only rows are trimmed: content sits in rows 2 to
        // 6, so the height becomes 5 and the width stays 20.
        Bitmap topBottom = ImageUtils.GetStripedBitmap(bitmap, false, true, false, true);
        assertEquals(20, topBottom.getWidth());
        assertEquals(5, topBottom.getHeight());
        // The black pixel from row 2 moves to row 0 after the top margin is removed.
        assertEquals(Color.BLACK, topBottom.getPixel(5, 0));
        Bitmap all = ImageUtils.GetStripedBitmap(bitmap, true, true, true, true);
        // All flags set also trims columns to those holding content, 5 to 14, giving a width of
        // 10.
        assertEquals(10, all.getWidth());
        assertEquals(5, all.getHeight());

        bitmap.eraseColor(Color.TRANSPARENT);
        // A fully transparent bitmap has nothing to keep, so the result is null.
        assertNull(ImageUtils.GetStripedBitmap(bitmap, false, true, false, true));
    }

    @Test
    public void scaledImageKeepsItsAspectRatio() {
        Bitmap scaled = ImageUtils.scaleImageToWidth(Bitmap.createBitmap(1000, 333, Bitmap.Config.ARGB_8888), 576);
        assertEquals(576, scaled.getWidth());
        // 333 * 576 / 1000 is 191.8, which becomes 192.
        assertEquals(192, scaled.getHeight());
    }
}
