package ng.com.hotseat.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message banners: one notification per conversation, new lines
 * appending to the same banner, Reply and Mark as read actions, and a group
 * summary holding the banners together.
 *
 * History is kept per conversation so a reply can rebuild the whole thread
 * from local storage, without a network round-trip.
 */
final class ChatNotifier {
    static final String CHANNEL_ID = "hotseat_chat";
    static final String GROUP_KEY = "ng.com.hotseat.app.CHATS";
    static final String ACTION_OPEN = "ng.com.hotseat.app.OPEN_CHAT";
    static final String ACTION_REPLY = "ng.com.hotseat.app.CHAT_REPLY";
    static final String ACTION_DISMISSED = "ng.com.hotseat.app.CHAT_DISMISSED";
    // The "Mark as read" button.
    static final String ACTION_READ = "ng.com.hotseat.app.CHAT_READ";
    static final String EXTRA_SLUG = "hotseat_slug";
    static final String EXTRA_GROUP = "hotseat_group_id";
    static final String KEY_REPLY = "hotseat_reply";

    private static final String PREFS = "hotseat_chat_alerts";
    /**
     * At most KEEP lines are stored per conversation. append drops the older ones.
     */
    private static final int KEEP = 7;
    /**
     * This is below the range notificationId returns, which starts at 10000, so the summary never
     * shares an id with a conversation banner.
     */
    static final int SUMMARY_ID = 7100;

    private ChatNotifier() {}

    /**
     * Adds the outcome of a reply to the stored thread and reposts the banner:
     * the sent line on success, a failure note otherwise.
     */
    public static void afterReply(Context context, String groupId, String yourLine, boolean delivered) {
        // Without "mine", the failure note is shown as a line from "HotSeat", not as the user's
        // own. Any exception drops the update and leaves the banner as it was.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray history = history(prefs, groupId);
            JSONObject next = new JSONObject();
            // No server id for a line added here.
            next.put("id", "");
            next.put("at", System.currentTimeMillis());
            if (delivered) {
                next.put("mine", true);
                next.put("who", "You");
                next.put("text", yourLine);
            } else {
                next.put("who", "HotSeat");
                next.put("text", "Your reply wasn't sent. Tap to open the chat.");
            }
            prefs.edit().putString("history:" + groupId, append(history, next).toString()).apply();
            // With fetchPhoto false there is no network call, and the rebuild doesn't alert again.
            // If the meta was already removed, post shows nothing.
            post(context, groupId, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the newest KEEP - 1 lines and adds next, so the result never exceeds KEEP. With 10
     * stored lines, copying starts at index 4: six lines plus next makes 7. The input array isn't
     * changed.
     */
    private static JSONArray append(JSONArray history, JSONObject next) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, history.length() - (KEEP - 1)); i < history.length(); i++) out.put(history.get(i));
        out.put(next);
        return out;
    }

    /** Untrusted text, trimmed and capped so a payload can't bloat the banner. */
    private static String clean(String value, String fallback, int max) {
        // Null, empty and whitespace-only input all give fallback. max counts chars, so a 400-char
        // body keeps its first 300.
        if (value == null) return fallback;
        value = value.trim();
        if (value.isEmpty()) return fallback;
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Null or non-numeric text gives fallback instead of throwing.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static void clear(Context context, String groupId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The null tag matches how post notifies, by id alone.
        manager.cancel(null, notificationId(groupId));
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove("history:" + groupId).remove("meta:" + groupId).apply();
        // The group summary counts posted banners; with one fewer, it has to
        // be updated or removed. The cancel is asynchronous too, so this one is left out.
        postSummary(context, manager, notificationId(groupId), false);
    }

    /**
     * Every banner at once: the grouped notifications, the summary holding
     * them together, and the stored state all go, so the old conversations
     * don't come back with the next arriving message.
     */
    public static void clearAll(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                // getActiveNotifications lists only this app's notifications. The summary is
                // matched by its id as well as by group.
                if (posted.getId() == SUMMARY_ID || GROUP_KEY.equals(posted.getNotification().getGroup())) {
                    manager.cancel(posted.getId());
                }
            }
        }
        // clear() wipes every key in this file, so the history and meta of all conversations go at
        // once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Creates the chat channel once, on Android 8+. */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Once a channel exists, code can't change its importance or vibration, so edits here
            // reach only fresh installs.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel =
                        new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("New chat messages");
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts the group summary over the chat banners, or removes it when no
     * banner is left. changedId is the banner just posted (shown) or
     * cancelled, which the system may not list yet.
     */
    private static void postSummary(Context context, NotificationManagerCompat manager, int changedId, boolean shown) {
        int count = 0;
        NotificationManager system =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (system != null) {
            for (StatusBarNotification posted : system.getActiveNotifications()) {
                // The summary is itself in the group, so it's skipped; otherwise it would count
                // itself.
                if (posted.getId() == SUMMARY_ID || posted.getId() == changedId) continue;
                if (GROUP_KEY.equals(posted.getNotification().getGroup())) count++;
            }
        }
        if (shown) count++;
        if (count == 0) {
            manager.cancel(null, SUMMARY_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setColor(context.getColor(R.color.hotseat_accent))
                .setContentTitle("HotSeat")
                .setContentText(count + (count == 1 ? " chat has new messages" : " chats have new messages"))
                .setStyle(new NotificationCompat.InboxStyle()
                        .setSummaryText("HotSeat"))
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        try {
            // notify can throw SecurityException. The banners stay up without a summary.
            manager.notify(SUMMARY_ID, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Drops the stored thread of one conversation. */
    public static void forget(Context context, String groupId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("history:" + groupId).remove("meta:" + groupId).apply();
    }

    /**
     * Missing or unparseable stored history reads as an empty thread, never as an exception.
     */
    private static JSONArray history(SharedPreferences prefs, String groupId) {
        try {
            return new JSONArray(prefs.getString("history:" + groupId, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static Intent receiver(Context context, String action, String groupId, String slug) {
        return new Intent(context, ChatActionReceiver.class)
                .setAction(action)
                .putExtra(EXTRA_GROUP, groupId)
                .putExtra(EXTRA_SLUG, slug);
    }

    // Stable ids: each new message replaces that conversation's banner
    // instead of stacking a fresh one.
    public static int notificationId(String groupId) {
        // The mask keeps the hash non-negative and below 524288, so ids run from 10000 to 534287.
        // The same group id always gives the same banner id.
        return 10000 + (groupId.hashCode() & 0x7FFFF);
    }

    /**
     * Stores an incoming chat message and posts its banner. Messages already
     * in the stored thread are skipped, so a repeated push doesn't show the
     * same line twice.
     */
    public static void show(Context context, Map<String, String> data) {
        if (MainActivity.isVisible()) return; // the app is in the foreground
        String groupId = data.get("group_id");
        String slug = data.get("slug");
        // The slug goes into a deep-link path, so it's checked against the expected shape.
        if (groupId == null || slug == null || !slug.matches("[a-z0-9-]{2,40}")) return;
        // With notifications off nothing is stored either, so this message never joins the thread.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        // This must run before the first notify, since on Android 8+ a notification on a missing
        // channel isn't shown.
        createChannel(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject meta = new JSONObject();
            meta.put("slug", slug);
            meta.put("name", clean(data.get("group_name"), "HotSeat", 60));
            meta.put("direct", "1".equals(data.get("direct")));
            // The other person in a direct chat: the banner's title, whatever line comes last.
            meta.put("sender", clean(data.get("sender_name"), "Someone", 60));
            meta.put("photo", data.get("sender_photo") == null ? "" : data.get("sender_photo"));
            // A missing or non-numeric unread count counts as 1.
            meta.put("unread", parseInt(data.get("unread"), 1));

            JSONArray history = history(prefs, groupId);
            // Dedupe on the message id: FCM delivers at least once.
            String messageId = data.get("message_id");

            // A null message_id never matches, so pushes without one are always added.
            for (int i = 0; i < history.length(); i++) {
                if (messageId != null && messageId.equals(history.getJSONObject(i).optString("id"))) return;
            }

            JSONObject next = new JSONObject();
            next.put("id", messageId == null ? "" : messageId);
            next.put("who", clean(data.get("sender_name"), "Someone", 60));
            next.put("text", clean(data.get("body"), "", 300));
            // The time the message was sent, so the thread is ordered by when
            // things were said rather than by when the pushes arrived.
            next.put("at", parseLong(data.get("sent_at"), System.currentTimeMillis()));

            JSONArray trimmed = append(history, next);

            // meta is rewritten on every message, so name, photo and unread follow the latest
            // push.
            prefs.edit()
                    .putString("meta:" + groupId, meta.toString())
                    .putString("history:" + groupId, trimmed.toString())
                    .apply();
            post(context, groupId, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the banner from the stored thread. Called for a new message
     * and again after a reply, so both refresh without a server round-trip.
     */
    public static void post(Context context, String groupId, boolean fetchPhoto) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject meta = new JSONObject(prefs.getString("meta:" + groupId, "{}"));
            JSONArray history = history(prefs, groupId);
            // After forget or clear the meta is gone, so a later post, such as one from
            // afterReply, shows nothing.
            if (history.length() == 0 || !meta.has("slug")) return;

            String slug = meta.getString("slug");
            boolean direct = meta.optBoolean("direct");
            String name = meta.optString("name", "HotSeat");
            // fetchPhoto does network I/O for up to about 6 s with its timeouts. Only show passes
            // true.
            Bitmap photo = fetchPhoto ? fetchPhoto(meta.optString("photo")) : null;

            // Messages added with a null person are drawn as this user's own.
            Person me = new Person.Builder().setName("You").setImportant(false).build();
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
            if (direct) {
                // Intentionally no title: a 1-to-1 chat's name is already the
                // content title above the body.
            } else {
                // Groups show the room as the title and each person inside it.
                style.setConversationTitle(name);
            }
            style.setGroupConversation(!direct);

            String who = "";
            String latestText = "";
            for (int i = 0; i < history.length(); i++) {
                JSONObject m = history.getJSONObject(i);
                boolean mine = m.optBoolean("mine");
                who = m.optString("who", "Someone");
                String author = mine ? "You" : who;
                // Only the newest line carries the photo.
                IconCompat icon = null;
                if (!mine && photo != null && i == history.length() - 1) {
                    icon = IconCompat.createWithBitmap(photo);
                }
                Person person = mine ? null : new Person.Builder()
                        .setName(author).setIcon(icon).setImportant(false).build();
                style.addMessage(new NotificationCompat.MessagingStyle.Message(
                        m.optString("text"), m.optLong("at"), person));
                // After the loop, who and latestText belong to the newest line. A line of the
                // user's own gives "You".
                if (mine) who = "You";
                latestText = m.optString("text");
            }

            int id = notificationId(groupId);

            // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent, so each repost
            // carries the current slug.
            PendingIntent open = PendingIntent.getActivity(context, id,
                    new Intent(context, MainActivity.class)
                            .setAction(ACTION_OPEN)
                            .putExtra(MainActivity.EXTRA_OPEN_PATH, "/groups/" + slug)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // FLAG_MUTABLE is required for a PendingIntent that carries a
            // RemoteInput: without it the system has nowhere to write what was
            // typed.
            PendingIntent replyBroadcast = PendingIntent.getBroadcast(context, id,
                    receiver(context, ACTION_REPLY, groupId, slug),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            RemoteInput input = new RemoteInput.Builder(KEY_REPLY)
                    .build();
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_message, "Reply", replyBroadcast)
                    .addRemoteInput(input)
                    .setAllowGeneratedReplies(true)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build();

            // Request codes id, id + 1 and id + 2 give each of a conversation's broadcasts its own
            // PendingIntent.
            PendingIntent read = PendingIntent.getBroadcast(context, id + 1,
                    receiver(context, ACTION_READ, groupId, slug),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action markRead = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_message, "Mark as read", read)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build();

            // Fired when the banner is swiped away.
            PendingIntent dismissed = PendingIntent.getBroadcast(context, id + 2,
                    receiver(context, ACTION_DISMISSED, groupId, slug),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The server's unread count, but never fewer than the stored lines.
            int unread = Math.max(history.length(), meta.optInt("unread", 1));

            // setNumber gets unread: with 7 stored lines and a server count of 3 it shows 7.
            // history is known to be non-empty here, so setWhen can read its last line.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_message)
                    .setColor(context.getColor(R.color.hotseat_accent))
                    .setContentTitle(direct ? meta.optString("sender", who) : name)
                    // One line: the newest message, with its author in a group.
                    .setContentText(direct ? latestText : who + ": " + latestText)
                    .setStyle(style)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setGroup(GROUP_KEY)
                    .setNumber(unread)
                    // Only a fresh message alerts; a rebuild after a reply stays quiet.
                    .setOnlyAlertOnce(!fetchPhoto)
                    .setAutoCancel(true)
                    .setWhen(history.getJSONObject(history.length() - 1).optLong("at"))
                    .setShowWhen(true)
                    .setContentIntent(open)
                    .setDeleteIntent(dismissed)
                    .addAction(reply)
                    .addAction(markRead);
            if (photo != null) builder.setLargeIcon(photo);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // Posting is asynchronous, so the summary counts this banner itself.
            manager.notify(id, builder.build());
            postSummary(context, manager, id, true);
        } catch (Exception ignored) {
        }
    }

    private static Bitmap fetchPhoto(String url) {
        // https only: this URL comes from a push payload.
        if (url == null || !url.startsWith("https://")) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Short timeouts: the banner shouldn't wait long on the photo.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it can't decode, and the banner then has no
                // photo.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // No photo is fine — the banner shows without one.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
