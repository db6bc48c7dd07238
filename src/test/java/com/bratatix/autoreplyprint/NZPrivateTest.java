package com.bratatix.autoreplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Pointer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class NZPrivateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void memoryBufferCapturesTheBytesOfAPrintUntilCleared() {
        Pointer port = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(1024);
        assertTrue(AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(port, 1));
        assertTrue(AutoReplyPrint.INSTANCE.CP_Pos_PrintText(port, "票 1\n"));
        byte[] expected = ("\u001bE\u0001票 1\n").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(port));
        assertTrue(NZPrivate.INSTANCE.CP_Port_ClearMemoryBufferData(port));
        assertNull(NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(port));
        assertTrue(AutoReplyPrint.INSTANCE.CP_Port_Close(port));
    }

    @Test
    public void loggerWritesOneLinePerCallOnlyWhileDebugIsOn() throws Exception {
        File log = new File(folder.getRoot(), "stub.log");
        NZPrivate.INSTANCE.CP_Logger_SetLogToFile(log.getPath());
        NZPrivate.INSTANCE.CP_Logger_SetDebugEnabled(true);
        AutoReplyPrint.INSTANCE.CP_Port_IsOpened(Pointer.NULL);
        NZPrivate.INSTANCE.CP_Logger_SetDebugEnabled(false);
        AutoReplyPrint.INSTANCE.CP_Port_IsOpened(Pointer.NULL);
        assertEquals(List.of("CP_Port_IsOpened"), Files.readAllLines(log.toPath()));
    }
}
