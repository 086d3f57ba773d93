/*
 * Turns incoming call data into one ringing, call-style notification. show() bails out when the
 * app is already visible or notifications are off. Otherwise it makes sure the ringtone channel
 * exists, tidies the caller name, waits briefly for the caller's photo and posts under a fixed id
 * with Answer, Decline and tap actions. Answer and tap reopen MainActivity at a call URL, while
 * Decline is a broadcast to CallActionReceiver, which calls cancel() on the same id.
 */
package ng.com.hotseat.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Rings the phone for an incoming HotSeat call and shows it like a phone call,
 * with Answer and Decline buttons on the ringing screen.
 */
final class CallRinger {

  static final String CHANNEL_ID = "hotseat_ring";
  /**
   * A single fixed id means a new call replaces any notification still ringing, and cancel()
   * always removes the current one.
   */
  static final int NOTIFICATION_ID = 7001;
  static final String EXTRA_RING = "hotseat_ring";
  static final String EXTRA_URL = "hotseat_url";
  /**
   * Must equal the action CallActionReceiver checks, or Decline does nothing.
   */
  static final String ACTION_DECLINE = "ng.com.hotseat.app.DECLINE_CALL";

  /** How long to ring before the notification times out. */
  private static final long RING_MS = 45_000;

  /** How long to wait for the caller's photo before ringing without it. */
  private static final long PHOTO_WAIT_MS = 700;

  private CallRinger() {}

  public static void cancel(Context context) {
    NotificationManagerCompat.from(context).cancel(null, NOTIFICATION_ID);
  }

  /**
   * Null or blank text gives the fallback, so "   " becomes the fallback. Other text is trimmed
   * and cut to its first 60 characters, so a 75-character name keeps 60.
   */
  private static String clean(String text, String fallback) {
    if (text == null) return fallback;
    String cleaned = text.trim();
    if (cleaned.isEmpty()) return fallback;
    return cleaned.length() > 60 ? cleaned.substring(0, 60) : cleaned;
  }

  private static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // Once the channel exists it is left alone, so the sound and vibration set below only apply
    // where the channel didn't exist yet.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return;

    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Rings for incoming HotSeat calls");
    channel.setShowBadge(false);
    channel.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    channel.enableVibration(true);
    // Starts at once, then gives three one-second buzzes separated by half-second pauses.
    channel.setVibrationPattern(new long[] {0, 1000, 500, 1000, 500, 1000});
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(channel);
  }

  private static Bitmap fetchPhoto(String url) {
    if (url == null || !url.startsWith("https://")) return null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Three-second connect and read limits keep a stalled server from holding the thread long.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      try (InputStream stream = connection.getInputStream()) {
        return BitmapFactory.decodeStream(stream);
      }
    } catch (Exception ignored) {
      // Network and URL errors give null here, and an image that can't be decoded also gives null,
      // from decodeStream.
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static Bitmap fetchPhotoQuickly(String url) {
    if (url == null || !url.startsWith("https://")) return null;
    // A fresh single-thread executor is made per call. show() blocks here for at most about 700
    // ms, even though fetchPhoto itself may take several seconds.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<Bitmap> photo =
          executor.submit(() -> fetchPhoto(url));
      return photo.get(PHOTO_WAIT_MS, TimeUnit.MILLISECONDS);
    } catch (Exception ignored) {
      // Took too long, or failed. Ring without the photo.
      return null;
    } finally {
      // shutdownNow interrupts a fetch that is still running once the wait is over.
      executor.shutdownNow();
    }
  }

  private static PendingIntent openApp(Context context, int requestCode, String url) {
    Intent launch =
        new Intent(context, MainActivity.class)
            .setAction("ng.com.hotseat.app.OPEN_CALL")
            .putExtra(EXTRA_URL, url)
            // A PendingIntent of this app's own marks the launch as the ringer's: no other app can
            // make one in this package's name, where anyone can send a plain true.
            .putExtra(EXTRA_RING, PendingIntent.getBroadcast(context, 0,
                new Intent(context, CallActionReceiver.class), PendingIntent.FLAG_IMMUTABLE))
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Android treats PendingIntents that differ only in extras as the same, so distinct request
    // codes keep the tap and Answer intents apart. FLAG_UPDATE_CURRENT refreshes their extras each
    // time.
    return PendingIntent.getActivity(
        context, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void show(Context context, Map<String, String> data) {
    // If the app is already on screen, the call is already ringing inside it.
    if (MainActivity.isVisible()) return;
    NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
    // With notifications switched off, nothing is built or fetched.
    if (!notifications.areNotificationsEnabled()) return;

    createChannel(context);

    String callerName = clean(data.get("caller_name"), "Someone");
    // May return null, and the notification then goes out without a photo.
    Bitmap photo = fetchPhotoQuickly(data.get("caller_photo"));

    PendingIntent openIntent = openApp(context, 1, "/call");
    PendingIntent answerIntent = openApp(context, 2, "/call?answer=1");
    // Request code 3 is used for the Decline broadcast, and its action is what CallActionReceiver
    // filters on.
    PendingIntent declineIntent =
        PendingIntent.getBroadcast(
            context,
            3,
            new Intent(context, CallActionReceiver.class).setAction(ACTION_DECLINE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    IconCompat photoIcon = photo == null ? null : IconCompat.createWithBitmap(photo);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    builder.setSmallIcon(R.drawable.ic_stat_hotseat);
    builder.setContentTitle(callerName);
    builder.setContentText("Incoming HotSeat video call");
    builder.setCategory(NotificationCompat.CATEGORY_CALL);
    // Maximum priority, public on the lock screen.
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Ongoing, auto-cancel, and alert every time.
    builder.setOngoing(true);
    builder.setAutoCancel(true);
    builder.setOnlyAlertOnce(false);
    builder.setTimeoutAfter(RING_MS);
    builder.setContentIntent(openIntent);
    // Full-screen intent, marked high priority.
    builder.setFullScreenIntent(openIntent, true);

    Person caller = new Person.Builder()
        .setName(callerName)
        .setIcon(photoIcon)
        .setImportant(true)
        .build();
    // An incoming call with Answer and Decline buttons.
    NotificationCompat.CallStyle style =
        NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent);
    builder.setStyle(style);

    // The photo also becomes the large icon, but only when one arrived in time.
    if (photo != null) builder.setLargeIcon(photo);

    Notification notification = builder.build();
    // Keeps the ringtone repeating until the notification goes.
    notification.flags |= Notification.FLAG_INSISTENT;

    try {
      // Posted under NOTIFICATION_ID, replacing any earlier call notification.
      notifications.notify(NOTIFICATION_ID, notification);
    } catch (SecurityException ignored) {
      // Permission was removed between the check above and here.
    }
  }
}
