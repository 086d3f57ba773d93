/*
 * Robolectric tests of the app lock, driven three ways: through bridge calls to the AppLock
 * plugin, through pausing and resuming the activity, and through the cover view with its Unlock
 * button. BiometricManager and BiometricPrompt are Robolectric shadows, so each test first decides
 * whether the phone has a lock and then settles prompts by hand. The helpers find the cover from
 * the window's root view, so it is found wherever it sits in the window.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** The app lock (job 4): the page's AppLock calls, leaving and coming back, and back on the cover. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  /**
   * Sets what the shadowed BiometricManager answers from canAuthenticate. Each test calls it
   * before launching, so the plugin's status and setEnabled see that answer.
   */
  private static void phoneHasALock(boolean has) {
    ShadowBiometricManager manager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    manager.setCanAuthenticate(has);
  }

  /**
   * Searches from the window's root view rather than the page's content. That way it finds the
   * view tagged "unlock" even when that view sits outside the content; returns null when no such
   * view exists.
   */
  private static View cover(TestApp app) {
    return app.activity.findViewById(android.R.id.content).getRootView().findViewWithTag("unlock");
  }

  /**
   * The tagged view is the Unlock button, and its grandparent is taken as the cover. Checking the
   * grandparent's visibility tells "cover up" apart from whether the button itself shows, since
   * the button can be INVISIBLE while the cover is up.
   */
  static boolean coverUp(TestApp app) {
    View unlock = cover(app);
    return unlock != null && ((View) unlock.getParent().getParent()).getVisibility() == View.VISIBLE;
  }

  /** setEnabled runs on the bridge's thread and puts the prompt up through the UI thread. */
  private static void awaitPrompt(TestApp app) {
    // Tries at most 500 times with a 10 ms sleep each, about five seconds. Each round idles the
    // main looper so a prompt posted to the UI thread can appear.
    for (int i = 0; i < 500 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
      TestApp.sleep(10);
      app.idle();
    }
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test
  public void turningTheLockOnAsksAndThenGuardsTheApp() throws Exception {
    phoneHasALock(true);
    try (TestApp app = TestApp.launch(null)) {
      JSONObject status = app.call("AppLock", "status", null).getJSONObject("data");
      assertTrue(status.getBoolean("available"));
      assertFalse(status.getBoolean("enabled"));

      // send returns at once with a call id, because the answer only comes after the prompt is
      // settled; next(id) reads that answer later.
      String id = app.send("AppLock", "setEnabled", "{\"enabled\":true}");
      awaitPrompt(app);
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      assertTrue(app.next(id).getJSONObject("data").getBoolean("enabled"));
      assertTrue(AppLock.enabled(app.activity));

      // Leaving covers the page, with no Unlock button yet.
      app.controller.pause();
      assertTrue(coverUp(app));
      assertEquals(View.INVISIBLE, cover(app).getVisibility());
      // Back within 30 s of the unlock: opens cleanly.
      app.controller.resume();
      assertFalse(coverUp(app));

      // Back after more than 30 s: asks again, with the button.
      app.controller.pause();
      // Instead of waiting, the test moves the stored leave time 31 s into the past, just beyond
      // the 30 s window, so the next resume must ask again.
      ReflectionHelpers.setStaticField(
          MainActivity.class, "leftAt", System.currentTimeMillis() - 31_000);
      app.controller.resume();
      assertTrue(coverUp(app));
      assertEquals(View.VISIBLE, cover(app).getVisibility());
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      app.idle();
      assertFalse(coverUp(app));
    }
  }

  @Test
  public void aCancelledPromptRejectsAndStoresNothing() throws Exception {
    phoneHasALock(true);
    try (TestApp app = TestApp.launch(null)) {
      String id = app.send("AppLock", "setEnabled", "{\"enabled\":true}");
      awaitPrompt(app);
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(
          BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
      // A cancelled prompt must reject the call and leave the stored setting off.
      JSONObject answer = app.next(id);
      assertFalse(answer.getBoolean("success"));
      assertEquals("Not unlocked", answer.getJSONObject("error").getString("message"));
      assertFalse(AppLock.enabled(app.activity));
    }
  }

  @Test
  public void noPhoneLockRejectsAndOffNeedsNoPrompt() throws Exception {
    phoneHasALock(false);
    try (TestApp app = TestApp.launch(null)) {
      assertFalse(app.call("AppLock", "setEnabled", "{\"enabled\":true}").getBoolean("success"));
      JSONObject off = app.call("AppLock", "setEnabled", "{\"enabled\":false}");
      assertFalse(off.getJSONObject("data").getBoolean("enabled"));
      assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
  }

  @Test
  public void theCoversUnlockButtonAsksAndBackLeaves() {
    phoneHasALock(true);
    AppLock.setEnabled(RuntimeEnvironment.getApplication(), true);
    try (TestApp app = TestApp.launch(null)) {
      assertTrue(coverUp(app));
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(
          BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
      app.idle();
      assertTrue(coverUp(app));

      // The web view is made able to go back. The zero goBack count then shows that back on the
      // cover sends the task away rather than navigating the page.
      shadowOf(app.webView).setCanGoBack(true);
      app.activity.getOnBackPressedDispatcher().onBackPressed();
      assertTrue(shadowOf(app.activity).isTaskMovedToBack());
      assertEquals(0, shadowOf(app.webView).getGoBackInvocations());

      cover(app).performClick();
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      app.idle();
      assertFalse(coverUp(app));
    }
  }

  @Test
  public void anotherAppsRingExtraDoesNotPassTheLock() {
    phoneHasALock(true);
    AppLock.setEnabled(RuntimeEnvironment.getApplication(), true);
    // The intent carries the ringer's extras but was not built by the ringer. The cover must still
    // go up and the page must not load at /call.
    try (TestApp app = TestApp.launch(new Intent().putExtra("hotseat_ring", true).putExtra("hotseat_url", "/call"))) {
      assertTrue(coverUp(app));
      assertFalse(app.loadedUrl().endsWith("/call"));
    }
  }
}
