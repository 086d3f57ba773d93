/*
 * Acts on chat notification buttons by group id. A dismiss only forgets the chat locally. A reply
 * posts the typed text and passes what post() returns to ChatNotifier. A read posts a read marker
 * and clears the chat's notification once the site has taken it.
 */
package ng.com.hotseat.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Sends a typed reply, or marks a chat as read, without opening the app.
 */
public class ChatActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) return;

    String action = intent.getAction();
    String groupId = intent.getStringExtra(ChatNotifier.EXTRA_GROUP);
    if (groupId == null) return;
    Context app = context.getApplicationContext();

    // Dismissing the notification is not reading it.
    if (ChatNotifier.ACTION_DISMISSED.equals(action)) {
      ChatNotifier.forget(app, groupId);
      return;
    }

    String text = null;
    if (ChatNotifier.ACTION_REPLY.equals(action)) {
      Bundle typed = RemoteInput.getResultsFromIntent(intent);
      CharSequence reply =
          typed != null ? typed.getCharSequence(ChatNotifier.KEY_REPLY) : null;
      // An empty or whitespace-only reply sends nothing.
      if (reply == null || reply.toString().trim().isEmpty()) return;
      text = reply.toString().trim();
    } else if (!ChatNotifier.ACTION_READ.equals(action)) {
      return;
    }

    // goAsync keeps the receiver alive while the request runs.
    PendingResult pending = goAsync();
    String message = text;
    // The request runs off the main thread, where onReceive is called.
    new Thread(
            () -> {
              try {
                JSONObject body = new JSONObject().put("group_id", groupId);
                if (message != null) {
                  body.put("text", message);
                  ChatNotifier.afterReply(
                      app, groupId, message, HotSeatApi.post("/api/chat/native-reply", body));
                } else {
                  // post() returns false when the read fails, so a failed read request leaves
                  // the notification up.
                  if (HotSeatApi.post("/api/chat/native-read", body)) {
                    ChatNotifier.clear(app, groupId);
                  }
                }
              } catch (Exception ignored) {
              } finally {
                // Must always run, or the broadcast stays pending until the system gives up on it.
                pending.finish();
              }
            })
        .start();
  }
}
