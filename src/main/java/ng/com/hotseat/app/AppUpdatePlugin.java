/*
 * Fetches an update APK through DownloadManager and hands it to the system installer. install()
 * checks the URL, clears any old file, makes sure a completion receiver is registered and queues
 * the download, resolving at once. Later the receiver matches the finished id, checks that the
 * download succeeded, emits a "downloaded" event with ok, and opens the installer. If the app may
 * not install packages yet, the file is kept in pendingInstall and the settings screen is opened.
 * handleOnResume then retries when the user comes back.
 */
package ng.com.hotseat.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Downloads and installs a new version of the app without sending the user to
 * a web page.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  private static final String FILE_NAME = "hotseat-update.apk";
  private static final String APK_TYPE = "application/vnd.android.package-archive";
  private long downloadId = -1;
  private BroadcastReceiver receiver;

  /** Starts downloading with the phone's own download manager, into the
   * app's external files folder. */
  @PluginMethod
  public void install(PluginCall call) {
    // A missing url becomes an empty string, which has no scheme and is rejected below.
    String url = call.getString("url", "");
    Uri uri = Uri.parse(url);
    // Both the scheme and the host must match exactly, so http, any other host and any other
    // subdomain are rejected.
    if (!"https".equals(uri.getScheme())
        || !("www.app-downloads.example".equals(uri.getHost())
            || "app-downloads.example".equals(uri.getHost()))) {
      // Only ever install an update from HotSeat itself.
      call.reject("Not a HotSeat download");
      return;
    }

    File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (dir == null) {
      call.reject("No space to download the update");
      return;
    }
    File file = new File(dir, FILE_NAME);
    // Removes a file left by an earlier update, because downloaded() only checks the fixed name
    // and could otherwise mistake it for this download.
    if (file.exists()) file.delete();

    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) {
      call.reject("Downloads aren't available on this phone");
      return;
    }

    // The receiver is set up before the download is queued, so the completion broadcast can't
    // arrive with nobody listening.
    listenForDownload();
    downloadId =
        manager.enqueue(
            new DownloadManager.Request(uri)
                .setTitle("HotSeat update")
                .setDescription("Downloading the new version of HotSeat")
                .setMimeType(APK_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file)));

    call.resolve();
  }

  private void listenForDownload() {
    // Only one receiver exists per plugin, and it compares against the latest downloadId, so
    // completions of earlier downloads are ignored.
    if (receiver != null) return;

    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            long finished = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (finished != downloadId) return;

            File file = downloaded(finished);

            JSObject result = new JSObject();
            result.put("ok", file != null);
            notifyListeners("downloaded", result);

            if (file != null) openInstaller(file);
          }
        };

    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // Registration takes a different path on API 33 and up, on 26 to 32, and on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().registerReceiver(receiver, filter, 0);
    } else {
      getContext().registerReceiver(receiver, filter, null, null);
    }
  }

  /** Hands the file to Android's own installer, which asks the user to confirm. */
  private void openInstaller(File file) {
    Context context = getContext();

    // canRequestPackageInstalls exists from API 26, and older versions have no per-app install
    // permission to check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !context.getPackageManager().canRequestPackageInstalls()) {
      // Needs the user to allow HotSeat to install apps.
      // Remember the file so we can carry on once they say yes.
      pendingInstall = file;
      Intent settings =
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + context.getPackageName()));
      context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }

    // Cleared so handleOnResume doesn't reopen the installer every time the user returns to the
    // app.
    pendingInstall = null;
    Uri uri =
        FileProvider.getUriForFile(
            context, context.getPackageName() + ".fileprovider", file);
    Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE);
    // The read grant lets the installer open the content URI, and NEW_TASK allows starting it from
    // a context that need not be an activity.
    context.startActivity(
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  private File pendingInstall;

  @Override
  public void handleOnResume() {
    // They may have just come back from granting install permission.
    if (pendingInstall != null && pendingInstall.exists()) {
      // If permission is still missing, pendingInstall stays set and the next resume checks again.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
          || getContext().getPackageManager().canRequestPackageInstalls()) {
        openInstaller(pendingInstall);
      }
    }
  }

  /** The file it downloaded, if any. */
  private File downloaded(long id) {
    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) return null;

    try (Cursor cursor =
        manager.query(new DownloadManager.Query().setFilterById(id))) {
      if (cursor == null || !cursor.moveToFirst()) return null;

      int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      // Anything but success, such as a failed or paused download, yields null, which the receiver
      // reports as ok false.
      if (status != DownloadManager.STATUS_SUCCESSFUL) return null;
    }

    File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    File file = dir == null ? null : new File(dir, FILE_NAME);
    return file != null && file.exists() ? file : null;
  }

  @Override
  public void handleOnDestroy() {
    if (receiver != null) {
      try {
        getContext().unregisterReceiver(receiver);
      } catch (IllegalArgumentException ignored) {
        // Already gone.
      }
      receiver = null;
    }
  }
}
