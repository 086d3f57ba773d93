package ng.com.hotseat.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity as the host starts it, and the web page's side of Capacitor's bridge: calls go in
 * as the page posts them, answers and events come back as the fromNative scripts the WebView runs.
 */
final class TestApp implements AutoCloseable {
  static final String SITE = "https://www.liveroom.example";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private final MessageHandler bridge;
  private final List<JSONObject> messages = new ArrayList<>();
  private String lastScript;
  private int nextId = 1;

  private TestApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Launches MainActivity with intent (the launcher's when null) and brings it to the front. */
  static TestApp launch(Intent intent) {
    freshProcess();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    if (intent == null) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    TestApp app = new TestApp(Robolectric.buildActivity(MainActivity.class, intent).setup());
    app.idle();
    return app;
  }

  /** Each test starts as a new process would: the app's statics as they are at first. */
  static void freshProcess() {
    ReflectionHelpers.setStaticField(MainActivity.class, "visible", false);
    ReflectionHelpers.setStaticField(MainActivity.class, "unlocked", false);
    ReflectionHelpers.setStaticField(MainActivity.class, "leftAt", 0L);
    ReflectionHelpers.setStaticField(MainActivity.class, "liveRoom", false);
    AppLock.busy = false;
  }

  String loadedUrl() {
    idle();
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** The page calls a plugin method; returns the callback id its answer comes back under. */
  String send(String plugin, String method, String options) {
    String id = "test" + nextId++;
    bridge.postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + (options == null ? "{}" : options) + "}");
    return id;
  }

  /** The page calls a plugin method and waits for its answer. */
  JSONObject call(String plugin, String method, String options) {
    return next(send(plugin, method, options));
  }

  /** The page listens for a plugin's event; returns the id its events come back under. */
  String listen(String plugin, String event) {
    String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    // addListener answers only with events; a call after it on the same plugin thread is answered
    // once the listener is in place.
    call(plugin, "checkPermissions", null);
    return id;
  }

  /** The next message for callbackId, as the page gets it: {success, data | error}. */
  JSONObject next(String callbackId) {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      JSONObject found = take(callbackId);
      if (found != null) return found;
      if (!runOne()) sleep(5);
    }
    throw new AssertionError("no answer for " + callbackId);
  }

  /** Whether a message for callbackId has arrived (it is left in place). */
  boolean has(String callbackId) {
    idle();
    for (JSONObject message : messages) {
      if (callbackId.equals(message.optString("callbackId"))) return true;
    }
    return false;
  }

  private JSONObject take(String callbackId) {
    for (JSONObject message : messages) {
      if (callbackId.equals(message.optString("callbackId"))) {
        messages.remove(message);
        return message;
      }
    }
    return null;
  }

  /** Runs the main looper's tasks one at a time, so no script the WebView evaluates is missed. */
  void idle() {
    while (runOne()) {}
  }

  private boolean runOne() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    if (looper.isIdle()) return false;
    looper.runOneTask();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script != null && script != lastScript) {
      lastScript = script;
      String prefix = "window.Capacitor.fromNative(";
      if (script.startsWith(prefix)) {
        try {
          messages.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        } catch (Exception e) {
          throw new AssertionError(script, e);
        }
      }
    }
    return true;
  }

  /** A push as Play services hands it over, to the messaging service the host made. */
  static void push(String... keysAndValues) {
    Bundle data = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
    Robolectric.setupService(HotSeatMessagingService.class).onMessageReceived(new RemoteMessage(data));
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Leaves the app the way the user does, so nothing of it stays on screen for the next test. */
  @Override
  public void close() {
    controller.pause().stop().destroy();
    idle();
  }
}
