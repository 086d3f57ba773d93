/*
 * Gates the app behind the system's own biometric or device-credential prompt, and only on Android
 * 11 and up. A flag kept in private preferences says whether the lock is wanted. available() says
 * whether the phone can satisfy it. prompt() runs one authentication and reports a single yes or
 * no through Result, with the shared busy flag raised for as long as the prompt is up.
 */
package ng.com.hotseat.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * The app-wide lock. With it on, HotSeat asks for the phone's fingerprint,
 * face, or screen lock.
 *
 * Switched off by default.
 */
final class AppLock {

  private static final String PREFS = "hotseat_lock";
  private static final String KEY_ENABLED = "enabled";

  private static final int AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_STRONG
          | BiometricManager.Authenticators.BIOMETRIC_WEAK
          | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  /** How long the app stays unlocked after leaving it before it asks again. */
  static final long GRACE_MS = 30_000;

  /** Set while a lock prompt is showing. */
  static volatile boolean busy = false;

  private AppLock() {}

  public interface Result {
    void done(boolean success);
  }

  /** Can the phone actually do this? A phone with no lock set, can't. */
  public static boolean available(Context context) {
    if (!supported()) return false;
    BiometricManager manager = context.getSystemService(BiometricManager.class);
    // Any status other than BIOMETRIC_SUCCESS counts as unavailable.
    return manager != null && manager.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  public static boolean enabled(Context context) {
    // Below Android 11 this is false even if true was stored, and a missing key reads as off.
    return supported() && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
  }

  /**
   * Shows the system's own lock screen. No app code ever sees the pattern or
   * fingerprint, the OS checks it and we only get yes or no.
   */
  public static void prompt(final Activity activity, final String reason, final Result result) {
    // Failure is reported synchronously here, before busy is touched.
    if (!supported() || activity == null) {
      result.done(false);
      return;
    }
    busy = true;
    try {
      BiometricPrompt prompt =
          new BiometricPrompt.Builder(activity).setTitle(reason).setAllowedAuthenticators(AUTHENTICATORS).build();
      // A one-element array lets the anonymous callback flip it, so result is called at most once.
      final boolean[] done = new boolean[] {false};
      BiometricPrompt.AuthenticationCallback callback =
          new BiometricPrompt.AuthenticationCallback() {
            private void finish(boolean ok) {
              if (done[0]) return;
              done[0] = true;
              busy = false;
              result.done(ok);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
              finish(true);
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
              finish(false);
            }
          };
      // Callbacks run on the activity's main thread. onAuthenticationFailed is not overridden, so
      // a rejected finger leaves the prompt open for another try rather than ending it.
      prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), callback);
    } catch (RuntimeException e) {
      // If building or starting the prompt throws, no callback will run, so busy is lowered here.
      busy = false;
      result.done(false);
    }
  }

  public static void setEnabled(Context context, boolean on) {
    context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_ENABLED, on)
        .apply();
  }

  /** Android 11 and up. */
  public static boolean supported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }
}
