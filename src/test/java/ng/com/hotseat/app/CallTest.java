/*
 * Robolectric tests of call ringing from push messages. A "call" push posts a notification with
 * the ringer's channel, the call category, a full-screen intent, the caller's tidied name and,
 * when it arrives in time, a photo fetched from a local Site. Its Answer, Decline and tap intents
 * are fired or launched to check where each leads. A "call_stop" push or Decline clears the
 * ringing, and nothing rings while the activity is on screen or notifications are off.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

/** Call ringing (job 5): call pushes, the ringing notification's buttons, the app coming back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications =
      shadowOf(app.getSystemService(NotificationManager.class));

  /**
   * Null when no notification with the ringer's id is posted.
   */
  private Notification ringing() {
    return notifications.getNotification(CallRinger.NOTIFICATION_ID);
  }

  /**
   * An 8×8 PNG for the Site to serve as the caller's photo; NATIVE graphics mode encodes it for
   * real.
   */
  private static byte[] photo() {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  /**
   * Sends the action's PendingIntent, then idles the main looper so the broadcast is handled.
   * Returns the activity intent it started, or null when none started.
   */
  private Intent fire(Notification.Action action) throws Exception {
    action.actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void aCallRingsAndAnswerOpensItsPage() throws Exception {
    TestApp.freshProcess();
    // The push runs inside the try so the photo is fetched while the Site is still serving it.
    try (Site site = new Site().answer("/ada.png", 200, photo())) {
      TestApp.push(
          "type", "call", "caller_name", "  Ada Lovelace  ",
          "caller_photo", "https://www.liveroom.example/ada.png");
    }
    Notification call = ringing();
    assertNotNull(call);
    assertEquals(CallRinger.CHANNEL_ID, call.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, call.category);
    assertNotNull(call.fullScreenIntent);
    assertNotNull(call.getLargeIcon());
    assertEquals("Ada Lovelace", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(TestApp.action(call, "Decline"));

    Intent answer = fire(TestApp.action(call, "Answer"));
    // The ringer's own intent passes the app lock.
    AppLock.setEnabled(app, true);
    try (TestApp page = TestApp.launch(answer)) {
      assertEquals(TestApp.SITE + "/call?answer=1", page.loadedUrl());
      assertFalse(AppLockTest.coverUp(page));
      assertTrue(shadowOf(page.activity).getShowWhenLocked());
      // On screen, the ringing stops.
      assertNull(ringing());
    }
  }

  @Test
  public void tapOpensTheCallAndDeclineOrCallStopEndIt() throws Exception {
    TestApp.freshProcess();
    TestApp.push("type", "call", "caller_name", "Ada");
    // getSavedIntent reads the intent inside the tap PendingIntent without sending it.
    Intent tap = shadowOf(ringing().contentIntent).getSavedIntent();
    try (TestApp page = TestApp.launch(tap)) {
      assertEquals(TestApp.SITE + "/call", page.loadedUrl());
    }

    TestApp.push("type", "call", "caller_name", "Ada");
    fire(TestApp.action(ringing(), "Decline"));
    assertNull(ringing());

    TestApp.push("type", "call", "caller_name", "Ada");
    TestApp.push("type", "call_stop");
    assertNull(ringing());
  }

  @Test
  public void theCallersNameIsTidied() {
    TestApp.freshProcess();
    TestApp.push("type", "call", "caller_name", "   ");
    assertEquals("Someone", ringing().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // 75 characters must come out as a 60-character title.
    TestApp.push("type", "call", "caller_name", "x".repeat(75));
    assertEquals(60, ringing().extras.getCharSequence(Notification.EXTRA_TITLE).length());
  }

  @Test
  public void aPhotoThatComesLateRingsWithoutIt() throws Exception {
    TestApp.freshProcess();
    // The Site waits 2 s before answering. The push must still return within 1.5 s and ring with
    // no large icon.
    try (Site site = new Site().answer("/ada.png", 200, photo()).slow(2000)) {
      long start = System.currentTimeMillis();
      TestApp.push("type", "call", "caller_name", "Ada", "caller_photo", "https://www.liveroom.example/ada.png");
      assertTrue(System.currentTimeMillis() - start < 1500);
    }
    assertNotNull(ringing());
    assertNull(ringing().getLargeIcon());
  }

  @Test
  public void nothingRingsOnScreenOrWithNotificationsOff() {
    // While the launched page is on screen, a call push posts nothing.
    try (TestApp page = TestApp.launch(null)) {
      TestApp.push("type", "call", "caller_name", "Ada");
      assertNull(ringing());
    }
    notifications.setNotificationsEnabled(false);
    TestApp.push("type", "call", "caller_name", "Ada");
    assertNull(ringing());
  }
}
