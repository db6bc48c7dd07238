/*
 * Barcode and QR code bitmaps made with ZXing, black on white.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class ZXingUtils {

    public static Bitmap CreateCode128(String text, int width, int height) throws WriterException {
        // toBitmap sizes the bitmap from the matrix that ZXing returns, not from width and height,
        // so the bitmap takes whatever size the encoder chose.
        return toBitmap(new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width, height));
    }

    public static Bitmap CreateQRCode(String text, int size) throws WriterException {
        // Asks for a square matrix, using size for both sides.
        return toBitmap(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size));
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // One ARGB colour per module, row by row. In a 200 x 100 matrix, module (5, 2) lands at
        // index 2 * 200 + 5 = 405.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set module becomes a black pixel and a clear module a white one. No other
                // colour is written.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 stores the packed colour ints of the array exactly as they were built above.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
