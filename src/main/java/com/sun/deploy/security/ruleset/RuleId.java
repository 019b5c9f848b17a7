/*
 * Models a rule's match criteria and the ids of deployed artifacts (html page, jnlp document, jar)
 * and decides whether an artifact or docbase id satisfies a rule. contains checks the title first,
 * then the location through compareStringToURL and pathIncludes, then optionally the jar's signer
 * certificate hash and file checksum, fetching the jar through ResourceProvider. isException
 * separately checks the artifact's locations against the configured exception site list, which is
 * loaded once per instance into exceptionSites. It throws BlockedException when a listed page or
 * document pulls in a location that is neither on the same base nor listed itself. Most mismatches
 * and lookup failures give false and a trace line rather than an exception.
 */
package com.sun.deploy.security.ruleset;

import com.sun.deploy.config.Config;
import com.sun.deploy.model.Resource;
import com.sun.deploy.model.ResourceProvider;
import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.security.BlockedException;
import com.sun.deploy.security.CertUtils;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;
import com.sun.deploy.util.SystemUtils;
import com.sun.deploy.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;

/*
 * Rule Ids come in 3 forms: the criteria of a Rule (optionally carrying verification
 * fields), the id of an artifact (html/jnlp/jar locations) that is checked against
 * the criteria, and the docbase only id where only the location field is set.
 */

public class RuleId {

    /**
     * Compared to an artifact's title with exact, case-sensitive equals; a null title in a rule
     * accepts any title.
     */
    protected String title;

    /* Following fields from the HTML docbase, the JNLP document and the jar */
    protected String location; // jnlpLocation || htmlLocation
    /**
     * Kept apart from location because isException checks the html, jnlp and jar bases against
     * each other.
     */
    protected String htmlLocation;
    protected String jnlpLocation;
    /**
     * Read only by isException, and only when neither an html nor a jnlp location is set.
     */
    protected URL anchorURL;
    /**
     * Parsed as a URL only when a rule needs a certificate hash or checksum; the resource is then
     * looked up together with jarVersion.
     */
    protected String jarLocation;
    protected String jarVersion;

    /* Following fields used for verification */
    protected String certAlgorithm;
    /**
     * Compared with the string CertUtils.getMainCertHash computes from a signer's certificates
     * using certAlgorithm.
     */
    protected String certHash; /* certificate hash */
    protected String checksumAlg; /* jar file checksum algorithm */
    protected String checksumHash; /* jar file checksum hash */

    /**
     * Together with isDocbaseId, this selects the branch taken in contains; a rule-criteria id has
     * both flags false.
     */
    protected boolean isArtifactId;
    protected boolean isDocbaseId;

    /**
     * Builds an artifact id without verification data. location prefers the jnlp document, so
     * given both "a.html" and "a.jnlp" it holds "a.jnlp", and it holds the html location only when
     * jnlpLocation is null.
     */
    public RuleId(String title, String htmlLocation,
         String jnlpLocation, URL anchorURL, String jarLocation, String jarVersion) {
        this.title = title;

        this.htmlLocation = htmlLocation;
        this.jnlpLocation = jnlpLocation;
        this.location = jnlpLocation != null ? jnlpLocation : htmlLocation;

        this.anchorURL = anchorURL;

        this.jarLocation = jarLocation;
        this.jarVersion = jarVersion;

        this.certAlgorithm = null;
        this.certHash = null;
        this.checksumAlg = null;
        this.checksumHash = null;

        isArtifactId = true;
        isDocbaseId = false;
    }

        /**
         * Used when creating the criteria of a Rule, optionally with
         * verification data.
         */
    public RuleId(String title, String location,
                  String certAlgorithm, String certHash,
                  String checksumAlg, String checksumHash) {
        this.title = title;

        this.htmlLocation = null;
        this.jnlpLocation = null;
        this.location = location;

        this.anchorURL = null;

        this.jarLocation = null;
        this.jarVersion = null;


        this.certAlgorithm = certAlgorithm;
        this.certHash = certHash;
        this.checksumAlg = checksumAlg;
        this.checksumHash = checksumHash;

        isArtifactId = false;
        isDocbaseId = false;
    }

    /**
     * Builds a docbase-only id whose location and htmlLocation are the same page location; only
     * location is read when it is matched in contains.
     */
    public RuleId(String htmlLocation) {
        this.title = null;

        this.htmlLocation = htmlLocation;
        this.jnlpLocation = null;
        this.location = htmlLocation;

        this.anchorURL = null;

        this.jarLocation = null;
        this.jarVersion = null;


        this.certAlgorithm = null;
        this.certHash = null;
        this.checksumAlg = null;
        this.checksumHash = null;

        isArtifactId = false;
        isDocbaseId = true;
    }


    /*
     * This id attempts to contain the passed id. I.e. is the following id contain in
     * this one. If not return false, for example when not all information agree.
     */
    public boolean contains(RuleId otherId) {
        // Taken whenever this id is not an artifact id and the argument is a docbase id, so it
        // also covers a docbase id compared with another docbase id.
        if (!isArtifactId && otherId.isDocbaseId) {
            try {
                // A docbase id carries no title, signer or checksum, so a rule matches it only if
                // it demands none of these; a null rule location accepts any docbase.
                if (title == null && certHash == null && checksumHash == null &&
                    (location == null || compareStringToURL(location, new URL(otherId.location), true, true))) {
                    Trace.println("Matching Rule id for docbase only: "+this, TraceLevel.RULESET);
                    return true;
                }
            } catch (Exception e) {
                // A malformed docbase location, or a SecurityException from the path checks, ends
                // up here and falls through to false.
                Trace.ignored(e);
            }

            Trace.println("Rule location: "+location+" doesn't match "+
                          "docbase location: "+otherId.location, TraceLevel.RULESET);
            return false;
        } else if (!isArtifactId && otherId.isArtifactId) {
            if (title != null) {
                if (!title.equals(otherId.title)) {
                    Trace.println("Rule title: "+title+" doesn't match artifactId: "+
                                  otherId.title, TraceLevel.RULESET);
                    return false;
                }
            }
            Trace.println("Rule title: "+title+" matches artifactId: "+
                          otherId.title, TraceLevel.RULESET);
            if (location != null) {
                try {
                    // An artifact without any html or jnlp location cannot satisfy a rule that
                    // names a location.
                    if (otherId.location == null) {
                        Trace.println("Rule location: "+location+" does not match UNKNOWN artifact location", TraceLevel.RULESET);
                        return false;
                    }
                    // compareHost is true here, so rule locations may use "*." hosts and may omit
                    // the port to accept any port.
                    if (!compareStringToURL(location, new URL(otherId.location), true, true)) {
                        Trace.println("Rule location: "+location+" does not match artifact location: "+
                                       otherId.location, TraceLevel.RULESET);
                        return false;
                    }
                } catch (Exception e) {
                    // Catches MalformedURLException and the SecurityException pathIncludes throws
                    // for encoded or forbidden characters, so a rejected path is a non-match.
                    Trace.ignored(e);
                    return false;
                }
            }

            Trace.println("Rule location: "+location+" matches artifactId: "+
                          otherId.location, TraceLevel.RULESET);

            // The jar is located through ResourceProvider using the artifact's jarLocation and
            // jarVersion, not its page or document location.
            if (certHash != null) {

                try {
                    URL jarFile = new URL(otherId.jarLocation);
                    Resource r = ResourceProvider.get().getResource(jarFile, otherId.jarVersion);
                    boolean foundHash = false;
                    Certificate[] certs = null;
                    String computedHash = null;


                    // On this branch every signer's certificate path is tried and the first match
                    // wins, so a jar with two signers matches if either main certificate hash
                    // equals certHash.
                    if (Config.isJavaVersionAtLeast15()) {

                        CodeSigner[] codeSigners = r.getCodeSigners();

                        for (int i=0; codeSigners != null && i<codeSigners.length; i++) {
                            certs = codeSigners[i].getSignerCertPath().getCertificates().toArray(new Certificate[0]);

                            if (certs != null) {
                                computedHash = CertUtils.getMainCertHash(certs, certAlgorithm);
                                if (certHash.equals(computedHash)) {
                                    foundHash = true;
                                    break;
                                }
                            }
                        }

                    } else {

                        certs = r.getCertificates();
                        if (certs != null) {
                            computedHash = CertUtils.getMainCertHash(certs, certAlgorithm);
                            if (certHash.equals(computedHash)) {
                                foundHash = true;
                            }
                        }
                    }

                    // certs is still null when the resource reported no code signers (or no
                    // certificates on the older path), and an unsigned jar never matches a rule
                    // that names a hash.
                    if (certs == null) {
                        Trace.println("Rule hash not matching certificate hash because cannot get certificates from resource: "+
                                    jarFile, TraceLevel.RULESET);
                        return false;
                    } 

                    // computedHash in the message is the one from the last signer tried.
                    if (!foundHash) {
                        Trace.println("Rule hash:\n"+"         "+certHash+"\n"+
                                                                       "not matching artifact certificate hash:\n"+
                                                                       "         "+computedHash, TraceLevel.RULESET);
                        return false;
                    }

                    Trace.println("Rule hash matches certificate hash", TraceLevel.RULESET);
                } catch (IOException e) {
                    Trace.println("IOException: "+e+"while finding hash for: "+
                                  otherId.jarLocation, TraceLevel.RULESET);
                    Trace.ignored(e);
                    return false;
                }
            }

            if (checksumHash != null) {
                try {
                    URL jarFile = new URL(otherId.jarLocation);
                    Resource r = ResourceProvider.get().getResource(jarFile, otherId.jarVersion);
                    File  dataFile = r.getDataFile();
                    String computedChecksum = SystemUtils.getFileChecksum(dataFile, checksumAlg);
                    // The comparison is exact string equality, so letter case and formatting must
                    // agree with SystemUtils.getFileChecksum output.
                    if (!checksumHash.equals(computedChecksum)) {
                        Trace.println("Rule checksum:  not equal artifact checksum:\n    "+
                                       computedChecksum, TraceLevel.RULESET);
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Trace.println("invalid checksum in rule: "+checksumHash);
                    return false;
                } catch (IOException e) {
                    Trace.println("IOException: "+e+" while finding checksum for: " +
                                    otherId.jarLocation, TraceLevel.RULESET);
                    Trace.ignored(e);
                    return false;
                }
            }

            Trace.println("Matching Rule ID: "+this, TraceLevel.RULESET);
            return true;
        } else {
            // Any other pairing, for example an artifact id on the left or a rule-criteria id as
            // the argument, is refused.
            Trace.println("Id.contains() called with wrong id types ?");
            return false;
        }
    }

    /**
     * Multi-line trace text showing the merged location, not htmlLocation and jnlpLocation
     * separately; jar, certificate and checksum lines appear only when those fields are set.
     */
    public String toString() {
        String stringId = "\n        title: "+title+
                        "\n        location: "+location;
        if (jarLocation != null) {
            stringId += "\n        jar location: "+jarLocation+
            "\n        jar version: "+jarVersion;
        }
        if (certHash != null) {
            stringId += "\n        certificate algorithm: "+certAlgorithm+
                      "\n        certertificate hash: "+certHash;
        }
        if (checksumHash != null) {
            stringId += "\n        checksum algorithm: "+checksumAlg+
                        "\n        checksum hash: "+checksumHash;
        }
        stringId += "\n        isArtifact: "+isArtifactId;
        return stringId;
    }
        /**
         * If compareHost is true, "*." wildcard hosts are allowed and a location
         * without a port matches any port.
         */
        public static boolean compareStringToURL(String domain,URL fromURL, boolean compareHost, boolean compareSubPath) {
        //compare host
        String fromHost  = fromURL.getHost();

        //given string
        URL given = null;

        // All four flags must end up true for a match.
        boolean hostMatch = false;
        boolean protocolMatch = false;
        boolean portMatch = false;
        boolean subPathMatch = false;

        String fromProtocol = fromURL.getProtocol();
        int fromDefaultPort = fromURL.getDefaultPort();
        int fromPort = fromURL.getPort();
        String fromFile = fromURL.getPath();
        String scheme = null;
        String host = null;
        int port = -1;
        String path = null;


        try {
            given = new URL(domain);

            scheme = given.getProtocol();
            host = given.getHost();
            port = given.getPort();
            path = given.getPath();

        } catch (MalformedURLException mue) {
            try {
                given = new URL ("http://"+domain);
                scheme = null;
                host = given.getHost();
                port = given.getPort();
                path = given.getPath();

            } catch (MalformedURLException e) {
                Trace.println("invalid location: "+domain, TraceLevel.RULESET);
                return false;
            }
        }

        Trace.println("RuleId compare: ("+
                scheme+", "+
                host+", "+
                port+", "+
                path+") to url: "+
                fromURL, TraceLevel.RULESET);

        if (compareHost) {
            if (port == -1) {
                portMatch = true;
            } else if (port == fromPort) {
                portMatch = true;
            } else if (port == fromDefaultPort && fromPort == -1) {
                portMatch = true;
            }
        } else {
            if (port == fromPort) {
                portMatch = true;
            } else if (port == -1 && fromPort == fromDefaultPort) {
                portMatch = true;
            } else if (port == fromDefaultPort && fromPort == -1) {
                portMatch = true;
            }
        }

        /* if no protocol, or protocol match */
        if (scheme == null || scheme.equals(fromProtocol)) {
            protocolMatch = true;
        }

        // A bare "*" host matches nothing in either mode.
        if (host.equals("*")) {
            hostMatch = false;
        } else if (compareHost && host.startsWith("*.")) {
                // Example: "*.example.com" matches "example.com" and "a.example.com" in any letter
                // case, but not "badexample.com", because the suffix must be preceded by a dot.
                String domainString = host.substring(2).toLowerCase();
                String fromHostLower = fromHost.toLowerCase();
                // the domain itself or one of its subdomains
                if (fromHostLower.equals(domainString) || fromHostLower.endsWith("." + domainString)) {
                    hostMatch = true;
                }
            } else {
                if (host.equalsIgnoreCase(fromHost)) {
                    hostMatch = true;
                }
            }

        /* if no file, or file match*/
        if (compareSubPath) {
            // In prefix mode the path is checked and normalized by pathIncludes, which can throw
            // SecurityException to the caller.
            subPathMatch = pathIncludes(path, fromFile, fromProtocol, fromHost);
        } else {
            // In exact mode an empty location path accepts any path, while "/app" accepts only the
            // path "/app" itself.
            subPathMatch = (path == null || path.length() == 0 || path.equals(fromFile));
        }

        if (protocolMatch && hostMatch && portMatch && subPathMatch) {
            return true;
        } else {
            return false;
        }
    }

    /** 
     * @param givenPath
     * @param actualRawPath
     * @return true if given actualRawPath can be treated as or lower in the hierarchy of the 
     * givenPath
     */

    private static boolean pathIncludes(String givenPath, String actualRawPath, String protocol, String host) {

        /*
         * Encoded dots and slashes are rejected, since decoding them would
         * change the path hierarchy before normalization.
         */

        boolean matched = false;
        // Checked before decoding: a raw "%2F" or "%2E" would become a slash or dot after decoding
        // and could form "..", or new segments, that normalization would then resolve.
        int pos = actualRawPath.indexOf('%');
        if (pos >= 0 &&
                ((actualRawPath.indexOf("%2E", pos) >= 0) ||
                (actualRawPath.indexOf("%2e", pos) >= 0) ||
                (actualRawPath.indexOf("%2F", pos) >= 0) ||
                (actualRawPath.indexOf("%2f", pos) >= 0))) {
            throw new SecurityException("Unsupported encoded character in path");
        }

        // After decoding, a leftover '%' means the path was double-encoded, so it is rejected by
        // the character loop below.
        String path = URLUtil.decodePath(actualRawPath);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);

                /* ASCII non-printable characters */
            if (c <= 0x1F || c == 0x7F ||
                /* reserved characters used in other components of the URI syntax */
                c == '?' ||
                /* number sign used as fragment separator */
                c == '#' ||
                /* percent character also used for encoding */
                c == '%' ||
                /* backslash */
                c == '\\' ) {
                throw new SecurityException("Unsupported character in decoded path");
            }
        }
        
        // Normalizing turns "/a/./b/../c.jar" into "/a/c.jar", so a rule for "/a/" cannot be
        // escaped or satisfied through dot segments; a URISyntaxException becomes a
        // SecurityException.
        String refinedPath = null;
        try {
          /* remove "." segments and resolve ".." segments */
          refinedPath = new URI(protocol, host, path, null).normalize().getPath();
        }catch (URISyntaxException e) {
          throw new SecurityException("unexpected excpetion", e);
        }

        //try to match given, with a null path
        if (givenPath == null || givenPath.length() == 0) {
          // An empty rule path means any path on the matched host.
          matched=true;
            // try to match with an actual path
        } else {
            /* The path prefix matching is case sensitive */
            if (refinedPath.startsWith(givenPath)) {
                // This is a plain string prefix on the normalized path, so the rule path "/apps/"
                // covers "/apps/x/y.jar".
                matched=true;
            }
            else {
                Trace.println("Path mistach, actualPath: "+refinedPath, TraceLevel.RULESET);
            }
        }
        return matched;
      }

    /* Return true if this id is contained in the exception list. Throws a
     * BlockedException when the html/jnlp location is on the list but a
     * related location is neither on the same base nor on the list.
     * An IOException while checking returns false.
     */
    protected boolean isException() {
        // A MalformedURLException from any of the three locations is an IOException and makes the
        // whole check return false.
        try {
            URL htmlURLTmp = null;
            URL jnlpURLTmp = null;
            URL jarURLTmp = null;

            if (htmlLocation != null) {
                htmlURLTmp = new URL(htmlLocation);
            }
            if (jnlpLocation != null) {
                jnlpURLTmp = new URL(jnlpLocation);
            }
            if (jarLocation != null) {
                jarURLTmp = new URL(jarLocation);
            }

            // Loaded from Config once and then reused by every later isException and
            // onExceptionList call on this instance.
            if (exceptionSites == null) {
                exceptionSites = Config.getExceptionSites();
            }
            // The html page takes priority: if it is listed, the jnlp and jar locations must each
            // share its base or be listed themselves.
            if (htmlURLTmp != null && onExceptionList(htmlURLTmp)) {

                // if jnlp is present
                if (jnlpURLTmp != null) {
                    // jnlp and html must have same domain or jnlp must be on site list
                    if (!URLUtil.sameBase(htmlURLTmp, jnlpURLTmp)
                            && !onExceptionList(jnlpURLTmp)) {
                        String excMsg = ResourceManager.getString("deployment.blocked.exception.list.domains", "html", htmlLocation, "jnlp", jnlpLocation);
                        Trace.println(excMsg, TraceLevel.BASIC);
                        throw new BlockedException(excMsg, new Exception());
                    }
                    if (jarURLTmp != null) {
                        // jar and html must have same domain or jar must be on site list
                        if (!URLUtil.sameBase(htmlURLTmp, jarURLTmp)
                                && !onExceptionList(jarURLTmp)) {
                            String excMsg = ResourceManager.getString("deployment.blocked.exception.list.domains", "html", htmlLocation, "jar", jarLocation);
                            Trace.println(excMsg, TraceLevel.BASIC);
                            throw new BlockedException(excMsg, new Exception());
                        }
                    }
                } else {
                    // no jnlp present, just check jar
                    if (jarURLTmp != null) {
                        // jar and html must have same domain or jar must be on site list
                        if (!URLUtil.sameBase(htmlURLTmp, jarURLTmp)
                                && !onExceptionList(jarURLTmp)) {
                            String excMsg = ResourceManager.getString("deployment.blocked.exception.list.domains", "html", htmlLocation, "jar", jarLocation);
                            Trace.println(excMsg, TraceLevel.BASIC);
                            throw new BlockedException(excMsg, new Exception());
                        }
                    }
                }
                return true;
            }

            // Only when there is no html page does a listed jnlp document decide the result, and
            // the jar must then share the jnlp's base or be listed.
            if (htmlURLTmp == null && jnlpURLTmp != null && onExceptionList(jnlpURLTmp)) {
                if (jarURLTmp != null) {
                    // jar and jnlp must have same domain or jar must be on site list
                    if (!URLUtil.sameBase(jnlpURLTmp, jarURLTmp)
                            && !onExceptionList(jarURLTmp)) {
                        String excMsg = ResourceManager.getString("deployment.blocked.exception.list.domains", "jnlp", jnlpLocation, "jar", jarLocation);
                        Trace.println(excMsg, TraceLevel.BASIC);
                        throw new BlockedException(excMsg, new Exception());
                    }
                }
                return true;
            }
            // If a page or document exists but is not listed, the jar and anchor are never
            // consulted, so listing only the jar host is not enough.
            if (htmlURLTmp != null || jnlpURLTmp != null) {
                // html or jnlp tags present, but non of them are in the
                // exception list, then neither is the jar file in the exception list
                return false;
            }
            // With neither html nor jnlp, a listed anchorURL plays the same role, and the jar must
            // share its base or be listed.
            if (anchorURL != null && onExceptionList(anchorURL)) {
                if (jarURLTmp != null) {
                    // jar and anchor must have same domain or jar must be on site list
                    if (!URLUtil.sameBase(anchorURL, jarURLTmp)
                            && !onExceptionList(jarURLTmp)) {
                        String excMsg = ResourceManager.getString("deployment.blocked.exception.list.domains", "jar", anchorURL.toString(), "jar", jarLocation);
                        Trace.println(excMsg, TraceLevel.BASIC);
                        throw new BlockedException(excMsg, new Exception());
                    }
                }
                return true;
            }
            return false;
        } catch (IOException e) {
            Trace.println("IOException processing exception list: " + e, TraceLevel.RULESET);
            Trace.ignored(e);
            return false;
        }
    }
    /**
     * Cached exception site entries, null until isException first loads them; onExceptionList
     * needs them loaded before it runs.
     */
    String[] exceptionSites = null;

    /**
     * Strict port rules apply here (compareHost false), so list entries get no "*." wildcard hosts
     * and a missing port accepts only the default port.
     */
    private boolean onExceptionList(URL url)
            throws IOException {

        // Null and empty entries are skipped, and the first entry that matches returns true.
        for (int i = 0; i < exceptionSites.length; i++) {
            if (exceptionSites[i] != null && exceptionSites[i].length() > 0) {

                // a trailing slash means the path is compared as a prefix
                boolean compareFile = exceptionSites[i].endsWith("/");

                if (compareStringToURL(exceptionSites[i], url, false, compareFile)) {
                    return true;
                }
            }
        }
        return false;
    }
}
