package ng.com.hotseat.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Starts and stops the live session service when the user joins and leaves a
 * live room, and forwards its events to the web layer.
 */
@CapacitorPlugin(name = "LiveSession")
public class LiveSessionPlugin extends Plugin {
    // The loaded instance, so the notification and picture-in-picture changes
    // can reach the web layer from outside the plugin.
    private static LiveSessionPlugin current;

    @PluginMethod
    public void start(PluginCall call) {
        // The permission request is asynchronous, and the service starts without waiting for the
        // answer.
        askForHeadsets();
        Intent intent = new Intent(getContext(), LiveSessionService.class)
                .setAction(LiveSessionService.ACTION_START)
                .putExtra(LiveSessionService.EXTRA_TITLE, call.getString("title", "HotSeat"));
        try {
            Context context = getContext();
            // On Android 8+ a service started this way must call startForeground within a few
            // seconds, or the system stops the app. Either start call can throw, for instance when
            // starting from the background isn't allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            MainActivity.setLiveRoom(getActivity(), true);
            call.resolve();
        } catch (RuntimeException e) {
            // The promise comes back rejected so the web side can unwind.
            call.reject("The live notification couldn't start", e);
        }
    }

    /** The user left the live room: the service and the small window's auto-enter end. */
    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LiveSessionService.class));
        MainActivity.setLiveRoom(getActivity(), false);
        call.resolve();
    }

    @Override
    public void load() {
        // Each load replaces the static reference, so the newest instance receives the leave and
        // pip events.
        current = this;
    }

    @Override
    public void handleOnDestroy() {
        getContext().stopService(new Intent(getContext(), LiveSessionService.class));
        MainActivity.setLiveRoom(getActivity(), false);
        // Cleared only if no newer instance has taken over.
        if (current == this) current = null;
    }

    /** Asks for the Bluetooth connect permission so headsets can be used. */
    private void askForHeadsets() {
        // Bluetooth connect permission on Android 12+ only; below that there
        // is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Without an activity there is nothing to show the request from.
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4711);
    }

    public static void leaveFromNotification() {
        LiveSessionPlugin plugin = current;
        // Does nothing while no plugin is loaded.
        if (plugin != null) plugin.notifyListeners("leave", new JSObject());
    }

    /** Called on entering and leaving picture-in-picture. */
    public static void pipChanged(boolean active) {
        LiveSessionPlugin plugin = current;
        // The change is dropped while no plugin is loaded.
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("active", active);
        plugin.notifyListeners("pip", data);
    }

}
