package com.sun.deploy.security;

import com.sun.deploy.config.Config;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Decides whether the signer of a jar is trusted: its certificate chain must
 * hold together, end at a trusted CA certificate and be in date.
 * The trusted CA certificates are the JRE's cacerts and the user's
 * security/trusted.cacerts, key stores read without a password.
 */
public class TrustDecider {

    /**
     * Looks at the first signer of cs. The only caller passes null as context,
     * which is not used.
     */
    public static ValidationState getJarValidationState(CodeSource cs, Object context) {
        // With no signer the state stays at its initial values: trustDecision 0, certValidity 0,
        // rootCAValid and timeValid false.
        ValidationState state = new ValidationState();
        CodeSigner[] signers = cs.getCodeSigners();
        if (signers == null || signers.length == 0) {
            Trace.println("no signer for " + cs.getLocation(), TraceLevel.RULESET);
            return state;
        }
        // 1 only records that a signer was found; no later step changes it.
        state.trustDecision = 1;

        // The signer's own certificate comes first, each next one its issuer.
        Certificate[] chain =
                signers[0].getSignerCertPath().getCertificates().toArray(new Certificate[0]);

        // each certificate must be signed by the next one
        for (int i = 0; i + 1 < chain.length; i++) {
            try {
                // A failed link sets certValidity to 1 and the loop goes on, so every link is
                // tried.
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (Exception e) {
                Trace.ignored(e);
                state.certValidity = 1;
            }
        }

        // Only the last certificate of the chain is held against the trusted CA certificates.
        state.rootCAValid = isIssuedByTrustedCA((X509Certificate) chain[chain.length - 1]);

        // Starts true and any certificate out of date now clears it; with several failures each
        // exception field keeps the last of its kind.
        state.timeValid = true;
        for (int i = 0; i < chain.length; i++) {
            try {
                ((X509Certificate) chain[i]).checkValidity();
            } catch (CertificateExpiredException e) {
                state.timeValid = false;
                state.certExpiredException = e;
            } catch (CertificateNotYetValidException e) {
                state.timeValid = false;
                state.certNotYetValidException = e;
            }
        }
        return state;
    }

    // cert is a trusted CA certificate, or is signed by one
    private static boolean isIssuedByTrustedCA(X509Certificate cert) {
        // Both key stores are read again on every call.
        ArrayList trusted = getTrustedCACerts();
        for (int i = 0; i < trusted.size(); i++) {
            X509Certificate ca = (X509Certificate) trusted.get(i);
            // Equality covers a root that is itself in a trusted store.
            if (ca.equals(cert)) {
                return true;
            }
            // A matching name is not enough; the signature must verify, and every CA with that
            // name is tried.
            if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(ca.getPublicKey());
                    return true;
                } catch (Exception e) {
                    Trace.ignored(e);
                }
            }
        }
        return false;
    }

    private static ArrayList getTrustedCACerts() {
        ArrayList certs = new ArrayList();
        File jreCACerts = new File(System.getProperty("java.home"),
                "lib" + File.separator + "security" + File.separator + "cacerts");
        addCertificates(jreCACerts, certs);
        addCertificates(Config.getUserTrustedCACertsFile(), certs);
        return certs;
    }

    private static void addCertificates(File keyStoreFile, ArrayList certs) {
        // A missing store adds nothing and is not an error.
        if (!keyStoreFile.exists()) {
            return;
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                // With a null password the store loads without its integrity check, and its
                // certificates are still read.
                ks.load(in, null);
            } finally {
                in.close();
            }
            for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                Certificate c = ks.getCertificate((String) aliases.nextElement());
                // Entries that are not X.509 certificates are passed over.
                if (c instanceof X509Certificate) {
                    certs.add(c);
                }
            }
        } catch (Exception e) {
            Trace.println("cannot read trusted certificates from " + keyStoreFile, TraceLevel.RULESET);
            Trace.ignored(e);
        }
    }
}
