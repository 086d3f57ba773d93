package ng.com.hotseat.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM messages arrive here before Capacitor's own handling.
 *
 * Call rings, call stops and chat messages are handled natively; anything
 * else falls through to Capacitor.
 */
public class HotSeatMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Each handled type returns, so Capacitor's handling never runs for it.
        if ("call".equals(data.get("type"))) {
            try {
                CallRinger.show(getApplicationContext(), data);
            } catch (Exception e) {
                Log.e("HotSeat", "Couldn't ring the call", e);
            }
            return;
        }
        if ("call_stop".equals(data.get("type"))) {
            // This call isn't wrapped like the others, so an exception here leaves the method.
            CallRinger.cancel(getApplicationContext());
            return;
        }
        if ("chat".equals(data.get("type"))) {
            try {
                ChatNotifier.show(getApplicationContext(), data);
            } catch (Exception e) {
                Log.e("HotSeat", "Couldn't show the message alert", e);
            }
            return;
        }
        // Every other message type goes to Capacitor.
        super.onMessageReceived(message);
    }
}
