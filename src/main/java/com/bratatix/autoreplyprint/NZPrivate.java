/*
 * JNA binding to the native "autoreplyprint" library, exposing memory-buffer port calls, logger
 * settings, an exit-query command setter and a TripleDES result query. INSTANCE is created once
 * when the interface loads, and both static helpers route their work through it.
 */
package com.bratatix.autoreplyprint;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

public interface NZPrivate extends Library {

    static class GetLibraryPath_Helper {
        /**
         * On Android the library is loaded with System.loadLibrary first; on every platform JNA is
         * then given the bare name.
         */
        public static String GetLibraryPath() {
            if (Platform.isAndroid()) {
                System.loadLibrary("autoreplyprint");
            }
            return "autoreplyprint";
        }
    }

    NZPrivate INSTANCE = Native.loadLibrary(GetLibraryPath_Helper.GetLibraryPath(), NZPrivate.class);

    Pointer CP_Port_OpenMemoryBuffer(int maxlen);

    Pointer CP_Port_GetMemoryBufferDataPointer(Pointer port);

    int CP_Port_GetMemoryBufferDataLength(Pointer port);

    boolean CP_Port_ClearMemoryBufferData(Pointer port);

    static class CP_Port_GetMemoryBufferData_Helper {
        /**
         * Reads the buffer's pointer and its length in two separate calls, then copies that many
         * bytes. It returns null rather than an empty array when the pointer is null or the length
         * is zero or less.
         */
        public static byte[] GetMemoryBufferData(Pointer port) {
            Pointer dataPointer = NZPrivate.INSTANCE.CP_Port_GetMemoryBufferDataPointer(port);
            int dataLength = NZPrivate.INSTANCE.CP_Port_GetMemoryBufferDataLength(port);
            if (dataPointer != null && dataPointer != Pointer.NULL && dataLength > 0) {
                return dataPointer.getByteArray(0, dataLength);
            } else {
                return null;
            }
        }
    }

    int CP_Pos_SetExitQueryCmd(Pointer printer, int cmd);

    void CP_Logger_SetDebugEnabled(boolean enabled);

    void CP_Logger_SetLogToFile(String filepath);

    boolean CP_TripleDES_GetEncryptionResult(Pointer des);

}
