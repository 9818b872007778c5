/*
 * Static file helpers: one creates a directory path with its parents, and the other writes an
 * XorCipher-transformed copy of a file once.
 */
package com.lanvilia.alone.util;

import com.b.a.geometry.XorCipher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {

    private FileUtil() {
    }

    public static void createDirs(String path) {
        // The boolean from mkdirs is ignored, so a path that cannot be created gives no signal.
        new File(path).mkdirs();
    }

    /**
     * Writes src's bytes to dst through XorCipher, as GameLauncher's writeFile does with encoding.
     * An existing dst is left alone.
     */
    public static void encryptCopy(String src, String dst) {
        File target = new File(dst);
        if (target.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(src))) {
            // The buffer is sized to the file's length at this moment, and readFully must fill it
            // exactly or throw EOFException.
            byte[] data = new byte[(int) new File(src).length()];
            in.readFully(data);
            // The same array is written afterwards, so xorBytes must change it in place for the
            // copy to differ from src.
            XorCipher.getInstance().xorBytes(data);
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
        } catch (IOException e) {
            // Failures are printed, not rethrown, so callers cannot tell that the copy failed.
            e.printStackTrace();
        }
    }
}
