/*
 * Callbacks of BiometricAuth; the not-supported, not-available and permission callbacks each end a
 * request before any prompt appears.
 */
package biometric;

/**
 * Results of a BiometricAuth request.
 */
public interface PasswordListener {

    void onSdkNotSupported();

    void onBiometricNotSupported();

    void onBiometricNotAvailable();

    void onPermissionNotGranted();

    void onInternalError(String error);

    void onAuthenticationFailed();

    /**
     * Receives the negative button, user cancel and system cancel, which never reach
     * onAuthenticationError.
     */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);
}
