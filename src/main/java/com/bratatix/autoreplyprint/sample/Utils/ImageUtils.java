/*
 * Bitmap helpers for printing: save as PNG, trim white margins, scale to a width.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public static boolean saveBitmapToFile(Bitmap bitmap, String filePathName) {
        try (FileOutputStream out = new FileOutputStream(filePathName)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cuts the white margin off each side whose flag is true. Returns null when the bitmap is all
     * white.
     */
    public static Bitmap GetStripedBitmap(Bitmap bitmap, boolean left, boolean top, boolean right, boolean bottom) {
        Rect content = getContentRect(bitmap);
        if (content == null) {
            return null;
        }
        Rect strip = new Rect(left ? content.left : 0, top ? content.top : 0,
                right ? content.right : bitmap.getWidth(), bottom ? content.bottom : bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, strip.left, strip.top, strip.width(), strip.height());
    }

    /** Scales to the width, keeping the aspect ratio. */
    public static Bitmap scaleImageToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bounds of the pixels that are not white (transparent counts as white), or null when
     * there are none.
     */
    static Rect getContentRect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect content = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (Color.alpha(pixel) >= 128 && Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) < 240) {
                    if (content == null) {
                        content = new Rect(x, y, x + 1, y + 1);
                    } else {
                        content.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return content;
    }
}
