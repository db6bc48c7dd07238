/*
 * Recursively copies a directory tree to another path. The public entry point first rejects null
 * or identical path strings. Then copyDir walks the source, creating target directories and
 * handing each regular file to copyFile. Any exception during the walk is caught at the entry
 * point and reported as false.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DirUtils {

    public static boolean DirUtils_CopyDir(String originalDir, String newDir)
    {
        // Identical path strings return false without touching the disk.
        if (originalDir == null || newDir == null || originalDir.compareTo(newDir) == 0) {
            return false;
        }
        try
        {
            copyDir(originalDir, newDir);
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private static void copyDir(String originalDir, String newDir) throws IOException
    {
        File parentFile = new File(originalDir);
        // A source that is not a directory copies nothing, yet the public method still returns
        // true.
        if (!parentFile.isDirectory()) {
            return;
        }

        File newParentFile = new File(newDir);
        // mkdirs also creates any missing parent directories of the target.
        if (!newParentFile.exists()) {
            newParentFile.mkdirs();
        }

        File[] files = parentFile.listFiles();
        for (File file : files) {
            String sourceFilePath = (originalDir + File.separator + file.getName());
            System.out.println(sourceFilePath);
            String targetFilePath = newDir + File.separator + file.getName();
            System.out.println(targetFilePath);
            // Subdirectories recurse with the child paths, so the target tree mirrors the source.
            if (file.isDirectory()) {
                copyDir(sourceFilePath, targetFilePath);
            }
            if (file.isFile())
            {
                System.out.println("正在复制文件：" + file.getName());
                copyFile(sourceFilePath, targetFilePath);
            }
        }
    }

    private static void copyFile(String sourceFilePath, String targetFilePath) throws IOException
    {
        try (FileInputStream fis = new FileInputStream(sourceFilePath);
             FileOutputStream fos = new FileOutputStream(targetFilePath)) {
            // Data is copied in 1024-byte chunks, and each write uses only the len bytes actually
            // read. For example, a 2500-byte file is written as 1024, 1024 and then 452 bytes, until
            // read returns -1.
            byte[] bytes = new byte[1024];
            int len = -1;
            while ((len = fis.read(bytes)) != -1) {
                fos.write(bytes, 0, len);
            }
            fos.flush();
        }
    }
}
