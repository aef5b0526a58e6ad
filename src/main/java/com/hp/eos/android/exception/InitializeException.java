/*
 * Checked, so callers of the start must handle or declare it.
 */
package com.hp.eos.android.exception;

/**
 * The start failed; the message is shown to the user.
 */
public class InitializeException extends Exception {
    public InitializeException(String message) {
        super(message);
    }
}
