/*
 * Decodes a four-byte real-time status value into named printer conditions. Byte n of the status
 * sits at bits 8n to 8n+7, and each method shifts the wanted byte down and tests one or two of its
 * bits; toString dumps all four bytes and tags a subset of the conditions.
 */
package com.bratatix.autoreplyprint.cmprint;

public class CMPrinterRTStatus {
    private long rt_status = 0;

    public CMPrinterRTStatus(long status) {
        this.rt_status = status;
    }

    public long rtStatus() {
        return rt_status;
    }

    public boolean ERROR_OCCURED() {
        return ((rt_status >> 8) & 0x40) == 0x40;
    }

    public boolean OFFLINE() {
        return ((rt_status >> 0) & 0x08) == 0x08;
    }

    public boolean COVERUP() {
        return ((rt_status >> 8) & 0x04) == 0x04;
    }

    public boolean FEED_PRESSED() {
        return ((rt_status >> 8) & 0x08) == 0x08;
    }

    public boolean NOPAPER() {
        // True when byte 1 has 0x20 set, or when byte 3 has both 0x40 and 0x20 set; for example
        // 0x60000000 reports no paper while 0x20000000 does not.
        return ((rt_status >> 8) & 0x20) == 0x20 || ((rt_status >> 24) & 0x60) == 0x60;
    }

    public boolean DRAWER_OPENED() {
        // Inverted test: the drawer counts as open when bit 0x04 of byte 0 is clear, so a status
        // of 0 reports it open.
        return ((rt_status >> 0) & 0x04) == 0x00;
    }

    public boolean UNRECOVERABLE_ERROR() {
        return ((rt_status >> 16) & 0x20) == 0x20;
    }

    public boolean CUTTER_ERROR() {
        return ((rt_status >> 16) & 0x08) == 0x08;
    }

    public boolean DEGREE_OR_VOLTAGE_OVERRANGE() {
        return ((rt_status >> 16) & 0x40) == 0x40;
    }

    public boolean PAPER_NEAREND() {
        return ((rt_status >> 24) & 0x08) == 0x08;
    }

    public boolean PAPER_TAKEOUT() {
        return ((rt_status >> 24) & 0x04) == 0x04;
    }

    @Override
    public String toString() {
        String string = "";
        // Bytes are listed lowest first in lower-case hex, so 0x60000000 prints as "00 00 00 60".
        string += String.format("RTStatus: %02x %02x %02x %02x ", (rt_status >> 0) & 0xFF, (rt_status >> 8) & 0xFF, (rt_status >> 16) & 0xFF, (rt_status >> 24) & 0xFF);
        if (CUTTER_ERROR()) {
            string += "[CUTTER_ERROR]";
        }
        if (DEGREE_OR_VOLTAGE_OVERRANGE()) {
            string += "[DEGREE_OR_VOLTAGE_OVERRANGE]";
        }
        if (COVERUP()) {
            string += "[COVERUP]";
        }
        if (NOPAPER()) {
            string += "[NOPAPER]";
        }
        if (PAPER_NEAREND()) {
            string += "[PAPER_NEAREND]";
        }
        return string;
    }
}
