package com.sun.deploy.config;

import com.sun.deploy.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The deployment settings: a user folder (system property deployment.user.dir,
 * default .java/deployment under user.home) and a system folder (system property
 * deployment.system.dir, default /etc/.java/deployment).
 */
public class Config {

    private static File getUserDir() {
        String dir = System.getProperty("deployment.user.dir");
        // Used only when the property is unset; an empty property value is taken as it is.
        if (dir == null) {
            dir = System.getProperty("user.home") + File.separator + ".java" +
                    File.separator + "deployment";
        }
        return new File(dir);
    }

    private static File getSystemDir() {
        return new File(System.getProperty("deployment.system.dir",
                "/etc/.java/deployment"));
    }

    // security/exception.sites in the user folder; the security folder is made when missing
    public static File getExceptionSitesFile() {
        File security = new File(getUserDir(), "security");
        if (!security.exists()) {
            // The file is returned even when the folder cannot be made; the failure only shows
            // when the file is read or written.
            security.mkdirs();
        }
        return new File(security, "exception.sites");
    }

    // the lines of the exception sites file; none when there is no file
    public static String[] getExceptionSites() {
        ArrayList lines = new ArrayList();
        File f = getExceptionSitesFile();
        if (f.exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(f));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A read error keeps the lines read before it and is only traced.
                Trace.ignored(e);
            }
        }
        return (String[]) lines.toArray(new String[0]);
    }

    // trusted CA certificates of the user, beside the JRE's own cacerts
    public static File getUserTrustedCACertsFile() {
        return new File(new File(getUserDir(), "security"), "trusted.cacerts");
    }

    public static File getDRSFile() {
        // Always read from the system folder, never the user's.
        return new File(getSystemDir(), "DeploymentRuleSet.jar");
    }

    public static boolean isJavaVersionAtLeast15() {
        // "1.5" gives 5, "1.8" gives 8 and "17" gives 17, so any of these is at least 5.
        return getJavaVersion() >= 5;
    }

    public static boolean isJavaVersionAtLeast16() {
        return getJavaVersion() >= 6;
    }

    // the feature number of java.specification.version, read in its "1.6" and its "17" forms
    private static int getJavaVersion() {
        String version = System.getProperty("java.specification.version");
        // "1.6" becomes "6" and "17.0.2" becomes "17"; a value that is not a number makes parseInt
        // throw NumberFormatException.
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int dot = version.indexOf('.');
        if (dot >= 0) {
            version = version.substring(0, dot);
        }
        return Integer.parseInt(version);
    }
}
