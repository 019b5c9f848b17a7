package com.sun.deploy.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Cache {

    // copies the bytes of from to to, making the target's folder when it is missing
    public static void copyFile(File from, File to) throws IOException {
        // getAbsoluteFile gives a bare file name a parent folder to make.
        File dir = to.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // A failed mkdirs is not checked; the copy then fails with an IOException.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
