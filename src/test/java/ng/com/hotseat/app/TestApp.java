package ng.com.hotseat.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity as the host starts it, and the web page's side of Capacitor's bridge: calls go in
 * as the page posts them, answers and events come back as the fromNative scripts the WebView runs.
 */
final class TestApp implements AutoCloseable {
  /** Every script the WebView evaluates, in order: Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    static final List<String> evaluated = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  static final String SITE = "https://www.liveroom.example";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private final MessageHandler bridge;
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
    Scripts.evaluated.clear();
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
      idle();
      JSONObject found = find(callbackId, true);
      if (found != null) return found;
      sleep(5);
    }
    throw new AssertionError("no answer for " + callbackId);
  }

  /** Whether a message for callbackId has arrived (it is left in place). */
  boolean has(String callbackId) {
    idle();
    return find(callbackId, false) != null;
  }

  private static JSONObject find(String callbackId, boolean take) {
    String prefix = "window.Capacitor.fromNative(";
    for (String script : Scripts.evaluated) {
      if (!script.startsWith(prefix)) continue;
      try {
        JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (!callbackId.equals(message.optString("callbackId"))) continue;
        if (take) Scripts.evaluated.remove(script);
        return message;
      } catch (Exception e) {
        throw new AssertionError(script, e);
      }
    }
    return null;
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A push as Play services hands it over, to the messaging service the host made. */
  static void push(String... keysAndValues) {
    Bundle data = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
    Robolectric.setupService(HotSeatMessagingService.class).onMessageReceived(new RemoteMessage(data));
  }

  /** The notification's button with this title. */
  static Notification.Action action(Notification notification, String title) {
    for (Notification.Action action : notification.actions) {
      if (title.contentEquals(action.title)) return action;
    }
    throw new AssertionError("no " + title);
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
