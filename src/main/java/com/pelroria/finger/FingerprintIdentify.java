/*
 * Asks Android's FingerprintManager whether the device has a sensor and an enrolled fingerprint,
 * and defines the codes FingerFragment reports. isSupport returns 1 or one of the negative Auth_
 * codes. Any runtime exception goes to the listener and counts as no sensor. manager is shared
 * with FingerFragment and yields null below API 23.
 */
package com.pelroria.finger;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.pelroria.finger.base.BaseFingerprint;

/**
 * Whether the device can check a fingerprint (Android's FingerprintManager), and the codes an
 * authentication ends with.
 */
public class FingerprintIdentify extends BaseFingerprint {
    /**
     * Error codes handed to FingerFragment.Callback.onError; all are negative, so none clashes
     * with the value 1 that isSupport returns on success.
     */
    public static final int Auth_AuthenticationFailed = -1;
    public static final int Auth_UserCancel = -2;
    public static final int Auth_UserFallback = -3;
    public static final int Auth_SystemCancel = -4;
    public static final int Auth_PasscodeNotSet = -5;
    public static final int Auth_TouchIDNotAvailable = -6;
    public static final int Auth_TouchIDNotEnrolled = -7;
    public static final int Auth_TouchIDLockout = -8;
    public static final int Auth_AppCancel = -9;
    public static final int Auth_InvalidContext = -10;
    public static final int Auth_NotInteractive = -1004;

    private final Activity activity;
    private final FingerprintIdentifyExceptionListener exceptionListener;

    public FingerprintIdentify(Activity activity, FingerprintIdentifyExceptionListener exceptionListener) {
        this.activity = activity;
        this.exceptionListener = exceptionListener;
    }

    /**
     * 1 when a fingerprint can be checked, else the reason: Auth_TouchIDNotAvailable (no sensor)
     * or Auth_TouchIDNotEnrolled (no fingerprint enrolled).
     */
    public int isSupport() {
        try {
            FingerprintManager manager = manager(activity);
            if (manager == null || !manager.isHardwareDetected()) {
                return Auth_TouchIDNotAvailable;
            }
            return manager.hasEnrolledFingerprints() ? 1 : Auth_TouchIDNotEnrolled;
        } catch (RuntimeException e) {
            exceptionListener.onCatchException(e);
            return Auth_TouchIDNotAvailable;
        }
    }

    static FingerprintManager manager(Context context) {
        // FingerprintManager exists from API 23 on; below that null is returned, and callers treat
        // null as unavailable.
        return Build.VERSION.SDK_INT >= 23 ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE)
                : null;
    }
}
