package ng.com.hotseat.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Records the screen together with HotSeat's own sound.
 *
 * <p>The consent dialog comes from the system and shows the user exactly what they are agreeing
 * to.
 */
@CapacitorPlugin(name = "ScreenRecorder")
public class ScreenRecorderPlugin extends Plugin {

    /** The running plugin, so the service can report back. */
    private static ScreenRecorderPlugin current;

    /** The recording's start is answered when the projection arrives, not when start was called. */
    private PluginCall pendingStart;
    /** And its finish is answered once the file is actually written. */
    private PluginCall pendingStop;

    /** The last saved clip, so it can be shared. */
    private Uri lastSaved;

    /** The service reports a finished recording. */
    public static void finished(ScreenRecordService.Saved saved, String error) {
        // This runs on the save thread. With no plugin loaded, the result is dropped.
        ScreenRecorderPlugin plugin = current;
        if (plugin == null) return;
        plugin.keepScreenOn(false);

        JSObject event = new JSObject();
        if (saved != null) {
            plugin.lastSaved = saved.uri;
            event.put("saved", true);
            event.put("name", saved.name);
            event.put("durationMs", saved.durationMs);
            event.put("bytes", saved.bytes);
        } else {
            event.put("saved", false);
            event.put("error", error == null ? "The recording couldn\u2019t be saved." : error);
        }

        // An answer to stop() goes to that call. A recording ended any other way, such as the
        // notification button, a swipe-away or the recording ending itself, is reported as a
        // "stopped" event.
        PluginCall call = plugin.pendingStop;
        plugin.pendingStop = null;
        if (call != null) {
            call.resolve(event);
        } else {
            plugin.notifyListeners("stopped", event);
        }
    }

    /** The service reports that the recording runs: the held start call gets {startedAt}. */
    public static void started(long startedAt) {
        ScreenRecorderPlugin plugin = current;
        if (plugin == null) return;
        plugin.keepScreenOn(true);
        PluginCall call = plugin.pendingStart;
        plugin.pendingStart = null;
        if (call != null) call.resolve(new JSObject().put("startedAt", startedAt));
    }

    /** The service reports a start that failed: the held start call is rejected. */
    public static void startFailed(String message) {
        ScreenRecorderPlugin plugin = current;
        if (plugin == null) return;
        PluginCall call = plugin.pendingStart;
        plugin.pendingStart = null;
        if (call != null) call.reject(message, "FAILED");
    }

    /** Keep the phone awake while the recording runs. */
    private void keepScreenOn(boolean on) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /** The answer to the consent dialog: on yes, give the projection to the service and let it run. */
    @ActivityCallback
    private void onConsent(PluginCall call, ActivityResult result) {
        if (call == null) return;

        Intent data = result.getData();
        int code = result.getResultCode();

        if (code != Activity.RESULT_OK || data == null) {
            call.reject("Recording was cancelled.", "CANCELLED");
            return;
        }

        // Held before the service is started, so that start() answers BUSY in the meantime.
        pendingStart = call;

        Intent intent = new Intent(getContext(), ScreenRecordService.class)
                .setAction(ScreenRecordService.ACTION_START)
                .putExtra(ScreenRecordService.EXTRA_RESULT_CODE, code)
                .putExtra(ScreenRecordService.EXTRA_DATA, data)
                .putExtra(ScreenRecordService.EXTRA_TITLE, call.getString("title", "HotSeat"))
                .putExtra(ScreenRecordService.EXTRA_SAMPLE_RATE, clampRate(call.getInt("sampleRate", 48000)));

        try {
            Context context = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // Android may refuse to start the service.
            pendingStart = null;
            call.reject("Android didn\u2019t let the recording start. Try again.", "FAILED");
        }
    }

    @Override
    public void handleOnDestroy() {
        // After the plugin is gone, nothing could answer or stop the recording.
        if (ScreenRecordService.isRecording()) {
            // Do not leave a recording running that nothing can ever stop.
            ScreenRecordService.requestStop();
        }
        // Cleared only if no newer instance has replaced it.
        if (current == this) current = null;
    }

    /** Whether recording exists here at all, so the button is only offered when it can work. */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Android 10 matches the minimum that start() and save() need.
        result.put("available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        result.put("recording", ScreenRecordService.isRecording());
        call.resolve(result);
    }

    @Override
    public void load() {
        current = this;
    }

    /** A base64 chunk of audio from the page for the recording. A chunk that doesn't decode is
     *  dropped. */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void pushAudio(PluginCall call) {
        String data = call.getString("data");
        if (data != null && !data.isEmpty()) {
            try {
                // Base64.decode throws IllegalArgumentException on bad input, which is why the
                // chunk is dropped. With RETURN_NONE the call is never resolved.
                ScreenRecordService.writeAudio(Base64.decode(data, Base64.NO_WRAP));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Share the last saved recording. */
    @PluginMethod
    public void share(PluginCall call) {
        // lastSaved is kept only in this instance's memory and is lost with it.
        if (lastSaved == null) {
            call.reject("There\u2019s no recording to share.", "NOTHING");
            return;
        }
        // The read grant lets the receiving app open the MediaStore uri.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, lastSaved)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, "Share recording");
        // NEW_TASK is needed because getContext() need not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Screen recording needs Android 10 or newer.", "UNSUPPORTED");
            return;
        }
        if (ScreenRecordService.isRecording() || pendingStart != null) {
            call.reject("A recording is already running.", "BUSY");
            return;
        }

        MediaProjectionManager manager =
                (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            call.reject("This phone can\u2019t record its screen.", "UNSUPPORTED");
            return;
        }

        startActivityForResult(call, manager.createScreenCaptureIntent(), "onConsent");
    }

    /** Stop the recording; the call is answered once the recording has been saved. */
    @PluginMethod
    public void stop(PluginCall call) {
        // isRecording turns false as soon as finishing starts, so only the first stop call is held
        // and later ones are rejected.
        if (!ScreenRecordService.isRecording()) {
            call.reject("Nothing is being recorded.", "NOT_RECORDING");
            return;
        }
        pendingStop = call;
        ScreenRecordService.requestStop();
    }

    private static int clampRate(int requested) {
        // Only 44.1 kHz and 48 kHz are accepted; anything else falls back to 48 kHz.
        return requested == 44100 || requested == 48000 ? requested : 48000;
    }

}
