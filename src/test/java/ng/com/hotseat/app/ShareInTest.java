/*
 * Robolectric tests send SEND intents to the main activity, at launch and through newIntent, and
 * read what the share page gets from ShareIn.take. Native graphics mode makes Bitmap compress and
 * decode produce real PNG and JPEG bytes. Images are served from content URIs registered on the
 * shadow content resolver. Image work runs off the main thread, so those tests poll the loaded URL
 * or take until a result appears. take hands its content over once, and a second call comes back
 * empty.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Share-in (job 9): SEND intents to MainActivity, and the share page's ShareIn.take(). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareInTest {

  /**
   * The page every accepted share opens.
   */
  private static final String SHARE = TestApp.SITE + "/share";

  private static Intent share(String type, String text, Uri image) {
    Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
    // Text and image extras are added only when given, so each case sets only what it tests.
    if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
    if (image != null) intent.putExtra(Intent.EXTRA_STREAM, image);
    return intent;
  }

  /** A PNG of width x height behind a content uri. */
  private static Uri png(int width, int height) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, bytes);
    // The URI ends in the width, so the two images in one test get different URIs.
    Uri uri = Uri.parse("content://media/external/images/media/" + width);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes.toByteArray()));
    return uri;
  }

  /** Waits for the off-thread image work to load the share page. */
  private static String loadedAfterShrinking(TestApp app) {
    // Polls for up to 200 rounds of 20 ms, about 4 s, then yields whatever URL is loaded.
    for (int i = 0; i < 200 && !SHARE.equals(app.loadedUrl()); i++) TestApp.sleep(20);
    return app.loadedUrl();
  }

  @Test
  public void aSharedCaptionOpensTheSharePageWhichTakesItOnce() throws Exception {
    try (TestApp app = TestApp.launch(share("text/plain", "Look at this room", null))) {
      // A text share opens the share page at once, with no polling.
      assertEquals(SHARE, app.loadedUrl());
      JSONObject taken = app.call("ShareIn", "take", null).getJSONObject("data");
      assertEquals("Look at this room", taken.getString("text"));
      // The second take finds nothing left and yields empty data.
      assertEquals(0, app.call("ShareIn", "take", null).getJSONObject("data").length());
    }
  }

  @Test
  public void aSharedImageIsShrunkToAJpegWhileOpen() throws Exception {
    try (TestApp app = TestApp.launch(null)) {
      // 3200 by 1000 comes back as 1600 by 500, half on each side, keeping the shape.
      app.controller.newIntent(share("image/png", null, png(3200, 1000)));
      assertEquals(SHARE, loadedAfterShrinking(app));
      String image = app.call("ShareIn", "take", null).getJSONObject("data").getString("image");
      byte[] jpeg = Base64.decode(image, Base64.NO_WRAP);
      // FF D8 is the JPEG start-of-image marker.
      assertEquals((byte) 0xFF, jpeg[0]);
      assertEquals((byte) 0xD8, jpeg[1]);
      Bitmap shrunk = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      assertEquals(1600, shrunk.getWidth());
      assertEquals(500, shrunk.getHeight());

      // A small image keeps its size.
      app.controller.newIntent(share("image/png", null, png(300, 200)));
      // The share page is already loaded, so the test cannot wait on the URL. It polls take
      // instead until an image is present.
      JSONObject taken = new JSONObject();
      for (int i = 0; i < 200 && !taken.has("image"); i++) {
        TestApp.sleep(20);
        taken = app.call("ShareIn", "take", null).getJSONObject("data");
      }
      image = taken.getString("image");
      jpeg = Base64.decode(image, Base64.NO_WRAP);
      assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }
  }

  @Test
  public void blankOtherOrUnreadableSharesLoadNothing() throws Exception {
    try (TestApp app = TestApp.launch(null)) {
      String home = app.loadedUrl();
      // Blank text, a type other than text or image, and a URI no stream is registered for.
      app.controller.newIntent(share("text/plain", "   ", null));
      app.controller.newIntent(share("application/pdf", "a file", null));
      app.controller.newIntent(share("image/png", null, Uri.parse("content://media/missing")));
      // Gives the off-thread image read time to fail before checking that nothing loaded.
      TestApp.sleep(300);
      assertEquals(home, app.loadedUrl());
      assertFalse(app.call("ShareIn", "take", null).getJSONObject("data").has("text"));
      // take still succeeds when nothing was shared.
      assertTrue(app.call("ShareIn", "take", null).getBoolean("success"));
    }
  }
}
