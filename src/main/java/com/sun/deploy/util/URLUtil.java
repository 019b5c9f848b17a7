package com.sun.deploy.util;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URLUtil {

    // decodes the %XX escapes of a path as UTF-8, leaving '+' as it is
    public static String decodePath(String path) {
        // URLDecoder would turn '+' into a space; escaping it first keeps it. Example: "a+b%20c"
        // gives "a+b c".
        return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // true when protocol, host (ignoring case) and port (or the protocol's default) are the same
    public static boolean sameBase(URL a, URL b) {
        // Path, query and user info are not compared.
        return a.getProtocol().equalsIgnoreCase(b.getProtocol()) &&
                a.getHost().equalsIgnoreCase(b.getHost()) &&
                port(a) == port(b);
    }

    private static int port(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
