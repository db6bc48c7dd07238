/*
 * Draws IPPrintUtils bitmaps under Robolectric, then checks where the text lands by counting dark
 * pixels in vertical bands, and checks the dotted-line pattern one pixel at a time.
 */
package com.bratatix.autoreplyprint.ipprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPPrintUtilsTest {

    /**
     * Counts pixels with a red channel below 128, over the full height and for x in [left, right).
     */
    private static int dark(Bitmap bitmap, int left, int right) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = left; x < right; x++) {
                count += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void columnsFillTheWidthWithTheLastTakingTheRestAndFollowTheirAlignment() {
        // weights 2:1:1 on 385 dots give 192, 96 and 97
        Bitmap row = IPPrintUtils.getColumnsStringBitmap(385, new String[]{"品", "价", "量"}, new int[]{2, 1, 1}, new int[]{0, 1, 2});
        assertEquals(385, row.getWidth());
        assertTrue(row.getHeight() >= 24);
        // The columns are 0..192 left-aligned, 192..288 centred and 288..385 right-aligned. A
        // glyph about 24 dots wide therefore sits in 0..24, 228..252 (centre 240) and 361..385.
        assertTrue(dark(row, 0, 24) > 20);
        assertEquals(0, dark(row, 24, 228));
        assertTrue(dark(row, 228, 252) > 20);
        assertEquals(0, dark(row, 252, 361));
        assertTrue(dark(row, 361, 385) > 20);
    }

    @Test
    public void dottedLineIsFourDotsOnFourOffOnEveryRow() {
        Bitmap line = IPPrintUtils.getDottedLineBitmap(16, 2);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 16; x++) {
                // x / 4 even means black, so dots 0-3 are black, dots 4-7 white, and the pattern
                // repeats.
                assertEquals("x=" + x, (x / 4) % 2 == 0 ? Color.BLACK : Color.WHITE, line.getPixel(x, y));
            }
        }
    }
}
