package com.sun.deploy.security;

import com.sun.deploy.trace.Trace;
import com.sun.deploy.util.SystemUtils;

import java.security.MessageDigest;
import java.security.cert.Certificate;

public class CertUtils {

    /**
     * The digest of the first certificate's encoded form (SHA-256 when algorithm
     * is null), as upper-case hex without separators; null when it cannot be made.
     */
    public static String getMainCertHash(Certificate[] chain, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm == null ? "SHA-256" : algorithm);
            // A null or empty chain, an unknown algorithm or an encoding failure all end here and
            // give null.
            return SystemUtils.toHex(md.digest(chain[0].getEncoded()));
        } catch (Exception e) {
            Trace.ignored(e);
            return null;
        }
    }
}
