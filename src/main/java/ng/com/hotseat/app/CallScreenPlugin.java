/*
 * Lets the web layer check and request the full-screen alert permission that the ringing call
 * screen relies on. status() reports allowed as true below Android 14. openSettings() tries the
 * most specific settings screen first and falls back to broader ones.
 */
package ng.com.hotseat.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports whether the "show as a full-screen alert" permission is granted, and
 * sends the user to the place that grants it.
 */
@CapacitorPlugin(name = "CallScreen")
public class CallScreenPlugin extends Plugin {

  @PluginMethod
  public void status(PluginCall call) {
    // Only Android 14 added this permission, and it only matters on 14+.
    boolean allowed = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      NotificationManager manager =
          getContext().getSystemService(NotificationManager.class);
      // A missing NotificationManager counts as not allowed.
      allowed = manager != null && manager.canUseFullScreenIntent();
    }

    JSObject result = new JSObject();
    result.put("allowed", allowed);
    call.resolve(result);
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    String packageName = getContext().getPackageName();

    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Opens straight on this app's toggle.
      intent =
          new Intent(
              Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
              Uri.parse("package:" + packageName));
    } else {
      // Below Android 14 the closest screen is the app's notification settings.
      intent =
          new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
    }

    try {
      getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      // Fall back to the app's details page.
      try {
        // Reached when the first screen can't be started, and a failure here is ignored too.
        getContext()
            .startActivity(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception ignored) {
      }
    }

    // Resolves whether or not any screen opened, so the caller learns the outcome only by calling
    // status() again.
    call.resolve();
  }
}
