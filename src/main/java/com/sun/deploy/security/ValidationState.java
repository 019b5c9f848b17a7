package com.sun.deploy.security;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

/**
 * What TrustDecider found out about the signer of a jar.
 */
public class ValidationState {

    // 0 when there is no signer
    public long trustDecision;
    // 0 when each certificate of the chain is signed by the next one
    public int certValidity;
    // the chain ends at, or is issued by, a trusted CA certificate
    public boolean rootCAValid;
    // every certificate of the chain is in date now
    public boolean timeValid;
    /**
     * The last expired certificate's exception, or null; set only together with timeValid false.
     */
    public CertificateExpiredException certExpiredException;
    /**
     * The last not-yet-valid certificate's exception, or null; set only together with timeValid
     * false.
     */
    public CertificateNotYetValidException certNotYetValidException;
}
