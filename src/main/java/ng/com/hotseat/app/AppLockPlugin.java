/*
 * Exposes the lock to the web layer. status reports whether a lock can be used and whether it is
 * on. setEnabled changes the stored flag only after the user passes the system prompt, then
 * resolves with the new state.
 */
package ng.com.hotseat.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the website switch the lock on and off, and asks whether it's possible
 * at all.
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  /** Is there a lock (fingerprint, face, or a pattern) to ask for? */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("available", AppLock.available(getContext()));
    result.put("enabled", AppLock.enabled(getContext()));
    call.resolve(result);
  }

  /** Turn the lock on or off, but only after the phone lock knows it's you. */
  @PluginMethod
  public void setEnabled(PluginCall call) {
    // Boolean.TRUE.equals treats a null value as false, so anything but an explicit true turns the
    // lock off.
    boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    if (on && !AppLock.available(getContext())) {
      call.reject("Set up a screen lock, fingerprint or face on this phone first.");
      return;
    }
    // Turning off a lock that is already off needs no prompt, but turning it on while it is
    // already on still prompts.
    if (!on && !AppLock.enabled(getContext())) {
      call.resolve(new JSObject().put("enabled", false));
      return;
    }
    // The prompt belongs on the UI thread.
    getActivity()
        .runOnUiThread(
            () ->
                AppLock.prompt(
                    getActivity(),
                    on ? "Turn on the HotSeat lock" : "Turn off the HotSeat lock",
                    success -> onUnlockResult(call, on, success)));
  }

  private void onUnlockResult(PluginCall call, boolean on, boolean success) {
    // A failed or cancelled prompt rejects and leaves the stored flag as it was.
    if (!success) {
      call.reject("Not unlocked");
      return;
    }
    AppLock.setEnabled(getContext(), on);
    // They just proved it's them.
    MainActivity.markUnlocked();
    call.resolve(new JSObject().put("enabled", on));
  }
}
