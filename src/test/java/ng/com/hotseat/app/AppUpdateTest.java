/*
 * Robolectric tests of the in-app update plugin. install checks the URL and queues a
 * DownloadManager request to a fixed file in the external downloads folder, after removing any old
 * file there. A completion broadcast for that request id fires the page's "downloaded" event. On
 * success the installer opens through a FileProvider URI; without install permission the
 * unknown-sources settings open first, and the installer opens when the activity resumes.
 * Completions for other ids are ignored, failed downloads report ok false, and URLs outside the
 * allowed hosts are refused before anything is queued.
 */
package ng.com.hotseat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** In-app update (job 11): the page's AppUpdate.install, the download's completion, the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
  /**
   * The file every accepted update must download to. The first test compares the request's
   * destination against it.
   */
  private final File apk =
      new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "hotseat-update.apk");

  /** Each test has its own files folder; FileProvider keeps the first it saw for the process. */
  @Before
  public void newFilesFolder() {
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  /** The download manager finishes download id with status, having written the file on success. */
  private void complete(long id, int status) throws Exception {
    // A successful completion writes three bytes first, so the file exists before the broadcast is
    // handled.
    if (status == DownloadManager.STATUS_SUCCESSFUL) Files.write(apk.toPath(), new byte[] {1, 2, 3});
    // getRequest is null for an id that was never queued, such as id + 100. In that case only the
    // broadcast goes out, with no status set.
    if (shadowOf(downloads).getRequest(id) != null) {
      shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
    }
    app.sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
  }

  /**
   * After a successful install call, it scans ids down from 10000 and returns the highest one that
   * has a request. This relies on the shadow's ids staying below 10000, and returns 0 when nothing
   * was queued.
   */
  private long install(TestApp page, String url) throws Exception {
    assertTrue(page.call("AppUpdate", "install", "{\"url\":\"" + url + "\"}").getBoolean("success"));
    // The id the download manager gave the newest request.
    long id = 10_000;
    while (id > 0 && shadowOf(downloads).getRequest(id) == null) id--;
    return id;
  }

  @Test
  public void anUpdateDownloadsAndOpensTheInstaller() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // An old file at the update path; the assertion after install shows that install deletes it
    // before downloading.
    Files.write(apk.toPath(), new byte[] {9});
    try (TestApp page = TestApp.launch(null)) {
      String downloaded = page.listen("AppUpdate", "downloaded");
      long id = install(page, "https://app-downloads.example/hotseat.apk");
      assertFalse(apk.exists());
      assertEquals(
          apk.getAbsolutePath(), shadowOf(shadowOf(downloads).getRequest(id)).getDestination().getPath());

      complete(id, DownloadManager.STATUS_SUCCESSFUL);
      assertTrue(page.next(downloaded).getJSONObject("data").getBoolean("ok"));
      Intent installer = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, installer.getAction());
      assertEquals("application/vnd.android.package-archive", installer.getType());
      // The installer gets a content URI from the app's FileProvider, not a file path, together
      // with the read grant checked on the next line.
      assertEquals(
          "content://ng.com.hotseat.app.fileprovider/downloads/hotseat-update.apk",
          installer.getDataString());
      assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
  }

  @Test
  public void withoutInstallPermissionSettingsOpenFirstThenTheInstallerOnReturn() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    try (TestApp page = TestApp.launch(null)) {
      // The www host is accepted here, unlike the other subdomain refused in
      // onlyHotSeatsDownloadsAreTaken.
      long id = install(page, "https://www.app-downloads.example/hotseat.apk");
      complete(id, DownloadManager.STATUS_SUCCESSFUL);
      page.idle();
      Intent settings = shadowOf(app).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:ng.com.hotseat.app", settings.getDataString());

      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      // Pausing and resuming plays the return from the settings screen. With permission now
      // granted, the pending installer opens.
      page.controller.pause().resume();
      assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
  }

  @Test
  public void aFailedOrAnotherDownloadOpensNothing() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    try (TestApp page = TestApp.launch(null)) {
      String downloaded = page.listen("AppUpdate", "downloaded");
      long id = install(page, "https://app-downloads.example/hotseat.apk");
      // A completion for an id the app didn't queue must not fire "downloaded".
      complete(id + 100, DownloadManager.STATUS_SUCCESSFUL);
      page.idle();
      assertFalse(page.has(downloaded));
      complete(id, DownloadManager.STATUS_FAILED);
      JSONObject event = page.next(downloaded);
      assertFalse(event.getJSONObject("data").getBoolean("ok"));
      assertNull(shadowOf(app).getNextStartedActivity());
    }
  }

  @Test
  public void onlyHotSeatsDownloadsAreTaken() throws Exception {
    try (TestApp page = TestApp.launch(null)) {
      // Rejected in turn: plain http, another host, another subdomain, and no url at all. Each
      // gets the same error, and the request count stays 0.
      for (String options :
          new String[] {
            "{\"url\":\"http://app-downloads.example/hotseat.apk\"}",
            "{\"url\":\"https://evil.example/hotseat.apk\"}",
            "{\"url\":\"https://cdn.app-downloads.example/hotseat.apk\"}",
            "{}"
          }) {
        JSONObject answer = page.call("AppUpdate", "install", options);
        assertEquals(
            options, "Not a HotSeat download", answer.getJSONObject("error").getString("message"));
      }
      assertEquals(0, shadowOf(downloads).getRequestCount());
    }
  }
}
