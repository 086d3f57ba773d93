/*
 * Robolectric tests of the CallScreen plugin, which reports and opens the full-screen alert
 * permission. FullScreenAnswer replaces NotificationManager.canUseFullScreenIntent with a static
 * flag, so status can be checked for both answers. openSettings normally starts the system's
 * full-screen intent settings for the app's package. When that screen can't be resolved, it falls
 * back to the app details screen.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The full-screen permission (job 6), from the page's CallScreen calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallScreenTest.FullScreenAnswer.class)
public class CallScreenTest {

  /** The system's answer about full-screen alerts, which Robolectric doesn't play. */
  @Implements(NotificationManager.class)
  public static class FullScreenAnswer extends ShadowNotificationManager {
    /**
     * Static so every shadow instance returns what the test last set.
     */
    static boolean allowed;

    @Implementation
    protected boolean canUseFullScreenIntent() {
      return allowed;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void statusFollowsTheSystemAndOpenSettingsShowsTheToggle() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      FullScreenAnswer.allowed = true;
      assertTrue(page.call("CallScreen", "status", null).getJSONObject("data").getBoolean("allowed"));
      FullScreenAnswer.allowed = false;
      assertFalse(page.call("CallScreen", "status", null).getJSONObject("data").getBoolean("allowed"));

      assertTrue(page.call("CallScreen", "openSettings", null).getBoolean("success"));
      Intent settings = shadowOf(app).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
      assertEquals("package:ng.com.hotseat.app", settings.getDataString());
    }
  }

  @Test
  public void withoutThatScreenTheAppDetailsOpen() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      Intent details =
          new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
              .setData(android.net.Uri.parse("package:ng.com.hotseat.app"));
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new android.content.pm.ResolveInfo());
      // With checkActivities on, Robolectric only starts intents that resolve. Only the details
      // intent is registered, so the full-screen screen fails and the plugin must fall back.
      shadowOf(app).checkActivities(true);
      assertTrue(page.call("CallScreen", "openSettings", null).getBoolean("success"));
      assertEquals(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          shadowOf(app).getNextStartedActivity().getAction());
    }
  }
}
