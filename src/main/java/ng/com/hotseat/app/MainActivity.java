package ng.com.hotseat.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app is the site in a WebView. The native bits here are the lock cover,
 * incoming links, calls, chats and shares, and the small picture-in-picture
 * window for live rooms.
 */
public class MainActivity extends BridgeActivity {

    private static final String HOME = "https://www.liveroom.example";

    /** Whether HotSeat is on screen. */
    private static volatile boolean visible = false;

    public static boolean isVisible() {
        return visible;
    }

    /// The path a chat notification asks to open (e.g. "/groups/fashion-room").
    static final String EXTRA_OPEN_PATH = "hotseat_open_path";

    /// The whole lock cover (background + the Unlock button), created the
    /// first time it is shown and pinned over the page.
    private FrameLayout lockCover;

    /// True once this process has unlocked the app. `static` survives this
    /// Activity being recreated, but not the process being killed.
    private static volatile boolean unlocked = false;

    /// When the app last left the foreground (or was unlocked). Within
    /// [GRACE_MS] of it, an unlocked app shows again without asking.
    private static volatile long leftAt = 0;

    private static final long GRACE_MS = AppLock.GRACE_MS;

    /// True while a live call or room is showing; drives the small window.
    private static volatile boolean liveRoom = false;

    /// Marks whether a live call or room is showing and updates the small
    /// window's settings to match.
    public static void setLiveRoom(Activity activity, boolean live) {
        liveRoom = live;
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).updatePip());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LiveSessionPlugin.class);
        registerPlugin(AppLockPlugin.class);
        registerPlugin(ShareInPlugin.class);
        registerPlugin(CallScreenPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        // In-room screen recording.
        registerPlugin(ScreenRecorderPlugin.class);
        // The Play build tells the site apart by its user agent; the bridge is built from config.
        if (BuildConfig.PLAY_STORE) {
            useConfigWithAgentSuffix(" Play");
        }
        super.onCreate(savedInstanceState);
        smoothScrolling();

        // A link tapped from another app arrives with the app cold — route it
        // to its page directly rather than always opening on the home page.
        // A link tapped while the app was open arrives via onNewIntent, which
        // routes the same way.
        openLink(getIntent());
        // A call answered from the ringer opens its call page.
        openCall(getIntent());
        // A chat notification opens its group chat.
        openChat(getIntent());
        // Something shared into the app opens the share screen.
        openShare(getIntent());
        // While inside the app, back goes back a page in the WebView first,
        // and only then leaves the app — never straight out on one stray tap.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() == null ? null : getBridge().getWebView();

                // Sitting on the lock screen, BACK means "leave the app" and nothing else —
                // otherwise it would step back through the history behind the cover.
                if (lockCover != null && lockCover.getVisibility() == View.VISIBLE) {
                    moveTaskToBack(true);
                } else if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A notification tapped, or a link followed, while HotSeat is open
        // arrives here rather than via onCreate.
        openLink(intent);
        openCall(intent);
        openChat(intent);
        openShare(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        visible = true;

        // Back on screen: stop any ringing call alert.
        CallRinger.cancel(this);

        // Raise the lock if it's on and the grace window has passed.
        lockIfNeeded();

        // Clear chat notifications, so nothing is waiting when you return.
        ChatNotifier.clearAll(this);
    }

    @Override
    public void onPause() {
        visible = false;
        boolean inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();

        // Going into the small window, or out for the lock's own system sheet,
        // doesn't count as leaving.
        if (!AppLock.busy && !inPip) {
            leftAt = System.currentTimeMillis();

            // Cover the page as it leaves, with no Unlock button showing.
            if (AppLock.enabled(this)) {
                showCover(false);
            }
        }

        super.onPause();
    }

    /** Tell the live session when the small window opens or closes. */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig);
        LiveSessionPlugin.pipChanged(isInPipMode);
    }

    private void useConfigWithAgentSuffix(String suffix) {
        try {
            JSONObject parsedConfig;

            try (InputStream input = getAssets().open("capacitor.config.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                parsedConfig = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }

            JSONObject android = parsedConfig.optJSONObject("android");
            if (android == null) {
                android = new JSONObject();
                parsedConfig.put("android", android);
            }
            String current = android.optString("appendUserAgent", "HotSeatAndroid");
            android.put("appendUserAgent", current + suffix);

            // CapConfig.loadFromFile is handed the config's DIRECTORY, not the file.
            File customDir = new File(getFilesDir(), "capacitor-play");
            if (!customDir.exists() && !customDir.mkdirs()) {
                throw new IllegalStateException("can't create " + customDir);
            }

            try (FileOutputStream output = new FileOutputStream(new File(customDir, "capacitor.config.json"))) {
                output.write(parsedConfig.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Replaces the config the bridge is built with.
            config = CapConfig.loadFromFile(this, customDir.getAbsolutePath());
        } catch (Exception error) {
            Logger.error("HotSeat", "Couldn't add the Play suffix to the user agent", error);
        }
    }

    private void smoothScrolling() {
        try {
            WebView webView = getBridge() == null ? null : getBridge().getWebView();
            if (webView != null) {
                // Raster the parts of the page just off screen ahead of time so
                // scrolling moves instead of redrawing.
                webView.getSettings().setOffscreenPreRaster(true);
            }
        } catch (RuntimeException error) {
            Logger.error("HotSeat", "Couldn't switch on drawing ahead", error);
        }
    }

    /** A link to the site arrived — load it in the WebView. */
    private void openLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())) {
            return;
        }
        // Only our own site's links are loaded.
        String host = uri.getHost();
        if (!"liveroom.example".equals(host) && !"www.liveroom.example".equals(host)) {
            return;
        }

        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        String destination = HOME
            + (path == null ? "/" : path)
            + (query == null ? "" : "?" + query);

        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            webView.loadUrl(destination);
        }
    }

    /** A shared photo or caption — open the share-in screen so it can be sent. */
    private void openShare(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }

        String type = intent.getType();
        if (type == null) {
            return;
        }

        if (type.startsWith("text/")) {
            String caption = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (caption == null || caption.trim().isEmpty()) {
                return;
            }
            ShareInPlugin.setText(caption);
            showShareScreen();
            return;
        } else if (!type.startsWith("image/")) {
            return;
        }

        final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
            : intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null) {
            return;
        }

        // Compressing a camera-roll image takes a moment — do it off the UI thread.
        new Thread(() -> {
            byte[] imageData = ShareInPlugin.shrink(getApplicationContext(), uri);
            if (imageData == null) {
                return;
            }

            ShareInPlugin.setImage(imageData);
            runOnUiThread(this::showShareScreen);
        }).start();
    }

    private void showShareScreen() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            webView.loadUrl(HOME + "/share");
        }
    }

    /// An incoming call was opened from its ringer — show it over the lock
    /// screen and load its call page.
    private void openCall(Intent intent) {
        // Only the ringer's own PendingIntent counts: another app can start this
        // screen with any extras, but can't make a PendingIntent in our name.
        Object ring = intent == null ? null : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(CallRinger.EXTRA_RING, PendingIntent.class)
            : intent.getParcelableExtra(CallRinger.EXTRA_RING);
        boolean fromRing = ring instanceof PendingIntent
            && getPackageName().equals(((PendingIntent) ring).getCreatorPackage());
        // Opened from the ringer: count the app as unlocked so the lock doesn't
        // cover the call.
        if (fromRing) {
            markUnlocked();
        }

        // Show over the lock screen and wake the screen only for a ringing call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(fromRing);
            setTurnScreenOn(fromRing);
        }

        String callUrl = intent == null ? null : intent.getStringExtra(CallRinger.EXTRA_URL);

        // Only a path on our own site: it must start with "/" but not "//".
        if (fromRing && callUrl != null && callUrl.startsWith("/")
            && !callUrl.startsWith("//") && getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().loadUrl(HOME + callUrl);
        }
    }

    /** A chat notification opens a known group chat route, not a call shortcut. */
    private void openChat(Intent intent) {
        if (intent == null || !ChatNotifier.ACTION_OPEN.equals(intent.getAction())) {
            return;
        }

        String path = intent.getStringExtra(EXTRA_OPEN_PATH);
        if (path == null || !path.matches("/groups/[a-z0-9-]{2,40}")) {
            return;
        }

        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            webView.loadUrl(HOME + path);
        }
    }

    private boolean canPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void updatePip() {
        if (!canPip()) return;
        try {
            setPictureInPictureParams(pipParams());
        } catch (RuntimeException e) {
            Logger.error("HotSeat", "Couldn't set up the small window", e);
        }
    }

    /// The small window's settings: a 9:16 portrait frame, and on Android 12+
    /// a setting that follows whether a live room is showing.
    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(9, 16));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(liveRoom);
        }
        return builder.build();
    }

    /** Leaving the app during a live room before Android 12 — open the small window so the call carries on. */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (
            liveRoom &&
            canPip() &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            !isInPictureInPictureMode()
        ) {
            try {
                enterPictureInPictureMode(pipParams());
            } catch (RuntimeException e) {
                // Never let a PiP hiccup stop the leave from happening.
                Logger.error("HotSeat", "Couldn't open the small window", e);
            }
        }
    }

    /// Takes the lock cover down, if there is one.
    private void hideCover() {
        if (lockCover != null) {
            lockCover.setVisibility(View.GONE);
        }
    }

    /// Raises the lock cover and asks to unlock, unless the lock is off, its
    /// own system sheet is up, or the app was unlocked and left less than
    /// [GRACE_MS] ago.
    private void lockIfNeeded() {
        if (!AppLock.enabled(this)) {
            hideCover();
            return;
        }
        if (AppLock.busy) {
            // Our own system sheet is up; its callback decides.
            return;
        }

        // Unlocked in this process and back inside the grace window: open
        // cleanly. Otherwise lock again and ask.
        if (!unlocked || System.currentTimeMillis() - leftAt > GRACE_MS) {
            unlocked = false;
            showCover(true);
            askToUnlock();
        } else {
            hideCover();
        }
    }

    /// Ask to get back in, and open the page once the answer is yes — shared
    /// by lockIfNeeded and the cover's Unlock button.
    private void askToUnlock() {
        AppLock.prompt(this, "Unlock HotSeat", this::onUnlockResult);
    }

    /** Unlocked: take the cover down and reveal the page under it. */
    private void onUnlockResult(boolean ok) {
        if (ok) {
            markUnlocked();
            hideCover();
        }
    }

    /// Puts the lock cover up; [enabled] shows its Unlock button.
    private void showCover(boolean enabled) {
        if (lockCover == null) {
            lockCover = new FrameLayout(this);
            lockCover.setBackgroundColor(0xFF0B0B12);
            // Grab every touch it covers: a lock with holes in it isn't a
            // lock.
            lockCover.setClickable(true);

            LinearLayout stack = new LinearLayout(this);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView title = new TextView(this);
            title.setText("HotSeat is locked");
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(22);
            title.setGravity(Gravity.CENTER);

            Button unlock = new Button(this);
            unlock.setTag("unlock");
            unlock.setText("Unlock");
            unlock.setOnClickListener(v -> askToUnlock());

            stack.addView(title);
            stack.addView(unlock);

            lockCover.addView(
                stack,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            );

            // Built once and then only shown or hidden, raised above the page.
            addContentView(
                lockCover,
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );

            lockCover.setElevation(1000f);
        }
        // Hidden while leaving the app, shown when asking to unlock.
        View button = lockCover.findViewWithTag("unlock");
        if (button != null) {
            button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
        lockCover.setVisibility(View.VISIBLE);
    }

    public static void markUnlocked() {
        unlocked = true;
        leftAt = System.currentTimeMillis();
    }
}
