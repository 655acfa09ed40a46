/*
 * Decides whether fingerprint sensing can be used and runs one listening session at a time through
 * FingerprintManagerCompat, passing each outcome to two static callbacks. getState checks hardware
 * before enrolment, so NO_FINGERPRINTS implies the hardware is present. authenticate passes that
 * state to startListening. startListening starts only on READY, cancels any earlier session first,
 * and keeps the new CancellationSignal in a static field. stopListening cancels that signal and
 * clears the field.
 */
package fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Fingerprint authentication through FingerprintManagerCompat. A recognised finger calls
 * successCallback; a finger that is not recognised, or an error, calls errorCallback (not when
 * the listening was stopped by stopListening).
 */
public class FingerprintHelper {

    /**
     * getState returns READY only when hardware is detected and at least one finger is enrolled.
     */
    public enum FingerprintState { READY, NO_FINGERPRINTS, NOT_SUPPORTED }

    public interface FingerprintSuccessCallback {
        void onSuccess(Context context);
    }

    public interface FingerprintErrorCallback {
        void onError(Context context);
    }

    /**
     * Read when each result arrives, not when listening starts, so they can be set or swapped
     * afterwards; a null callback leaves that outcome unreported.
     */
    public static FingerprintSuccessCallback successCallback;
    public static FingerprintErrorCallback errorCallback;

    /**
     * Null when no session runs; startListening replaces it and stopListening clears it.
     */
    private static CancellationSignal cancellationSignal;

    public static boolean isHardwareAvailable(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static boolean hasEnrolled(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    public static boolean isPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static FingerprintState getState(Context context) {
        if (!isHardwareAvailable(context)) return FingerprintState.NOT_SUPPORTED;
        if (!hasEnrolled(context)) return FingerprintState.NO_FINGERPRINTS;
        return FingerprintState.READY;
    }

    public static void authenticate(Context context) {
        startListening(getState(context), context);
    }

    public static void startListening(FingerprintState state, final Context context) {
        if (state != FingerprintState.READY) return;
        // Cancelling the old signal first makes the old session's error callback see isCanceled
        // and stay silent, so only the new session reports.
        stopListening();
        // Held as a final local so each callback checks its own session's signal, not whatever the
        // static field holds later.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // No crypto object is bound, so a success only means an enrolled finger matched.
        FingerprintManagerCompat.from(context).authenticate(null, 0, signal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        if (successCallback != null) successCallback.onSuccess(context);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (errorCallback != null) errorCallback.onError(context);
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Cancelling also ends in an error callback; the isCanceled check keeps
                        // stopListening or a replaced session from calling errorCallback.
                        if (!signal.isCanceled() && errorCallback != null) errorCallback.onError(context);
                    }
                }, null);
    }

    public static void stopListening() {
        // Does nothing when no session runs, and a second call is a no-op because the field is
        // cleared.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
