/*
 * Builds the test fixture: a temporary folder that the deployment user and system folder
 * properties point to, plus keys and jars made by running keytool and jarsigner from java.home as
 * child processes. Each alias has its own PKCS12 keystore file in dir with the password changeit.
 * makeCA exports the CA certificate to ca.cer and imports it into the user's trusted.cacerts, so
 * it must run before makeCASigned, which reads that file and the ca store. The constructor changes
 * two system properties for the whole JVM.
 */
package com.sun.deploy.security.ruleset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test helper: a folder with the deployment settings, certificates made by keytool
 * and jars signed by jarsigner.
 */
class TestKeys {

    /**
     * Root of all files made here: keystores, certificates, requests and jars.
     */
    final File dir;
    final File userDir;
    /**
     * Named but not created here, so a new fixture starts with no rule set installed.
     */
    final File systemDir;

    // sets deployment.user.dir and deployment.system.dir to folders under a new temporary one
    TestKeys() throws Exception {
        dir = Files.createTempDirectory("ruleset").toFile();
        userDir = new File(dir, "user");
        systemDir = new File(dir, "system");
        // Only the user security folder is created; it holds trusted.cacerts and exception.sites.
        new File(userDir, "security").mkdirs();
        System.setProperty("deployment.user.dir", userDir.getPath());
        System.setProperty("deployment.system.dir", systemDir.getPath());
    }

    /**
     * Merges the error stream into the output and reads all of it before waitFor, so the child
     * cannot stall on a full pipe. Any nonzero exit throws with the command and its output.
     */
    static String run(String tool, String... args) throws Exception {
        ArrayList cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/" + tool).getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        String text = out.toString();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(cmd + ": " + text);
        }
        return text;
    }

    String keytool(String alias, String... args) throws Exception {
        // The keystore options are appended after the caller's arguments; -noprompt keeps keytool
        // from waiting for input.
        ArrayList all = new ArrayList(Arrays.asList(args));
        all.addAll(Arrays.asList(new String[] {
            "-keystore", store(alias), "-storepass", "changeit", "-noprompt" }));
        return run("keytool", (String[]) all.toArray(new String[0]));
    }

    private String store(String alias) {
        // One keystore per alias, so signers never share a store.
        return new File(dir, alias + ".p12").getPath();
    }

    private String file(String name) {
        return new File(dir, name).getPath();
    }

    // a CA whose certificate is put in the user's trusted.cacerts
    void makeCA() throws Exception {
        // The bc:c extension marks the certificate as a CA, so certificates it issues can chain to
        // it.
        keytool("ca", "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "RSA",
                "-ext", "bc:c", "-validity", "3650");
        keytool("ca", "-exportcert", "-alias", "ca", "-file", file("ca.cer"));
        // The trusted.cacerts store is made as JKS, apart from the CA's own keystore.
        run("keytool", "-importcert", "-noprompt", "-storetype", "JKS", "-storepass", "changeit",
                "-keystore", new File(userDir, "security/trusted.cacerts").getPath(),
                "-alias", "ca", "-file", file("ca.cer"));
    }

    // a self-signed signer
    void makeSelfSigned(String alias) throws Exception {
        keytool(alias, "-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA",
                "-validity", "3650");
    }

    // a signer whose certificate the CA issues, valid for days from startDate (such as -400d)
    void makeCASigned(String alias, String startDate, int days) throws Exception {
        // The key pair comes first, then a request, which the CA turns into a certificate valid
        // from startDate for the given days.
        makeSelfSigned(alias);
        keytool(alias, "-certreq", "-alias", alias, "-file", file(alias + ".csr"));
        keytool("ca", "-gencert", "-alias", "ca", "-infile", file(alias + ".csr"),
                "-outfile", file(alias + ".cer"), "-startdate", startDate,
                "-validity", String.valueOf(days));
        // The CA certificate is imported before the issued one, so keytool can chain that reply to
        // a known issuer.
        keytool(alias, "-importcert", "-alias", "ca", "-file", file("ca.cer"));
        keytool(alias, "-importcert", "-alias", alias, "-file", file(alias + ".cer"));
    }

    // the SHA-256 fingerprint of the signer's certificate as keytool prints it
    String fingerprint(String alias) throws Exception {
        String list = keytool(alias, "-list", "-v", "-alias", alias);
        // Takes the text after the SHA256 label up to the end of its line, in keytool's
        // colon-separated hex form.
        int at = list.indexOf("SHA256: ") + "SHA256: ".length();
        return list.substring(at, list.indexOf('\n', at)).trim();
    }

    // a jar holding one entry
    File jar(String jarName, String entryName, String content) throws Exception {
        // A jar of the same name in dir is overwritten.
        File jar = new File(dir, jarName);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(entryName));
        // The content is written as UTF-8.
        out.write(content.getBytes("UTF-8"));
        out.close();
        return jar;
    }

    File sign(File jar, String alias) throws Exception {
        // Signs the jar in place with the alias's own keystore and returns the same file.
        run("jarsigner", "-keystore", store(alias), "-storepass", "changeit",
                jar.getPath(), alias);
        return jar;
    }
}
