/*
 * Checks that DirUtils_CopyDir copies a nested tree byte for byte into a target whose parent
 * folders do not exist yet, and that it returns false when the source and target paths are the
 * same.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class DirUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesTheWholeTree() throws Exception {
        File source = folder.newFolder("source");
        byte[] big = new byte[2500];
        // A nonzero last byte catches a copy that cuts off or zero-fills the end of the file.
        big[2499] = 7;
        Files.write(new File(source, "a.bin").toPath(), big);
        new File(source, "sub/deeper").mkdirs();
        Files.write(new File(source, "sub/deeper/b.txt").toPath(), "b".getBytes());
        // None of copy, of or source exists yet, so the copy must create the whole path.
        File target = new File(folder.getRoot(), "copy/of/source");
        assertTrue(DirUtils.DirUtils_CopyDir(source.getPath(), target.getPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(target, "a.bin").toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(target, "sub/deeper/b.txt").toPath()));
        // Copying a folder onto itself is refused with false.
        assertFalse(DirUtils.DirUtils_CopyDir(source.getPath(), source.getPath()));
    }
}
