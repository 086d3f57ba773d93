package ng.com.hotseat.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps the app alive during a live call or room with a foreground service,
 * and holds CPU + Wi-Fi locks for the whole live session. Nothing is captured
 * here (the web page does that); the service only keeps Android from treating
 * the app as a background app.
 */
public class LiveSessionService extends Service {

    static final String ACTION_START = "ng.com.hotseat.app.live.START";
    static final String ACTION_LEAVE = "ng.com.hotseat.app.live.LEAVE";
    static final String EXTRA_TITLE = "title";

    private static final String CHANNEL = "hotseat_in_live";
    private static final int NOTIFICATION_ID = 4107;
    private static final int LIVE_RED = 0xFFDC2626;
    private static final long LOCK_TIMEOUT_MS = 6L * 60L * 60L * 1000L; // self-expiring safety net
    private long startedAt = 0;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();

        if (ACTION_LEAVE.equals(action)) {
            LiveSessionPlugin.leaveFromNotification();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!ACTION_START.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null || title.trim().isEmpty()) {
            title = "HotSeat";
        }

        // The notification's clock counts from the first start only.
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }

        createChannel();

        // Ask with media playback plus the granted mic and camera types, then fall
        // back to playback plus mic, and finally plain media playback.
        int audioCamera = 0;
        int audio = 0;
        int playback = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioCamera = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (granted(Manifest.permission.RECORD_AUDIO)) {
                    audioCamera |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                audio = audioCamera;
                if (granted(Manifest.permission.CAMERA)) {
                    audioCamera |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
            } else {
                audio = audioCamera;
            }
            playback = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }

        // Start in the foreground with the first type Android accepts, then take
        // the CPU + Wi-Fi locks. If no type is accepted, stop.
        int[] types = new int[] { audioCamera, audio, playback };
        boolean started = false;
        for (int type : types) {
            try {
                Notification notification = notification(title);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, type);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                started = true;
                break;
            } catch (RuntimeException ignored) {
                // This type was rejected — try the next, smaller one.
            }
        }

        if (!started) {
            stopSelf();
            return START_NOT_STICKY;
        }

        holdLocks();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The app's task was swiped away — stop the service too.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        releaseLocks();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /// Holds the CPU awake and the Wi-Fi radio in a high-performance mode for the
    /// live session. The wake lock self-expires after [LOCK_TIMEOUT_MS]; both are
    /// released in [onDestroy].
    private void holdLocks() {
        try {
            if (wakeLock == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power != null) {
                    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HotSeat:live");
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null) {
                wakeLock.acquire(LOCK_TIMEOUT_MS);
            }
            if (wifiLock == null) {
                WifiManager wifi = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                if (wifi != null) {
                    wifiLock = wifi.createWifiLock(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "HotSeat:live");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (RuntimeException ignored) {
            // Missing wake/Wi-Fi permission or a broken radio — never crash the call.
        }
    }

    private void releaseLocks() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private Notification notification(String title) {
        PendingIntent open = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            ),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent leave = PendingIntent.getService(
            this,
            1,
            new Intent(this, LiveSessionService.class).setAction(ACTION_LEAVE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setSmallIcon(R.drawable.ic_stat_hotseat);
        builder.setColor(LIVE_RED);
        // Colorized in that red.
        builder.setColorized(true);
        builder.setContentTitle("Live now · " + title);
        builder.setContentText("You’re in the room. Tap to go back.");
        builder.setWhen(startedAt);
        // Show the time as a running chronometer.
        builder.setShowWhen(true);
        builder.setUsesChronometer(true);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Shown on the lock screen; never sensitive content here.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Shown at once rather than deferred.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        builder.setContentIntent(open);
        // Leaving the room from the notification.
        builder.addAction(0, "Leave", leave);

        return builder.build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        if (
            manager.getNotificationChannel(
                CHANNEL
            ) !=
            null
        ) {
            return;
        }

        NotificationChannel channel =
            new NotificationChannel(CHANNEL, "Live sessions", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows while you’re in a live room");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
