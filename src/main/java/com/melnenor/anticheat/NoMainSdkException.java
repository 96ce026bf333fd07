package com.melnenor.anticheat;

/**
 * Checked exception thrown when the MelneNorStat class cannot be loaded at runtime.
 */
public class NoMainSdkException extends Exception {
    public NoMainSdkException(String message) {
        super(message);
    }
}
