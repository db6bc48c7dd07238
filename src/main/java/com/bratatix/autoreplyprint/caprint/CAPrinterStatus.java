/*
 * Wraps two status words reported by a printer, an error word and an info word, and answers yes or
 * no for each flag by testing a single bit of the matching word. The object holds no other state
 * and never changes after construction, so every accessor gives the same answer for its lifetime.
 * toString builds a two-line log text from the same accessors, printing each word in hex and
 * appending a bracketed tag for each set flag.
 */
package com.bratatix.autoreplyprint.caprint;

import java.util.Locale;

/**
 * Both words are fixed at construction and there are no setters, so each new status reading needs
 * a new instance.
 */
public class CAPrinterStatus {
    private long error_status = 0;
    private long info_status = 0;

    public CAPrinterStatus(long error_status, long info_status) {
        this.error_status = error_status;
        this.info_status = info_status;
    }

    public long errorStatus() {
        return error_status;
    }

    public long infoStatus() {
        return info_status;
    }

    /*error status*/
    //printer cutter error
    public boolean ERROR_CUTTER()
    {
        return (error_status & 0x0001) != 0;
    }

    //printer flash error
    public boolean ERROR_FLASH()
    {
        return (error_status & 0x0002) != 0;
    }

    //printer no paper error
    public boolean ERROR_NOPAPER()
    {
        return (error_status & 0x0004) != 0;
    }

    //printer voltage error
    public boolean ERROR_VOLTAGE()
    {
        return (error_status & 0x0008) != 0;
    }

    //printer marker error
    public boolean ERROR_MARKER()
    {
        return (error_status & 0x0010) != 0;
    }

    //printer engine error
    public boolean ERROR_ENGINE()
    {
        return (error_status & 0x0020) != 0;
    }

    //printer overheat error
    public boolean ERROR_OVERHEAT()
    {
        return (error_status & 0x0040) != 0;
    }

    //printer coverup error
    public boolean ERROR_COVERUP()
    {
        return (error_status & 0x0080) != 0;
    }

    //printer motor error
    public boolean ERROR_MOTOR()
    {
        return (error_status & 0x0100) != 0;
    }

    //has any error
    public boolean ERROR_OCCURED()
    {
        // Tests the whole word rather than the nine known bits, so any set bit, including one
        // above 0x0100, counts as an error.
        return error_status != 0;
    }
    /*error status*/

    /*info status*/
    //printer have data to fetch
    public boolean INFO_HAVEDATA()
    {
        // The info bits are not declared in order of value: 0x0002 is label paper, 0x0004 label
        // mode, 0x0008 have data, and 0x0010 through 0x0080 cover the remaining flags.
        return (info_status & 0x0008) != 0;
    }

    //printer is in label mode
    public boolean INFO_LABELMODE()
    {
        return (info_status & 0x0004) != 0;
    }

    //printer is prepared label paper
    public boolean INFO_LABELPAPER()
    {
        return (info_status & 0x0002) != 0;
    }

    //printer have data to print after recv no paper canceled
    public boolean INFO_NOPAPERCANCELED()
    {
        return (info_status & 0x0010) != 0;
    }

    //printer have data to print after recv paper not fetch
    public boolean INFO_PAPERNOFETCH()
    {
        return (info_status & 0x0020) != 0;
    }

    //printer is idle when printing
    public boolean INFO_PRINTIDLE()
    {
        return (info_status & 0x0040) != 0;
    }

    //printer is idle when recving data
    public boolean INFO_RECVIDLE()
    {
        return (info_status & 0x0080) != 0;
    }
    /*info status*/

    @Override
    public String toString() {
        String string = "";
        // Only the low 16 bits are printed, padded to four hex digits; for error_status 0x0005
        // this gives "Printer Error Status: 0x0005 " followed by [ERROR_CUTTER][ERROR_NOPAPER].
        string += String.format(Locale.CHINA, "Printer Error Status: 0x%04X ", error_status & 0xFFFF);
        // With an all-zero error word the tag checks are skipped and only the hex value and line
        // break are written.
        if (ERROR_OCCURED()) {
            if (ERROR_CUTTER()) {
                string += "[ERROR_CUTTER]";
            }
            if (ERROR_FLASH()) {
                string += "[ERROR_FLASH]";
            }
            if (ERROR_NOPAPER()) {
                string += "[ERROR_NOPAPER]";
            }
            if (ERROR_VOLTAGE()) {
                string += "[ERROR_VOLTAGE]";
            }
            if (ERROR_MARKER()) {
                string += "[ERROR_MARKER]";
            }
            if (ERROR_ENGINE()) {
                // The engine bit 0x0020 is written with the MOVEMENT tag, so logs show that name
                // rather than ENGINE.
                string += "[ERROR_MOVEMENT]";
            }
            if (ERROR_OVERHEAT()) {
                string += "[ERROR_OVERHEAT]";
            }
            if (ERROR_COVERUP()) {
                string += "[ERROR_COVERUP]";
            }
            if (ERROR_MOTOR()) {
                string += "[ERROR_MOTOR]";
            }
        }
        string += "\r\n";

        // Only three info flags get tags here; have data, no paper canceled, print idle and
        // receive idle appear only in the hex value.
        string += String.format(Locale.CHINA, "Printer Info Status: 0x%04X ", info_status & 0xFFFF);
        if (INFO_LABELMODE()) {
            string += "[Label Mode]";
        }
        if (INFO_LABELPAPER()) {
            string += "[Label Paper]";
        }
        if (INFO_PAPERNOFETCH()) {
            string += "[Paper Not Fetch]";
        }
        // Each line ends with CR LF, so the result is two lines with a trailing break.
        string += "\r\n";
        return string;
    }
}
