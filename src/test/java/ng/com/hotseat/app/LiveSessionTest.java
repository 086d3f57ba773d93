/*
 * Robolectric tests drive the LiveSession plugin from a launched page with TestApp.call, listen
 * and next. Robolectric only records startService, so the tests build the started
 * LiveSessionService by hand from the recorded intent. The SmallWindow shadow keeps the
 * picture-in-picture params that the activity last set, and the tests read them after idling the
 * page. While the service runs, the tests check its foreground notification, wake lock and Wi-Fi
 * lock, and they check that destroy releases both locks. A session ends either through the page's
 * stop call or through the notification's Leave action.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** The live session (job 10): the page's LiveSession calls, the notification's Leave, the small window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSessionTest.SmallWindow.class)
public class LiveSessionTest {

  /** The small window's settings as the system last got them, which Robolectric doesn't keep. */
  @Implements(Activity.class)
  public static class SmallWindow extends ShadowActivity {
    /**
     * Static, so tests read it without a handle on the activity's shadow.
     */
    static PictureInPictureParams last;

    @Implementation
    protected void setPictureInPictureParams(PictureInPictureParams params) {
      // Only records the params; nothing is passed on to the platform.
      last = params;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  /** The page starts a session, and the host starts the service it asked for. */
  private ServiceController<LiveSessionService> start(TestApp page, String options)
      throws Exception {
    assertTrue(page.call("LiveSession", "start", options).getBoolean("success"));
    Intent intent = shadowOf(app).getNextStartedService();
    // Builds the service with the page's start intent, then runs onCreate and one onStartCommand
    // with flags 0 and start id 1.
    return Robolectric.buildService(LiveSessionService.class, intent).create().startCommand(0, 1);
  }

  private static String title(LiveSessionService service) {
    return shadowOf(service)
        .getLastForegroundNotification()
        .extras
        .getCharSequence(Notification.EXTRA_TITLE)
        .toString();
  }

  @Test
  public void aLiveRoomRunsTheServiceUntilThePageStopsIt() throws Exception {
    // With the picture-in-picture feature present, the page's activity turns auto-enter on for the
    // live session (checked below).
    shadowOf(app.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    try (TestApp page = TestApp.launch(null)) {
      ServiceController<LiveSessionService> live = start(page, "{\"title\":\"Quiz night\"}");
      LiveSessionService service = live.get();
      Notification notification = shadowOf(service).getLastForegroundNotification();
      // The title is "Live now · " followed by the title the page passed.
      assertEquals("Live now · Quiz night", title(service));
      assertEquals("hotseat_in_live", notification.getChannelId());
      assertEquals("Leave", notification.actions[0].title.toString());
      PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
      assertTrue(wake.isHeld());
      assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
      // Lets the activity's posted main-thread work run before reading the recorded params.
      page.idle();
      assertTrue(SmallWindow.last.isAutoEnterEnabled());

      // listen yields an id; each change of picture-in-picture mode then sends one pip event whose
      // data.active follows the mode.
      String pip = page.listen("LiveSession", "pip");
      page.activity.onPictureInPictureModeChanged(true, new Configuration());
      assertTrue(page.next(pip).getJSONObject("data").getBoolean("active"));
      page.activity.onPictureInPictureModeChanged(false, new Configuration());
      assertFalse(page.next(pip).getJSONObject("data").getBoolean("active"));

      // The stop call only records a stopService; the destroy after it runs the service's
      // teardown.
      assertTrue(page.call("LiveSession", "stop", null).getBoolean("success"));
      assertEquals(
          LiveSessionService.class.getName(),
          shadowOf(app).getNextStoppedService().getComponent().getClassName());
      live.destroy();
      assertFalse(wake.isHeld());
      assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
      page.idle();
      // After the session ends, the params turn auto-enter off again.
      assertFalse(SmallWindow.last.isAutoEnterEnabled());
    }
  }

  @Test
  public void leaveFromTheNotificationTellsThePageAndStops() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      // A title of only spaces falls back to the default name shown in the assertion below.
      LiveSessionService service = start(page, "{\"title\":\"  \"}").get();
      assertEquals("Live now · HotSeat", title(service));
      String leave = page.listen("LiveSession", "leave");

      // Sending Leave's pending intent only records a started service intent. The next line
      // delivers it to the same service instance with start id 2, which tells the page and stops
      // the service.
      shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
      service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
      assertTrue(page.next(leave).getBoolean("success"));
      assertTrue(shadowOf(service).isStoppedBySelf());
    }
  }
}
