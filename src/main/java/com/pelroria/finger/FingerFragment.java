/*
 * Shows a message dialog and runs a fingerprint check while it is resumed. onResume starts the
 * check with a fresh CancellationSignal. Success, an error, a failed match or the user cancelling
 * the dialog all go through finish. finish stops the check, reports to the callback once and
 * dismisses the dialog. Set the callback and the message before showing the dialog.
 */
package com.pelroria.finger;

import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A dialog that asks for a fingerprint and tells its callback whether it matched.
 */
public class FingerFragment extends DialogFragment {
    private Callback callback;
    private String message;
    /**
     * Set while an authentication runs, so that finish can stop it.
     */
    private CancellationSignal cancellation;

    /** Told that the fingerprint matched, or the code authentication ended with. */
    public interface Callback {
        void onSuccess();

        void onError(int error);
    }

    public boolean isSupport(Activity activity) {
        // Exceptions are swallowed; any answer other than 1 counts as not supported.
        return new FingerprintIdentify(activity, new FingerprintIdentify.FingerprintIdentifyExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            }
        }).isSupport() == 1;
    }

    public void setmFragmentCallBack(Callback callback) {
        this.callback = callback;
    }

    public void setTv_msg(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        // The message must be set before the view is created; later calls to setTv_msg do not
        // update the text.
        text.setText(message);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager manager = FingerprintIdentify.manager(getActivity());
        if (manager == null) {
            // Below Android 6 there is no FingerprintManager, so the dialog ends at once with
            // Auth_TouchIDNotAvailable.
            finish(false, FingerprintIdentify.Auth_TouchIDNotAvailable);
            return;
        }
        cancellation = new CancellationSignal();
        manager.authenticate(null, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(true, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A lockout is reported as Auth_TouchIDLockout, and every other error code as
                // Auth_SystemCancel.
                finish(false, errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        ? FingerprintIdentify.Auth_TouchIDLockout : FingerprintIdentify.Auth_SystemCancel);
            }

            @Override
            public void onAuthenticationFailed() {
                // One non-matching finger ends the dialog with Auth_AuthenticationFailed.
                finish(false, FingerprintIdentify.Auth_AuthenticationFailed);
            }
        }, null);
    }

    @Override
    public void onCancel(android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        finish(false, FingerprintIdentify.Auth_UserCancel);
    }

    private void finish(boolean success, int error) {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
        // The callback is cleared before it is called, so later events, such as the error a
        // cancelled authentication may still deliver, report nothing more.
        Callback c = callback;
        callback = null;
        if (c != null) {
            if (success) {
                c.onSuccess();
            } else {
                c.onError(error);
            }
        }
        // The dialog is dismissed only while attached; allowing state loss lets it close even
        // after the activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
