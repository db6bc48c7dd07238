/*
 * The printable area reported by a printer: its width and height in millimetres and how many dots
 * it prints per millimetre.
 */
package com.bratatix.autoreplyprint.caprint;

import java.util.Locale;

public class CAPrinterResolution {
    private final int width_mm;
    private final int height_mm;
    private final int dots_per_mm;

    public CAPrinterResolution(int width_mm, int height_mm, int dots_per_mm) {
        this.width_mm = width_mm;
        this.height_mm = height_mm;
        this.dots_per_mm = dots_per_mm;
    }

    public int getWidthMM() {
        return width_mm;
    }

    public int getDotsPerMM() {
        return dots_per_mm;
    }

    @Override
    public String toString() {
        return String.format(Locale.CHINA, "Printer Resolution: %dmm x %dmm, %d dots per mm, %d dots wide", width_mm, height_mm, dots_per_mm, width_mm * dots_per_mm);
    }
}
