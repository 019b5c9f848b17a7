package com.sun.deploy.security;

/**
 * Thrown when an application, or the rule set itself, is blocked.
 * Unchecked, since it leaves methods that do not declare it.
 */
public class BlockedException extends RuntimeException {

    /**
     * Being unchecked, callers must catch it without the compiler prompting them.
     */
    public BlockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
