package com.sun.deploy.security.ruleset;

import com.sun.deploy.cache.Cache;
import com.sun.deploy.config.Config;
import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.security.BlockedException;
import com.sun.deploy.security.TrustDecider;
import com.sun.deploy.security.ValidationState;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class represents a Deployment Rule Set.  Users can get the Default
 * Rule if the jre <br>
 * hasn't been deployed with a Rule Set file, or they can
 * get a DRS that matches the specific id provided. <br>
 * <br>
 * To see if a particular runnable has a matching DRS, call
 * findDRS(RuleId).<br>
 *
 */
public abstract class DeploymentRuleSet {

    public static final String XML_FILENAME = "ruleset.xml";

    private static Rule[] rules;
    private static DeploymentRuleSet defaultRule = null;
    private static DeploymentRuleSet exceptionRule = null;
    private static boolean isInitialized = false;
    private static Exception initializationException = null;

    // map of Rule Ids to DRS instances, used to speed up repeated lookups
    private static Map drsMap = Collections.synchronizedMap(new HashMap());


    public abstract boolean isCaSignedNever();
    public abstract boolean isSelfSignedNever();
    public abstract boolean isSSVModeNever();
    public abstract boolean isRunLocalAppletsNever();
    public abstract boolean isRunUntrustedNever();
    public abstract boolean isRunUntrustedMultiClick();
    public abstract boolean isSSVModeMultiClick();
    public abstract boolean isRevocationCheckBestEffort();
    public abstract boolean isExpiredBlocked();
    public abstract boolean isPermissionsManifestRequired();
    public abstract boolean isAskGrantShowSet();
    public abstract boolean isAskGrantSelfSignedSet();
    public abstract boolean isRuleRun();
    public abstract boolean isRuleBlock();
    public abstract String getVersionString();
    public abstract String getBlockString();

    public abstract Exception getException();

    public abstract boolean isLiveConnectAllowedUnchecked();



    public static DeploymentRuleSet getDefault() {
        if (defaultRule == null) {
            defaultRule = new DefaultRule();
        }
        return defaultRule;
    }

    /**
     * Common Exception rule, shared as a singleton.
     * It signals to the other components that the application
     * is on the exception list.
     */
    private static DeploymentRuleSet getExceptionRule() {
        if (exceptionRule == null) {
            exceptionRule = new ExceptionRule();
        }
        return exceptionRule;
    }


    private static DeploymentRuleSet getDefaultOrException(RuleId id)  {
        // Ids on the exception list get ExceptionRule, which prompts the user instead of accepting
        // or denying automatically.
        if (id.isException()) {
            Trace.println("Exception List entry exists for: "
                    + id.location +
                    "\nno DRS rule applies, returning Exception Rule",
                    TraceLevel.RULESET);

            return getExceptionRule();

        } else {

            Trace.println("no rule applies, returning Default Rule",
                    TraceLevel.RULESET);

            return getDefault();
        }
    }

    public static DeploymentRuleSet findDRS(RuleId id) {

        DeploymentRuleSet drs = (DeploymentRuleSet)drsMap.get(id);
        if (drs == null) {
            drs = getDRS(id);
            // The result is cached per RuleId, including a BlockRule built from an initialization
            // failure, so repeated lookups of an id return the same instance.
            drsMap.put(id, drs);
        }
        return drs;
    }


    private static DeploymentRuleSet getDRS(RuleId id) {
        Trace.println("finding Deployment Rule Set for " + id,
                TraceLevel.RULESET);

        // Parse Deployment Rule Set file and store rules
        initialize();

        // handle exception during initialization
        if (initializationException != null) {
            Trace.println("Exception parsing deployment rule set " +
                    initializationException, TraceLevel.RULESET);
            Trace.ignored(initializationException);

            String message = ResourceManager.
                    getString("deployment.blocked.ruleset.exception");

            // A BlockedException already carries a localized message from verifyRuleSetFile, so it
            // replaces the generic text.
            if (initializationException instanceof BlockedException) {
                message = initializationException.getMessage();
            }

            // Any failure while verifying or parsing blocks every runnable instead of falling back
            // to the default rule.
            return new BlockRule(message, initializationException);
        }

        // loop through rules looking for id match
        for (int i = 0; i < rules.length; i++) {
            // Rules are checked in file order and the first rule whose id contains this id wins;
            // later rules for the same id are never consulted.
            if (rules[i].getId().contains(id)) {
                Trace.println("found matching id, using rule: " +
                              rules[i],
                              TraceLevel.RULESET);

                RuleAction action = rules[i].getAction();

                if (action.isRun()) {

                    // do a run rule
                    return new RunRule(action.getVersionString(),
                                       action.getBlockedMessage());

                } else if (action.isBlock()) {
                    // do a block
                    return new BlockRule(action.getBlockedMessage(), null);

                } else {

                    // any other permission means the same
                    // default action as if no rule found
                    return getDefaultOrException(id);
                }
            }
        }

        // no rule found, return defaultDRS
        return getDefaultOrException(id);
    }


    /**
     * If it hasn't already been initialized, this method will initialize
     * the RuleSet and store the resulting Rules in the static array.
     *
     * Any exception thrown while verifying or parsing the rule set file
     * is kept and turned into a block rule when a DRS is looked up.
     *
     */
    public static synchronized void initialize() {

        // only need to parse the ruleset, just once
        if (!isInitialized) {
            // start with no rules, so lookups work even without a rule set file
            rules = new Rule[0];

            // A null or missing file leaves rules empty with no exception, so every id gets the
            // default or exception rule.
            final File rulesetJar = Config.getDRSFile();

            // rules stay empty if ruleset file does not exist
            if (rulesetJar != null && rulesetJar.exists()) {
                try {
                    // Runs privileged so that reading the file does not depend on the calling
                    // code's permissions.
                    AccessController.doPrivileged(
                      new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            // The signature is checked before anything is parsed; if the check
                            // fails, rules stays empty and the exception blocks all lookups.
                            CodeSigner[] signers = verifyRuleSetFile(rulesetJar);

                            // Signature checking stays on here, and the entry parsed must carry
                            // the signers just checked, so a file replaced after the check is
                            // refused.
                            JarFile drsJar = new JarFile(rulesetJar, true);
                            try {
                                JarEntry drsFile = drsJar.getJarEntry(XML_FILENAME);

                                if (drsFile != null) {

                                    InputStream is = drsJar.getInputStream(drsFile);
                                    int numBytes = (int)drsFile.getSize();

                                    rules = (new RuleSetParser()).parse(is, numBytes);
                                }
                                if (drsFile == null ||
                                    !Arrays.equals(signers, drsFile.getCodeSigners())) {
                                    throw new BlockedException(ResourceManager.getMessage(
                                            "deployment.cannot.validate"), null);
                                }
                            } finally {
                                drsJar.close();
                            }

                            return null;
                        }
                    }
                );
                } catch (PrivilegedActionException e) {
                    // Unwrap the checked cause so getDRS can test its real type.
                    initializationException = e.getException();
                } catch (Exception e) {
                    // BlockedException is thrown by verifyRuleSetFile without being declared, so
                    // it is unchecked; doPrivileged rethrows unchecked exceptions directly, so it
                    // reaches this handler rather than the one above.
                    initializationException = e;
                }

            }

            // This is set even when parsing failed, so a bad rule set is never reread and every
            // later lookup in this process sees the same stored exception.
            isInitialized = true;
        }

    }

    public static boolean isRuleSetFileExists() {
        final File drsFile = Config.getDRSFile();
        return (drsFile != null && drsFile.exists());
    }

    public static boolean installRuleSetFile(final File sourceFile) {
        // install sourceFile to jre
        final File destinationFile = Config.getDRSFile();

        try {
            // copy sourceFile to installLocation
            Cache.copyFile(sourceFile, destinationFile);
        } catch (Throwable e) {
            // Copy errors of any kind are traced, not rethrown, and reported by returning false.
            Trace.println("could not copy Deployment Rule Set file from " + sourceFile +
                " to " + destinationFile, TraceLevel.RULESET);
            return false;
        }
        return true;
    }


    /*
     * Verifies that the rule set jar is signed with a valid certificate
     * chained to a trusted root CA, and throws a BlockedException otherwise.
     * Returns the signers of ruleset.xml that were checked; verification is
     * skipped before Java 6, and then null is returned.
     */
    public static CodeSigner[] verifyRuleSetFile(File ruleSetJarFile) {

        String messageKey = null;
        Exception exceptionCause = null;
        CodeSigner[] signers = null;

        if (Config.isJavaVersionAtLeast16()) {

            JarFile mainJarFile = null;
            try {
                mainJarFile = new JarFile(ruleSetJarFile);
                JarEntry entry = mainJarFile.getJarEntry(XML_FILENAME);

                // A signed jar without ruleset.xml is rejected as an invalid rule set.
                if (entry == null) {
                    String message = ResourceManager.getMessage(
                                            "deployment.invalid.ruleset");
                    throw new BlockedException(message, null);
                }

                // entry signers are only known once the entry has been read completely
                try {
                    InputStream is = mainJarFile.getInputStream(entry);
                    byte[] buffer = new byte[1024];
                    int len = buffer.length;

                    //read this jar file entry completely
                    while (len != -1) {
                        // Read until read returns -1; the data is discarded, and starting len at
                        // buffer.length only makes sure the loop runs.
                        len = is.read(buffer, 0, buffer.length);
                    }
                    is.close();

                } catch (IOException e) {
                    // A read error is only traced; the signer check below then decides trust from
                    // whatever signers the entry reports.
                    Trace.ignored(e);
                }

                signers = entry.getCodeSigners();
                URL codebase = ruleSetJarFile.toURI().toURL();
                CodeSource cs = new CodeSource(codebase, signers);

                ValidationState state = TrustDecider.getJarValidationState(cs, null);

                // The first failing check picks the message; a zero trustDecision and a nonzero
                // certValidity both give the generic message.
                if (state.trustDecision == 0L) {
                    messageKey = "deployment.cannot.validate";

                } else if (state.certValidity != 0) {
                    messageKey = "deployment.cannot.validate";

                } else if (state.rootCAValid != true) {
                    messageKey = "deployment.cannot.validate.selfsigned";

                } else if (state.timeValid != true) {
                    messageKey = "deployment.cannot.validate.expired";
                    // Prefer the expired cause, and fall back to the not yet valid one.
                    exceptionCause = (state.certExpiredException != null) ?
                            state.certExpiredException :
                            state.certNotYetValidException;
                }

            } catch (IOException e) {
                // This also covers a MalformedURLException from building the codebase URL, because
                // that is an IOException.
                messageKey = "deployment.cannot.validate.exception";
                exceptionCause = e;
            } finally {
                if (mainJarFile != null) {
                    try {
                        mainJarFile.close();
                    } catch (IOException e) {
                        Trace.ignored(e);
                    }
                }
            }

            if (messageKey != null) {
                String message = ResourceManager.getMessage(messageKey);
                throw new BlockedException(message, exceptionCause);
            }

            Trace.println("verification succeeded for signed Deployment Rule Set file " +
                    ruleSetJarFile, TraceLevel.RULESET);

        } else {
            Trace.println("Deployment Rule Set verification skipped - not running JDK6 or later",
                          TraceLevel.RULESET);
        }
        return signers;
    }


    public String toString() {
        return "DeploymentRuleSet: generic";
    }
}
