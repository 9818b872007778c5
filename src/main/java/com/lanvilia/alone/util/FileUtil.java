package com.lanvilia.alone.util;

import com.b.a.geometry.XorCipher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {

    private FileUtil() {
    }

    public static void createDirs(String path) {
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
        try {
            byte[] data = Files.readAllBytes(new File(src).toPath());
            XorCipher.getInstance().xorBytes(data);
            Files.write(target.toPath(), data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
