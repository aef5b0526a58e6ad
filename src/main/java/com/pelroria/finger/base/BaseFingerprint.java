/*
 * Declares the listener that FingerprintIdentify hands caught hardware exceptions to.
 */
package com.pelroria.finger.base;

/**
 * What the fingerprint classes share.
 */
public abstract class BaseFingerprint {
    /** Told of an exception the fingerprint hardware raised. */
    public interface FingerprintIdentifyExceptionListener {
        void onCatchException(Throwable exception);
    }
}
