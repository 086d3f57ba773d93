/*
 * Handles the Decline button's broadcast: a missing intent or any other action is ignored, and
 * otherwise the ringing notification is cancelled.
 */
package ng.com.hotseat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Decline button on the ringing screen.
 *
 * It closes the ringing screen and does nothing else.
 */
public class CallActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !CallRinger.ACTION_DECLINE.equals(intent.getAction())) {
      return;
    }

    CallRinger.cancel(context);
  }
}
