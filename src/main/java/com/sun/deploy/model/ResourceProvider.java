/*
 * Turns a jar URL into a local file and a Resource describing who signed it. getResource first
 * calls getLocalFile, which uses a file: URL in place and copies any other protocol's stream into
 * a temporary file. It then opens that file with verification on and reads every entry to the end,
 * so the JarFile can report each entry's signers. The distinct signers, in the order first met, go
 * into the Resource together with the certificate chain of the first of them. An unsigned jar gets
 * null for both.
 */
package com.sun.deploy.model;

import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Brings a jar to a local file: a file: URL is used where it is, http and
 * https are downloaded into a temporary file.
 */
public class ResourceProvider {

    /**
     * One shared instance, created when the class loads and handed out by get().
     */
    private static ResourceProvider provider = new ResourceProvider();

    public static ResourceProvider get() {
        return provider;
    }

    // the version does not change which file is fetched
    public Resource getResource(URL url, String version) throws IOException {
        File file = getLocalFile(url);

        // the signers of an entry are only known once it has been read through
        ArrayList signers = new ArrayList();
        // The true argument turns on signature checking; without it getCodeSigners gives null for
        // every entry.
        JarFile jar = new JarFile(file, true);
        try {
            byte[] buffer = new byte[8192];
            for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                JarEntry entry = (JarEntry) e.nextElement();
                InputStream in = jar.getInputStream(entry);
                while (in.read(buffer) != -1) {
                }
                in.close();
                CodeSigner[] entrySigners = entry.getCodeSigners();
                for (int i = 0; entrySigners != null && i < entrySigners.length; i++) {
                    // CodeSigner equality covers the certificate path and timestamp, so a signer
                    // of many entries is kept once.
                    if (!signers.contains(entrySigners[i])) {
                        signers.add(entrySigners[i]);
                    }
                }
            }
        } finally {
            jar.close();
        }

        if (signers.isEmpty()) {
            return new Resource(file, null, null);
        }
        CodeSigner first = (CodeSigner) signers.get(0);
        Certificate[] chain =
                first.getSignerCertPath().getCertificates().toArray(new Certificate[0]);
        return new Resource(file,
                (CodeSigner[]) signers.toArray(new CodeSigner[0]), chain);
    }

    private File getLocalFile(URL url) throws IOException {
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                // A file: URL that does not form a valid URI is reported as an IOException.
                throw new IOException(e);
            }
        }
        Trace.println("downloading " + url, TraceLevel.RULESET);
        File file = File.createTempFile("resource", ".jar");
        file.deleteOnExit();
        InputStream in = url.openStream();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        return file;
    }
}
