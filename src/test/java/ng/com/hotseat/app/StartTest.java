/*
 * Checks that a plain launch loads the site and that the bridge has each listed plugin.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherLoadsTheSiteWithEveryPluginOnTheBridge() {
    try (TestApp app = TestApp.launch(null)) {
      // Any trailing slash is dropped, so the site with or without one matches.
      assertEquals(TestApp.SITE, app.loadedUrl().replaceAll("/$", ""));
      for (String plugin :
          new String[] {
            "LiveSession", "AppLock", "ShareIn", "CallScreen", "AppUpdate", "ScreenRecorder",
            "PushNotifications"
          }) {
        assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
      }
    }
  }
}
