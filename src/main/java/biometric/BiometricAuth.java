/*
 * Shows the androidx.biometric prompt after a chain of pre-checks, each of which ends the request
 * with its own PasswordListener callback: API level, then the status from
 * BiometricManager.canAuthenticate, then the runtime permission. The two public entry points
 * differ only in the authenticator mask and in whether a negative button is set, and both run
 * through the private authenticate. The context must be a FragmentActivity because the prompt is
 * attached to it. Any exception on the way, including one from building the prompt, goes to
 * onInternalError instead of being thrown.
 */
package biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * The system biometric prompt (androidx.biometric), reporting to a PasswordListener.
 * authenticate accepts a biometric and shows the negative button; authenticateFallback also
 * accepts the device PIN, pattern or password, and has no negative button.
 */
public class BiometricAuth {

    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    /**
     * Copies the builder's values, so later setter calls on the same builder do not change an
     * instance already built.
     */
    private BiometricAuth(BiometricDialogBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(PasswordListener listener) {
        // This is biometric only, so PromptInfo.Builder.build requires a non-empty negative button
        // text. If the text is left at the builder's empty default, build throws and the catch
        // reports it through onInternalError.
        authenticate(listener, BiometricManager.Authenticators.BIOMETRIC_WEAK, false);
    }

    public void authenticateFallback(PasswordListener listener) {
        // The library rejects a negative button text when DEVICE_CREDENTIAL is allowed, so
        // deviceCredential is passed as true to skip setting it.
        authenticate(listener, BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL, true);
    }

    private void authenticate(final PasswordListener listener, int authenticators, boolean deviceCredential) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                listener.onSdkNotSupported();
                return;
            }
            // Statuses not listed below, such as BIOMETRIC_SUCCESS, fall through to the permission
            // check.
            int status = BiometricManager.from(context).canAuthenticate(authenticators);
            if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    || status == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) {
                listener.onBiometricNotSupported();
                return;
            }
            if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                    || status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                    || status == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
                listener.onBiometricNotAvailable();
                return;
            }
            // USE_BIOMETRIC exists from API 28 (P); older devices are checked for the fingerprint
            // permission instead.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionNotGranted();
                return;
            }

            // An empty title, the builder default, also makes build throw, so callers must set
            // one.
            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(description)
                    .setAllowedAuthenticators(authenticators);
            if (!deviceCredential) info.setNegativeButtonText(negativeButtonText);

            // For a context that is not an activity, the cast throws ClassCastException, which
            // ends up in onInternalError. The callbacks run on the main thread through the main
            // executor.
            BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) context,
                    ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Dismissals by the user or the system count as cancellation. Other codes,
                    // such as lockouts, go to onAuthenticationError with the system's text.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                            || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_CANCELED) {
                        listener.onAuthenticationCancelled();
                    } else {
                        listener.onAuthenticationError(errorCode, errString);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    listener.onAuthenticationSuccessful();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A biometric was read but not recognised. The prompt stays open, so this can
                    // fire several times before a success or an error.
                    listener.onAuthenticationFailed();
                }
            });
            prompt.authenticate(info.build());
        } catch (Exception e) {
            listener.onInternalError(e.getMessage());
        }
    }

    public static class BiometricDialogBuilder {
        private final Context context;
        private String title = "";
        private String subtitle = "";
        private String description = "";
        private String negativeButtonText = "";

        public BiometricDialogBuilder(Context context) {
            this.context = context;
        }

        public BiometricDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricDialogBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricDialogBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricAuth build() {
            return new BiometricAuth(this);
        }
    }
}
