/*
 * A foreground service turns the screen-capture consent from an ACTION_START intent into a
 * MediaProjection and records through ScreenRecording into a cache file. ACTION_STOP, the
 * notification's stop button, removing the task, requestStop and ScreenRecording's own callback
 * all lead to finish. finish stops the recording on a background thread, copies the file into the
 * shared video collection through MediaStore and reports the outcome to ScreenRecorderPlugin. The
 * static running field is the link from the plugin's static calls to the live instance; it is set
 * only after a successful start and cleared when saving ends or the service is destroyed
 * unfinished.
 */
package ng.com.hotseat.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Owns a recording while it runs, as a foreground service, and saves it when it ends.
 */
public class ScreenRecordService extends Service {

    /** The clip the recording made. */
    public static final class Saved {
        final Uri uri;
        final String name;
        /**
         * The length ScreenRecording.stop returned; bytes is the size of the cache file at save
         * time.
         */
        final long durationMs;
        final long bytes;

        public Saved(Uri uri, String name, long durationMs, long bytes) {
            this.uri = uri;
            this.name = name;
            this.durationMs = durationMs;
            this.bytes = bytes;
        }
    }

    /**
     * ACTION_START carries the consent result, title and sample rate; ACTION_STOP carries nothing
     * and only calls finish.
     */
    static final String ACTION_START = "ng.com.hotseat.app.record.START";
    static final String ACTION_STOP = "ng.com.hotseat.app.record.STOP";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";

    private static final String CHANNEL = "hotseat_recording";
    private static final int NOTIFICATION_ID = 0x100C;
    private static final int LIVE_RED = 0xFFDC2626;

    /**
     * Volatile so static callers on other threads see the instance as soon as it is published or
     * cleared.
     */
    private static volatile ScreenRecordService running;

    private ScreenRecording recording;
    private File file;
    private long startedAt;
    private String title = "HotSeat";
    /**
     * Set once finish begins and never reset, since the service stops afterwards.
     */
    private boolean finishing = false;

    /** Is anything being recorded right now. */
    public static boolean isRecording() {
        ScreenRecordService service = running;
        // Reports false as soon as finish has begun, even while the file is still being copied.
        return service != null && service.recording != null && !service.finishing;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; an existing channel is left as it is.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel =
                new NotificationChannel(CHANNEL, "Screen recording", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows while HotSeat records your screen");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /** Report a start that failed and stop the service. */
    private void fail(String message) {
        // The plugin's held start call is rejected first; startFailed does nothing when no plugin
        // is loaded.
        ScreenRecorderPlugin.startFailed(message);
        stopSelf();
    }

    private synchronized void finish() {
        // A repeat call while saving does nothing; a call with no recording just stops the
        // service, as when ACTION_STOP arrives after a failed start.
        if (finishing || recording == null) {
            if (recording == null) stopSelf();
            return;
        }
        // Set under the lock before the thread starts, so the notification, the plugin and
        // ScreenRecording's callback cannot start two saves.
        finishing = true;
        ScreenRecording working = recording;

        // onStartCommand runs on the main thread, so stopping and copying happen on their own
        // thread.
        new Thread(() -> {
            long duration = working.stop();

            String error = null;
            Saved saved = null;
            // A duration of zero or less means ScreenRecording captured nothing, so no copy is
            // attempted.
            if (duration <= 0) {
                error = "Nothing was recorded.";
            } else {
                saved = save(duration);
                if (saved == null) {
                    error = "The recording couldn\u2019t be saved. Check your phone has space.";
                }
            }
            // The cache file is deleted only after a successful copy.
            if (file != null && file.exists() && saved != null) {
                file.delete();
            }

            // The plugin resolves its held stop call, or emits a "stopped" event when no call is
            // waiting.
            ScreenRecorderPlugin.finished(saved, error);

            // Cleared after reporting so requestStop and writeAudio stop reaching this instance.
            running = null;
            recording = null;
            stopSelf();
        }, "HotSeatRecordingSave").start();
    }

    private static Intent legacyData(Intent intent) {
        // The untyped getter, for releases before Android 13 where the typed overload does not
        // exist.
        return intent.getParcelableExtra(EXTRA_DATA);
    }

    private Notification notification() {
        // Request codes 2 and 3 keep the two PendingIntents distinct; Android 12 and later require
        // a mutability flag.
        PendingIntent tap = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The stop button sends ACTION_STOP back here, which calls finish.
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, ScreenRecordService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setWhen(startedAt) with the chronometer shows the time elapsed since recording began, so
        // startedAt must be set before this runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_hotseat)
                .setColor(LIVE_RED)
                .setContentTitle("Recording \u00b7 " + title)
                .setContentText("Your screen and the room\u2019s sound. Tap to go back.")
                .setWhen(startedAt)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(tap);

        builder.addAction(0, "Stop recording", stop);

        return builder.build();
    }

    /** Stop the running recording, if there is one. */
    public static boolean requestStop() {
        ScreenRecordService service = running;
        if (service == null) return false;
        // finish only sets flags and starts the save thread; true is returned even if saving was
        // already under way.
        service.finish();
        return true;
    }

    private static String safe(String text) {
        // Characters not allowed in file names and control characters become spaces, then runs of
        // whitespace collapse: "Quiz: Round 1/2" gives "Quiz  Round 1 2", then "Quiz Round 1 2".
        String cleaned = text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // Cut to 60 characters and trimmed again in case the cut lands after a space.
        return cleaned.length() > 60 ? cleaned.substring(0, 60).trim() : cleaned;
    }

    /** Copy the finished recording from the cache into Movies/HotSeat. Null if it couldn't be saved. */
    private Saved save(long durationMs) {
        if (file == null || !file.exists() || file.length() == 0) return null;

        // Dots instead of colons keep the name valid; a start at 14:05 gives a stamp ending
        // "14.05". Locale.US keeps the digits ASCII.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(new Date(startedAt));
        String name = "HotSeat " + safe(title) + " " + stamp + ".mp4";

        // Below Android 10 the caller receives null and reports the save error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // MediaStore's relative paths need Android 10.
            return null;
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/HotSeat");
        // A pending entry stays hidden from other apps until it is cleared after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) return null;

            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                // Throwing here sends a missing stream to the catch, which removes the inserted
                // entry.
                if (out == null) throw new IllegalStateException("no output");
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }

            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);

            // The length is read while the cache file still exists; finish deletes it afterwards.
            return new Saved(uri, name, durationMs, file.length());
        } catch (Exception e) {
            // Any failure after the insert removes the unfinished entry so no empty or pending
            // video is left behind.
            if (uri != null) resolver.delete(uri, null, null);
            return null;
        }
    }

    /** Hand a chunk of audio to the running recording, if there is one. */
    public static void writeAudio(byte[] data) {
        ScreenRecordService service = running;
        ScreenRecording working = service == null ? null : service.recording;
        // Audio is dropped when no recording is reachable.
        if (working != null) working.writeAudio(data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        ScreenRecording working = recording;
        // Only an unfinished recording needs stopping here; once finish has begun, its thread owns
        // the stop and the save.
        if (working != null && !finishing) {
            recording = null;
            // Nothing is left running, so requestStop and writeAudio no longer reach this service.
            if (running == this) running = null;
            // No one is here to receive the answer, so there is only the clean-up.
            working.stop();
        }
        // Removes the recording notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls to the branch that stops the service.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            finish();
            return START_NOT_STICKY;
        }

        // A second start is ignored while a recording exists; the service stops itself only when
        // nothing is recording, so a duplicate never ends a running one.
        if (!ACTION_START.equals(action) || recording != null) {
            if (recording == null) stopSelf();
            return START_NOT_STICKY;
        }

        String requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        // A blank title keeps the default.
        if (requestedTitle != null && !requestedTitle.trim().isEmpty()) {
            title = requestedTitle.trim();
        }

        int sampleRate = intent.getIntExtra(EXTRA_SAMPLE_RATE, 48000);
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(EXTRA_DATA, Intent.class)
                : legacyData(intent);

        // Must precede the notification, which shows time from startedAt, and the cache file name.
        startedAt = System.currentTimeMillis();

        createChannel();

        // The media projection foreground type exists from Android 10 on.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0;

        // The foreground service with the media projection type must be running before
        // getMediaProjection is called on recent Android versions.
        try {
            Notification first = notification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, first, type);
            } else {
                startForeground(NOTIFICATION_ID, first);
            }
        } catch (RuntimeException e) {
            // Android may refuse to start the foreground service; report it rather than crash.
            fail("Android didn\u2019t let the recording start. Try again.");
            return START_NOT_STICKY;
        }

        MediaProjection projection = null;
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (manager != null && data != null) {
            projection = manager.getMediaProjection(resultCode, data);
        }
        // A missing manager, missing consent data or a refused projection all end in the same
        // failure report.
        if (projection == null) {
            fail("Android didn\u2019t share the screen. Try again.");
            return START_NOT_STICKY;
        }

        // Record into the cache first; save() copies the file out when the recording ends.
        try {
            File directory = new File(getCacheDir(), "recordings");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("no folder");
            // The start time in the name gives each recording its own cache file.
            file = new File(directory, "recording-" + startedAt + ".mp4");

            // Passing finish lets ScreenRecording end the recording itself through the same save
            // path.
            recording = new ScreenRecording(this, projection, sampleRate, file, this::finish);
            recording.start();
        } catch (Exception e) {
            // Release whatever was set up before reporting the failure.
            if (recording != null) recording.stop();
            recording = null;
            try {
                projection.stop();
            } catch (RuntimeException ignored) {
            }
            fail("This phone couldn\u2019t record its screen.");
            return START_NOT_STICKY;
        }

        // Published only now, so isRecording stays false until the start has fully succeeded.
        running = this;
        // The plugin resolves the held start call with this time and keeps the screen on.
        ScreenRecorderPlugin.started(startedAt);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping HotSeat away stops the recording and saves it.
        finish();
        // finish has already handed the stop and save to its own thread before the default
        // handling runs.
        super.onTaskRemoved(rootIntent);
    }
}
