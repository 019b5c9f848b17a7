package com.sun.deploy.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemUtils {

    /**
     * The digest of the file's bytes (SHA-256 when algorithm is null), as
     * upper-case hex without separators.
     */
    public static String getFileChecksum(File file, String algorithm) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm == null ? "SHA-256" : algorithm);
            // The whole file is read into memory at once.
            return toHex(md.digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm is reported as an IOException carrying the original cause.
            throw new IOException(e);
        }
    }

    // upper-case hex, two digits a byte
    public static String toHex(byte[] bytes) {
        // The width keeps leading zeros that BigInteger drops: the bytes 0x00 0x0F give "000F",
        // not "F".
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }
}
