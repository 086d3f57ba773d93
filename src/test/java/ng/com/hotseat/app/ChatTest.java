/*
 * Robolectric tests push chat messages through TestApp.push and check the banners in the shadow
 * NotificationManager. They also fire the banners' actions and check what a local HTTPS Site
 * received. Each test starts from signedIn, so requests to the site carry the "session=abc" cookie
 * unless a test clears it. Banners are looked up by ChatNotifier.notificationId(group) and the
 * group summary by SUMMARY_ID. thread and newest read back each banner's MessagingStyle history.
 * press waits for the site's answer before any assertion.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Chat alerts (job 7): chat pushes, the banner's buttons, and the app coming to the front. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the system NotificationManager: it keeps each posted notification by id, and the
   * last test uses it to switch notifications off.
   */
  private final ShadowNotificationManager notifications =
      shadowOf(app.getSystemService(NotificationManager.class));

  @Before
  public void signedIn() {
    TestApp.freshProcess();
    // The cookie is set for TestApp.SITE, so replies and read marks sent there carry it. The
    // failure test removes it to reach the no-session path.
    CookieManager.getInstance().setCookie(TestApp.SITE, "session=abc");
  }

  private static void chat(String group, String slug, String messageId, String body) {
    // sent_at is a fixed base plus messageId.hashCode(), so each message id gets its own
    // repeatable time. The sender and room name are the same for every message.
    TestApp.push(
        "type", "chat", "group_id", group, "slug", slug, "group_name", "Fashion Room",
        "sender_name", "Bola", "body", body, "message_id", messageId,
        "sent_at", String.valueOf(1_700_000_000_000L + messageId.hashCode()), "unread", "1",
        "direct", "0");
  }

  private Notification banner(String group) {
    // Yields null when no banner is posted for the group, which the tests use to assert that
    // nothing shows.
    return notifications.getNotification(ChatNotifier.notificationId(group));
  }

  private static List<NotificationCompat.MessagingStyle.Message> thread(Notification banner) {
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(banner)
        .getMessages();
  }

  /** Fires Reply with typed text, or Mark as read (text null), and waits for the site's answer. */
  private void press(Notification banner, String title, String typed) throws Exception {
    Notification.Action action = TestApp.action(banner, title);
    Intent fill = new Intent();
    if (typed != null) {
      Bundle results = new Bundle();
      results.putCharSequence(ChatNotifier.KEY_REPLY, typed);
      // Puts the typed text under KEY_REPLY the way the system does when the user types into the
      // banner. For Mark as read, fill stays empty.
      RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
    }
    // The fill intent's extras are merged into the action's pending intent as it is sent.
    action.actionIntent.send(app, 0, fill);
    // The first idle runs the receiver's main-thread work. The pause gives the request to the site
    // time to finish. The second idle runs what the answer posted back, such as the rewritten
    // banner.
    shadowOf(Looper.getMainLooper()).idle();
    TestApp.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /** The thread's newest line as "who: text"; a line of the user's own has no person. */
  private static String newest(Notification banner) {
    List<NotificationCompat.MessagingStyle.Message> lines = thread(banner);
    // The last message is the newest one; an empty thread would throw here.
    NotificationCompat.MessagingStyle.Message line = lines.get(lines.size() - 1);
    return (line.getPerson() == null ? "You" : line.getPerson().getName()) + ": " + line.getText();
  }

  @Test
  public void aChatBannerRepliesThroughTheSite() throws Exception {
    // Only the reply path answers 200; every other path gets the Site's default 404.
    try (Site site = new Site().answer("/api/chat/native-reply", 200, new byte[0])) {
      chat("g1", "fashion-room", "m1", "Are you coming?");
      Notification banner = banner("g1");
      assertEquals(ChatNotifier.CHANNEL_ID, banner.getChannelId());
      assertEquals("Bola: Are you coming?", newest(banner));
      assertNotNull(notifications.getNotification(ChatNotifier.SUMMARY_ID));

      // The text is padded with spaces, and the body must carry it trimmed to "On my way".
      press(banner, "Reply", "  On my way  ");
      Site.Request reply = site.received.get(0);
      assertEquals("POST", reply.method);
      assertEquals("/api/chat/native-reply", reply.path);
      assertEquals("session=abc", reply.cookie);
      JSONObject body = new JSONObject(reply.body);
      assertEquals("g1", body.getString("group_id"));
      assertEquals("On my way", body.getString("text"));
      // A reply the site accepts is added to the thread as the user's own line, so the thread
      // grows from one line to two.
      assertEquals("You: On my way", newest(banner("g1")));
      assertEquals(2, thread(banner("g1")).size());

      // getSavedIntent yields the intent that tapping the banner would start. The page it opens is
      // built from the push's slug.
      Intent tap = shadowOf(banner("g1").contentIntent).getSavedIntent();
      try (TestApp page = TestApp.launch(tap)) {
        assertEquals(TestApp.SITE + "/groups/fashion-room", page.loadedUrl());
        // On screen, every banner goes.
        assertNull(banner("g1"));
        assertNull(notifications.getNotification(ChatNotifier.SUMMARY_ID));
      }
    }
  }

  @Test
  public void aThreadKeepsSevenLinesOnceEachAndSummarisesChats() {
    for (int i = 1; i <= 9; i++) chat("g1", "fashion-room", "m" + i, "line " + i);
    chat("g1", "fashion-room", "m9", "line 9");
    List<NotificationCompat.MessagingStyle.Message> lines = thread(banner("g1"));
    assertEquals(7, lines.size());
    assertEquals("line 3", lines.get(0).getText().toString());
    assertEquals("line 9", lines.get(6).getText().toString());

    // A second group with its own banner makes the summary count two chats.
    chat("g2", "quiz-night", "q1", "Hello");
    assertEquals(
        "2 chats have new messages", text(notifications.getNotification(ChatNotifier.SUMMARY_ID)));
  }

  @Test
  public void aReplyTheSiteRefusesOrWithoutASessionShowsTheFailureNote() throws Exception {
    try (Site site = new Site().answer("/api/chat/native-reply", 500, new byte[0])) {
      chat("g1", "fashion-room", "m1", "Are you coming?");
      // The 500 answer still counts as one received request. The banner then gains the failure
      // note as its newest line.
      press(banner("g1"), "Reply", "Yes");
      assertEquals(1, site.received.size());
      assertEquals("HotSeat: Your reply wasn't sent. Tap to open the chat.", newest(banner("g1")));

      // With no session cookie, the reply to g2 never reaches the site (the count stays 1), yet
      // the same failure note appears.
      CookieManager.getInstance().removeAllCookies(null);
      chat("g2", "quiz-night", "q1", "Hello");
      press(banner("g2"), "Reply", "Hi");
      assertEquals(1, site.received.size());
      assertEquals("HotSeat: Your reply wasn't sent. Tap to open the chat.", newest(banner("g2")));

      // A reply of only spaces sends nothing either.
      press(banner("g2"), "Reply", "   ");
      assertEquals(1, site.received.size());
    }
  }

  @Test
  public void markAsReadTellsTheSiteAndClearsTheBannerOnceTaken() throws Exception {
    try (Site site = new Site().answer("/api/chat/native-read", 503, new byte[0])) {
      chat("g1", "fashion-room", "m1", "Are you coming?");
      // The 503 answer leaves the banner as it was, with the original message still newest.
      press(banner("g1"), "Mark as read", null);
      assertEquals("/api/chat/native-read", site.received.get(0).path);
      assertEquals("g1", new JSONObject(site.received.get(0).body).getString("group_id"));
      assertEquals("Bola: Are you coming?", newest(banner("g1")));

      // The same path is answered again, which replaces the 503 with 204.
      site.answer("/api/chat/native-read", 204, new byte[0]);
      press(banner("g1"), "Mark as read", null);
      assertEquals(2, site.received.size());
      // Once the site accepts the read mark, the banner goes, and with no chat banner left the
      // summary goes too.
      assertNull(banner("g1"));
      assertNull(notifications.getNotification(ChatNotifier.SUMMARY_ID));
    }
  }

  @Test
  public void swipingABannerAwayForgetsItsThread() throws Exception {
    chat("g1", "fashion-room", "m1", "first");
    // deleteIntent is what the system sends when the user swipes the banner away. The next message
    // then starts a thread of one line, not two.
    banner("g1").deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    chat("g1", "fashion-room", "m2", "second");
    assertEquals(1, thread(banner("g1")).size());
  }

  @Test
  public void nothingShowsOnScreenForABadSlugOrWithNotificationsOff() {
    // While the app's page is on screen, a chat push posts no banner.
    try (TestApp page = TestApp.launch(null)) {
      chat("g1", "fashion-room", "m1", "Hi");
      assertNull(banner("g1"));
    }
    // A slug with a path climb is refused and nothing is posted.
    chat("g1", "../settings", "m1", "Hi");
    assertNull(banner("g1"));
    notifications.setNotificationsEnabled(false);
    chat("g1", "fashion-room", "m1", "Hi");
    assertNull(banner("g1"));
    // Nothing at all is posted while notifications are off, the summary included.
    assertTrue(notifications.getAllNotifications().isEmpty());
  }
}
