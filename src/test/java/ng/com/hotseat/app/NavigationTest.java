/*
 * Tests deep links and the back button on the launched main activity. view wraps a URL in an
 * ACTION_VIEW intent, or makes one with no data when the URL is null. Links are checked both at
 * launch and through newIntent while the page is open.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deep links (job 3) and back (job 2). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  private static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
  }

  @Test
  public void linkToTheSiteOpensItsPageColdAndWhileOpen() {
    try (TestApp app = TestApp.launch(view("https://liveroom.example/rooms/42?from=share"))) {
      // The link's path and query are kept and moved onto TestApp.SITE.
      assertEquals(TestApp.SITE + "/rooms/42?from=share", app.loadedUrl());

      // The www form of the host is accepted as well.
      app.controller.newIntent(view("https://www.liveroom.example/groups/fashion-room"));
      assertEquals(TestApp.SITE + "/groups/fashion-room", app.loadedUrl());
    }
  }

  @Test
  public void linksElsewhereLoadNothing() {
    try (TestApp app = TestApp.launch(null)) {
      String home = app.loadedUrl();
      // An http link, a foreign host, a host that only begins with the site's name, and an intent
      // with no data. None of them may change the loaded page.
      for (String url :
          new String[] {
            "http://www.liveroom.example/rooms/42", "https://evil.example/rooms/42",
            "https://liveroom.example.evil.example/x", null
          }) {
        app.controller.newIntent(view(url));
        // The URL is the assertion message, so a failure names the case.
        assertEquals(url, home, app.loadedUrl());
      }
    }
  }

  @Test
  public void backGoesBackAPageThenLeaves() {
    try (TestApp app = TestApp.launch(null)) {
      shadowOf(app.webView).setCanGoBack(true);
      // With history, back calls goBack once and the task stays in front.
      app.activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
      assertFalse(shadowOf(app.activity).isTaskMovedToBack());

      shadowOf(app.webView).setCanGoBack(false);
      // Without history, goBack is not called again and the task moves to the back.
      app.activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
      assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }
  }
}
