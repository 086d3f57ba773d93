/*
 * Robolectric tests drive the ScreenRecorder plugin from a launched page, answer its consent
 * request by hand, and build the screen recording service it asked for. The Consent shadow returns
 * a fresh shadow-backed MediaProjection for any result code. The Projection shadow keeps the
 * registered callback and handler in static fields shared by every projection instance. Stopping
 * any projection therefore reaches the recorder's callback, as when the system ends a capture. The
 * tests cover a full recording saved and shared, a capture the system ends, and the rejections for
 * refused consent, nothing running and no clip.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Screen recording (job 12): the page's ScreenRecorder calls, with the system's consent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenRecorderTest.Consent.class, ScreenRecorderTest.Projection.class})
public class ScreenRecorderTest {

  /** The system's screen capture, which is the device's: it hands out one projection. */
  @Implements(MediaProjectionManager.class)
  public static class Consent {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
      // A new projection on each call; the statics below tie them together.
      return Shadow.newInstanceOf(MediaProjection.class);
    }
  }

  @Implements(MediaProjection.class)
  public static class Projection {
    /**
     * Static, so stop on a projection made later still finds the recorder's callback.
     */
    static MediaProjection.Callback callback;
    static Handler handler;

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
      Projection.callback = callback;
      Projection.handler = handler;
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
      // Once unregistered, a later stop posts nothing.
      Projection.callback = null;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(
        String name, int width, int height, int dpi, int flags, Surface surface,
        VirtualDisplay.Callback callback, Handler handler) {
      // No display is made, so nothing is drawn during tests.
      return null;
    }

    /** The user or the system ends the capture. */
    @Implementation
    protected void stop() {
      MediaProjection.Callback stopped = callback;
      // Copied to a local before posting. onStop runs on the handler the recorder registered, as
      // the system's callback would.
      if (stopped != null) handler.post(stopped::onStop);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  /** The page starts a recording and the user answers the consent dialog. */
  private static String start(TestApp page, int answer) {
    // send yields the call's id without waiting; the answer arrives later through next.
    String id = page.send("ScreenRecorder", "start", "{\"title\":\"Quiz: Round 1/2\"}");
    // Polls for up to 200 rounds of 10 ms, about 2 s, idling the page each time until the consent
    // activity has been started for result.
    for (int i = 0; i < 200 && shadowOf(page.activity).peekNextStartedActivityForResult() == null; i++) {
      TestApp.sleep(10);
      page.idle();
    }
    Intent consent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    // Consent comes with an empty data intent; a refusal comes with null.
    shadowOf(page.activity).receiveResult(consent, answer, answer == Activity.RESULT_OK ? new Intent() : null);
    return id;
  }

  /** The host starts the service the plugin asked for. */
  private void runService() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Runs onCreate and one onStartCommand with start id 1 on the service built from the plugin's
    // start intent.
    Robolectric.buildService(ScreenRecordService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void aRecordingIsSavedToMoviesAndShared() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      assertTrue(page.call("ScreenRecorder", "isAvailable", null).getJSONObject("data").getBoolean("available"));
      String started = start(page, Activity.RESULT_OK);
      runService();
      // The start call only answers once the service is running, with a start time above zero.
      assertTrue(page.next(started).getJSONObject("data").getLong("startedAt") > 0);
      // A second start while recording is refused with BUSY.
      assertEquals("BUSY", page.call("ScreenRecorder", "start", null).getJSONObject("error").getString("code"));

      // Each chunk is 8192 zero bytes in Base64 without line breaks.
      String chunk = Base64.encodeToString(new byte[8192], Base64.NO_WRAP);
      for (int i = 0; i < 3; i++) page.send("ScreenRecorder", "pushAudio", "{\"data\":\"" + chunk + "\"}");
      JSONObject saved = page.call("ScreenRecorder", "stop", null).getJSONObject("data");
      assertTrue(saved.getBoolean("saved"));
      // The title "Quiz: Round 1/2" becomes "Quiz Round 1 2": the colon is dropped and the slash
      // becomes a space. A date and an hour.minute time follow.
      assertTrue(saved.getString("name").matches("HotSeat Quiz Round 1 2 \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.mp4"));
      // The three pushed chunks alone hold 256 ms at 48 kHz.
      assertTrue(saved.getLong("durationMs") >= 250);
      assertTrue(saved.getLong("bytes") > 0);
      // The first MediaStore insert sets where the clip is saved.
      ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
      assertEquals("Movies/HotSeat", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

      // Sharing starts a chooser that wraps an intent of type video/mp4.
      assertTrue(page.call("ScreenRecorder", "share", null).getBoolean("success"));
      Intent chooser = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals("video/mp4", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }
  }

  @Test
  public void aRecordingTheSystemEndsTellsThePage() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      // Listens before starting, so the stopped event cannot be missed.
      String stopped = page.listen("ScreenRecorder", "stopped");
      String started = start(page, Activity.RESULT_OK);
      runService();
      // Waits for the start answer. Then a new projection from the shadow manager is stopped,
      // which runs the recorder's stored callback because the callback is static.
      page.next(started);
      ((MediaProjectionManager) app.getSystemService(Activity.MEDIA_PROJECTION_SERVICE))
          .getMediaProjection(0, null)
          .stop();
      assertTrue(page.next(stopped).getBoolean("success"));
    }
  }

  @Test
  public void refusedConsentNothingRunningAndNoClipAreRejected() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      // A refused consent answers the start call with CANCELLED, and no service is started.
      JSONObject cancelled = page.next(start(page, Activity.RESULT_CANCELED));
      assertEquals("CANCELLED", cancelled.getJSONObject("error").getString("code"));
      assertNull(shadowOf(app).getNextStartedService());
      // With nothing recording, stop answers NOT_RECORDING, and with no clip saved, share answers
      // NOTHING.
      assertEquals("NOT_RECORDING", page.call("ScreenRecorder", "stop", null).getJSONObject("error").getString("code"));
      assertEquals("NOTHING", page.call("ScreenRecorder", "share", null).getJSONObject("error").getString("code"));
    }
  }
}
