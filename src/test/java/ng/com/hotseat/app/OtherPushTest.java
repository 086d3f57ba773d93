/*
 * Checks that a push whose type is not chat reaches the page as a pushNotificationReceived event.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Other pushes (job 8) reach the page through Capacitor's PushNotifications plugin. */
@RunWith(RobolectricTestRunner.class)
public class OtherPushTest {

  @Test
  public void anyOtherPushReachesThePage() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      String received = page.listen("PushNotifications", "pushNotificationReceived");
      TestApp.push("type", "promo", "title", "Quiz night");
      JSONObject event = page.next(received).getJSONObject("data");
      // The push's key-value pairs arrive nested under the event's data.data.
      assertEquals("Quiz night", event.getJSONObject("data").getString("title"));
      assertEquals("promo", event.getJSONObject("data").getString("type"));
    }
  }
}
