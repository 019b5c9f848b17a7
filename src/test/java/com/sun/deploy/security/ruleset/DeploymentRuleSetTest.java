/*
 * Tests the rule-set lookup end to end. The class setup uses TestKeys to build a trusted CA, a
 * CA-signed signer and a self-signed signer, signs two app jars and leaves one unsigned. It then
 * installs a rule-set jar, itself signed by the CA-signed signer, whose rules are matched in the
 * order written. Each test builds a RuleId, through find or directly, and calls findDRS. A lookup
 * that no rule catches returns the very object DeploymentRuleSet.getDefault() gives. All tests
 * share the static keys, the installed rule set and the folder properties that TestKeys sets.
 */
package com.sun.deploy.security.ruleset;

import static org.junit.Assert.*;

import com.sun.deploy.security.BlockedException;
import com.sun.deploy.util.SystemUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A rule set signed through a trusted CA, installed, then looked up as a caller would.
 */
public class DeploymentRuleSetTest {

    /**
     * Created once in installRuleSet and shared by every test; its dir and userDir also hold files
     * written by individual tests.
     */
    static TestKeys keys;
    static File signedApp;
    static File otherApp;
    static File plainApp;

    @BeforeClass
    public static void installRuleSet() throws Exception {
        keys = new TestKeys();
        // makeCA must come first, because makeCASigned uses the ca keystore and ca.cer that it
        // writes.
        keys.makeCA();
        // The signer's certificate starts one day back and runs 3650 days, so it is in date
        // whenever the tests run.
        keys.makeCASigned("signer", "-1d", 3650);
        keys.makeSelfSigned("other");
        // Both app jars hold the same entry and text, so only their signers tell them apart.
        signedApp = keys.sign(keys.jar("signed.jar", "a.txt", "app"), "signer");
        otherApp = keys.sign(keys.jar("other.jar", "a.txt", "app"), "other");
        // Unsigned, so neither the certificate rule nor the checksum rule can match it.
        plainApp = keys.jar("plain.jar", "a.txt", "plain");

        // The title-and-location default rule sits before the plain run rule for the same host, so
        // the first match wins. The checksum is taken after otherApp is signed, because signing
        // rewrites the jar.
        String xml = "<ruleset version=\"1.0+\">"
            + rule("location=\"https://*.example.com/apps/\"", "", "run", "SECURE")
            + rule("location=\"https://bad.example.org\"", "", "block", null)
            + rule("title=\"Tool\" location=\"https://tools.example.net\"", "", "default", null)
            + rule("location=\"https://tools.example.net\"", "", "run", "1.8*")
            + rule("", "<certificate hash=\"" + keys.fingerprint("signer") + "\"/>", "run", "CERT")
            + rule("", "<checksum hash=\"" + SystemUtils.getFileChecksum(otherApp, null)
                    + "\"/>", "run", "SUM")
            + "</ruleset>";
        // The rule set is signed by the CA-signed signer, whose chain reaches the CA in the user's
        // trusted.cacerts.
        File ruleSet = keys.sign(keys.jar("rules.jar", "ruleset.xml", xml), "signer");

        // Holds only because TestKeys pointed the system folder at a new, empty temporary one.
        assertFalse(DeploymentRuleSet.isRuleSetFileExists());
        assertTrue(DeploymentRuleSet.installRuleSetFile(ruleSet));
        assertTrue(DeploymentRuleSet.isRuleSetFileExists());
    }

    @Test
    public void installReportsAFailedCopy() throws Exception {
        // the system folder would lie under a plain file, so the copy fails
        File plainFile = new File(keys.dir, "a-file");
        plainFile.createNewFile();
        String systemDir = System.getProperty("deployment.system.dir");
        // A folder cannot be created under a plain file, so installing into this path must fail.
        System.setProperty("deployment.system.dir", new File(plainFile, "system").getPath());
        try {
            assertFalse(DeploymentRuleSet.installRuleSetFile(plainApp));
        } finally {
            // Restored so that later tests still find the rule set installed in setup.
            System.setProperty("deployment.system.dir", systemDir);
        }
    }

    /**
     * Builds one rule element. idAttributes go inside the id tag and idBody between its tags, and
     * the version attribute is left out when version is null. The message reads "blocked by " plus
     * the permission plus " rule", so rule(..., "block", null) yields the "blocked by block rule"
     * checked in blockRuleCarriesItsMessage.
     */
    static String rule(String idAttributes, String idBody, String permission, String version) {
        return "<rule><id " + idAttributes + ">" + idBody + "</id>"
            + "<action permission=\"" + permission + "\""
            + (version == null ? "" : " version=\"" + version + "\"") + ">"
            + "<message>blocked by " + permission + " rule</message></action></rule>";
    }

    static DeploymentRuleSet find(String title, String html, String jar) {
        // Fills in only the title, the html location and the jar location; the jnlp location and
        // the anchor URL stay null.
        return DeploymentRuleSet.findDRS(new RuleId(title, html, null, (URL) null, jar, null));
    }

    static String fileURL(File f) throws Exception {
        return f.toURI().toURL().toString();
    }

    @Test
    public void runRuleMatchesWildcardHostUnderItsPath() {
        DeploymentRuleSet drs = find(null, "https://www.example.com/apps/game/index.html", null);
        assertTrue(drs instanceof RunRule);
        assertEquals("SECURE", drs.getVersionString());
        // The bare domain also matches the wildcard host.
        assertTrue(find(null, "https://example.com/apps/x.html", null).isRuleRun());

        // another path, another protocol, a look-alike host
        assertSame(DeploymentRuleSet.getDefault(), find(null, "https://www.example.com/other/", null));
        // The rule names https, so an http page is not caught.
        assertSame(DeploymentRuleSet.getDefault(), find(null, "http://www.example.com/apps/", null));
        // The host only ends with the text example.com and is not a subdomain of it.
        assertSame(DeploymentRuleSet.getDefault(), find(null, "https://badexample.com/apps/", null));
    }

    @Test
    public void blockRuleCarriesItsMessage() {
        DeploymentRuleSet drs = find(null, "https://bad.example.org/page.html", null);
        assertTrue(drs.isRuleBlock());
        assertEquals("blocked by block rule", drs.getBlockString());
    }

    @Test
    public void defaultRuleMatchedByTitleAndLocationWinsOverLaterRule() {
        // Title and location both match the default rule, which comes first and gives the default
        // result.
        assertSame(DeploymentRuleSet.getDefault(), find("Tool", "https://tools.example.net/t.html", null));
        // With another title the default rule fails, and the next rule, the run rule for the same
        // host, is used.
        DeploymentRuleSet later = find("Other", "https://tools.example.net/t.html", null);
        assertTrue(later.isRuleRun());
        assertEquals("1.8*", later.getVersionString());
    }

    @Test
    public void lookupIsCachedPerId() {
        RuleId id = new RuleId(null, "https://bad.example.org/", null, (URL) null, null, null);
        // The same RuleId object is passed twice, and the second call must return the identical
        // instance.
        assertSame(DeploymentRuleSet.findDRS(id), DeploymentRuleSet.findDRS(id));
    }

    @Test
    public void certificateHashAndChecksumRulesCheckTheJar() throws Exception {
        String page = "https://apps.example.info/page.html";
        // The jar's signer fingerprint equals the certificate hash in the rule.
        assertEquals("CERT", find(null, page, fileURL(signedApp)).getVersionString());
        // signed by another certificate: only the checksum of its bytes matches
        assertEquals("SUM", find(null, page, fileURL(otherApp)).getVersionString());
        // An unsigned jar with no listed checksum falls through to the default.
        assertSame(DeploymentRuleSet.getDefault(), find(null, page, fileURL(plainApp)));
        // A jar that cannot be fetched also ends at the default instead of throwing.
        assertSame(DeploymentRuleSet.getDefault(), find(null, page, "https://nowhere.invalid/x.jar"));
    }

    @Test
    public void certificateHashRuleChecksJarServedOverHttp() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Any path that does not end in signed.jar is answered with the unsigned jar.
                File f = ex.getRequestURI().getPath().endsWith("signed.jar") ? signedApp : plainApp;
                byte[] bytes = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                // Closing the response body ends the exchange.
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String page = "https://apps.example.info/page.html";
            assertEquals("CERT", find(null, page, base + "signed.jar").getVersionString());
            assertSame(DeploymentRuleSet.getDefault(), find(null, page, base + "plain.jar"));
        } finally {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void exceptionListGivesExceptionRuleOrBlocksForeignJar() throws Exception {
        // The exception list is a text file in the user security folder, one site per line.
        PrintStream sites = new PrintStream(new File(keys.userDir, "security/exception.sites"));
        sites.println("https://listed.example.edu/");
        sites.println("http://jnlp.example.edu");
        sites.close();
        // The page and the jar are on the listed site; the jar names port 443, the https default,
        // so it still matches a site listed without a port.
        DeploymentRuleSet drs = find(null, "https://listed.example.edu/app/page.html",
                "https://listed.example.edu:443/app/app.jar");
        assertTrue(drs instanceof ExceptionRule);
        assertFalse(drs.isSelfSignedNever());
        // LiveConnect stays checked, so the user is asked
        assertFalse(drs.isLiveConnectAllowedUnchecked());
        // Only the exception rule relaxes the self-signed setting; the default keeps it on.
        assertTrue(DeploymentRuleSet.getDefault().isSelfSignedNever());

        // a rule of the rule set comes first
        assertTrue(find(null, "https://www.example.com/apps/", null).isRuleRun());

        // the jnlp location counts when there is no html one
        RuleId jnlp = new RuleId(null, null, "http://jnlp.example.edu/app.jnlp", (URL) null, null, null);
        // The jnlp location uses http, which the list names for that host.
        assertTrue(DeploymentRuleSet.findDRS(jnlp) instanceof ExceptionRule);
        // the anchor URL counts when there is neither
        RuleId anchor = new RuleId(null, null, null,
                new URL("https://listed.example.edu/a/"), null, null);
        assertTrue(DeploymentRuleSet.findDRS(anchor) instanceof ExceptionRule);

        // a site not on the list, and a path outside the listed one
        assertSame(DeploymentRuleSet.getDefault(), find(null, "https://unlisted.example.edu/", null));
        // The listed entry ends in a slash, and this page URL has no path, so it does not match.
        assertSame(DeploymentRuleSet.getDefault(), find(null, "https://listed.example.edu", null));

        try {
            // The page is listed but the jar's host is not, so the lookup throws and does not
            // return a rule.
            find(null, "https://listed.example.edu/app/page.html", "https://cdn.example.edu/app.jar");
            fail("a jar from an unlisted site is blocked");
        } catch (BlockedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("https://cdn.example.edu/app.jar"));
        }
    }
}
