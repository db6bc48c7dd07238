/*
 * Lets a test choose which printers the printer library sees and read back what it sent to one of
 * them. attach puts the printer list in an environment variable. file maps an address to a file in
 * the directory named by AUTOREPLYPRINT_STUB_DIR, and read parses that file. parse turns the bytes
 * into a list: commands as strings, runs of plain bytes as TEXT entries and each GS v image as a
 * Raster. await runs the Robolectric main looper while it polls a condition, and rasters keeps
 * only the images of a parsed list.
 */
package com.bratatix.autoreplyprint;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: attaches the stand-in printers of stubs/autoreplyprint and reads what a port
 * received, as a list of commands ("ESC a 1", "GS k 65 123"), texts ("TEXT abc") and Rasters.
 */
public class StubPrinter {
    public static final String USB = "VID:0x4B43,PID:0x3538";
    public static final String COM = "/dev/ttyS1";
    public static final String ATTACHED = "com:" + COM + ";usb:" + USB;

    /**
     * Java has no call that changes the process environment, so setenv from the C library is bound
     * through JNA.
     */
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int setenv(String name, String value, int overwrite);
    }

    /** Sets the attached printers, as type:address;... */
    public static void attach(String printers) {
        // An overwrite flag of 1 makes setenv replace any earlier value, so each call sets the
        // whole list again.
        LibC.INSTANCE.setenv("AUTOREPLYPRINT_STUB_PRINTERS", printers, 1);
    }

    public static File file(String address) {
        // Every character outside A-Z, a-z and 0-9 becomes '_'. "/dev/ttyS1" maps to "_dev_ttyS1"
        // and the USB address maps to "VID_0x4B43_PID_0x3538".
        return new File(System.getenv("AUTOREPLYPRINT_STUB_DIR"), address.replaceAll("[^A-Za-z0-9]", "_"));
    }

    public static void clear(String address) {
        // The result of delete is ignored, so clearing an address that has no file yet is
        // harmless.
        file(address).delete();
    }

    public static List<Object> read(String address) throws Exception {
        File file = file(address);
        // A port that never received anything has no file, so it parses as zero bytes and gives an
        // empty list.
        return parse(file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each pass, so the condition is polled at least once, then
        // about every 10 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Runs the tasks posted to the main looper first, so that callbacks posted there can
            // make the condition true.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    public static List<Raster> rasters(List<Object> commands) {
        List<Raster> rasters = new ArrayList<>();
        for (Object command : commands) {
            if (command instanceof Raster) {
                rasters.add((Raster) command);
            }
        }
        return rasters;
    }

    /**
     * One decoded GS v image. bits hold one bit per dot, highest bit first, with width / 8 bytes
     * per row.
     */
    public static class Raster {
        public final int width;
        public final int height;
        public final boolean compressed;
        private final byte[] bits;

        Raster(int widthBytes, int height, boolean compressed, byte[] bits) {
            // The header gives the width in bytes, so the width in dots is 8 times that: 13 bytes
            // give 104 dots.
            this.width = widthBytes * 8;
            this.height = height;
            this.compressed = compressed;
            this.bits = bits;
        }

        public boolean black(int x, int y) {
            // Row y starts at byte y * (width / 8), and dot x is bit 7 - x % 8 of byte x / 8. For
            // x = 10 on row 1 of a 16-dot raster, the code tests mask 0x20 of byte 3.
            return (bits[y * (width / 8) + x / 8] & (0x80 >> (x & 7))) != 0;
        }

        /**
         * Counts black dots in the half-open box [left, right) x [top, bottom).
         */
        public int blackCount(int left, int top, int right, int bottom) {
            int count = 0;
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    count += black(x, y) ? 1 : 0;
                }
            }
            return count;
        }

        @Override
        public String toString() {
            return "RASTER " + width + "x" + height;
        }
    }

    /**
     * Scans b left to right. Each branch adds one entry and moves i past the bytes that entry
     * used.
     */
    static List<Object> parse(byte[] b) {
        List<Object> commands = new ArrayList<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            // next is -1 at the last byte, so a lone lead byte at the end still forms a command.
            int next = i + 1 < b.length ? b[i + 1] & 0xFF : -1;
            int args = -1;
            String name = null;
            // Any of the five lead bytes ends the current text run. The bytes collected since the
            // previous command become one TEXT entry, decoded as UTF-8.
            if ((c == 0x1B || c == 0x1C || c == 0x1D || c == 0x12 || c == 0x1F) && text.size() > 0) {
                commands.add("TEXT " + text.toString(StandardCharsets.UTF_8));
                text.reset();
            }
            if (c == 0x1B) {
                name = "ESC";
                // ESC takes one argument after its letter, but ESC p takes three and ESC c takes
                // two. The bytes 1B 70 00 32 32 become "ESC p 0 50 50".
                args = next == 'p' ? 3 : next == 'c' ? 2 : 1;
            } else if (c == 0x1C) {
                name = "FS";
                // FS & has no argument byte. Every other FS command has one.
                args = next == '&' ? 0 : 1;
            } else if (c == 0x1D && next == 'k') {
                // GS k: the type is at i+2, the length at i+3, and the ASCII data follows. The
                // bytes 1D 6B 45 02 '1' '2' give "GS k 69 12" and move i by 6.
                int length = b[i + 3] & 0xFF;
                commands.add("GS k " + (b[i + 2] & 0xFF) + " " + new String(b, i + 4, length, StandardCharsets.US_ASCII));
                i += 4 + length;
                continue;
            } else if (c == 0x1D && next == '(') {
                // Always taken as seven bytes long. Only bytes 5 and 6 are kept, as in "GS ( K 50
                // 150".
                commands.add("GS ( K " + (b[i + 5] & 0xFF) + " " + (b[i + 6] & 0xFF));
                i += 7;
                continue;
            } else if (c == 0x1D && next == 'v') {
                // GS v header: a mode byte of '1' at i+2 means compressed. The width in bytes and
                // the height are little-endian 16-bit values at i+4 and i+6.
                boolean compressed = b[i + 2] == '1';
                int widthBytes = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                int height = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                i += 8;
                ByteArrayOutputStream bits = new ByteArrayOutputStream();
                if (!compressed) {
                    // Uncompressed data is exactly widthBytes * height bytes, copied as they are.
                    bits.write(b, i, widthBytes * height);
                    i += widthBytes * height;
                }
                for (int y = 0; compressed && y < height; y++) {
                    // Each compressed row starts with a little-endian count of the bytes that
                    // follow, and end marks where that row stops.
                    int end = i + 2 + ((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
                    for (i += 2; i < end; ) {
                        // The byte is signed. A value n of 0 or more copies the next n + 1 bytes.
                        // A negative n repeats the next byte 1 - n times, so FE 00 gives three
                        // zero bytes.
                        int n = b[i++];
                        if (n >= 0) {
                            bits.write(b, i, n + 1);
                            i += n + 1;
                        } else {
                            for (int k = 0; k < 1 - n; k++) {
                                bits.write(b[i]);
                            }
                            i++;
                        }
                    }
                }
                // Holds the decoded bits, so black() reads the same way whether or not the data
                // was compressed.
                commands.add(new Raster(widthBytes, height, compressed, bits.toByteArray()));
                continue;
            } else if (c == 0x1D) {
                name = "GS";
                args = 1;
            } else if (c == 0x12 || c == 0x1F) {
                name = c == 0x12 ? "DC2" : "US";
                args = 0;
            }
            // A byte that starts no command joins the pending text run.
            if (name == null) {
                text.write(c);
                i++;
                continue;
            }
            // Written as the name, then the second byte as a character, then each argument as a
            // decimal. A plain GS with one argument, 1D 56 01, becomes "GS V 1".
            StringBuilder command = new StringBuilder(name).append(' ').append((char) next);
            for (int k = 0; k < args; k++) {
                command.append(' ').append(b[i + 2 + k] & 0xFF);
            }
            commands.add(command.toString());
            i += 2 + args;
        }
        // Text after the last command would be lost without this final flush.
        if (text.size() > 0) {
            commands.add("TEXT " + text.toString(StandardCharsets.UTF_8));
        }
        return commands;
    }
}
