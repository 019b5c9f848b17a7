package com.sun.deploy.model;

import java.io.File;
import java.security.CodeSigner;
import java.security.cert.Certificate;

/**
 * A jar brought to a local file, with the signers of its signed entries.
 */
public class Resource {

    private File dataFile;
    private CodeSigner[] codeSigners;
    /**
     * Null exactly when codeSigners is null; both arrays are kept as passed, not copied.
     */
    private Certificate[] certificates;

    /**
     * Package-private: Resources are made only inside com.sun.deploy.model, such as by
     * ResourceProvider.
     */
    Resource(File dataFile, CodeSigner[] codeSigners, Certificate[] certificates) {
        this.dataFile = dataFile;
        this.codeSigners = codeSigners;
        this.certificates = certificates;
    }

    // null when the jar is not signed
    public CodeSigner[] getCodeSigners() {
        return codeSigners;
    }

    // the first signer's certificate chain; null when the jar is not signed
    public Certificate[] getCertificates() {
        return certificates;
    }

    public File getDataFile() {
        return dataFile;
    }
}
