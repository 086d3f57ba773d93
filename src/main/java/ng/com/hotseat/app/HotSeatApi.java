package ng.com.hotseat.app;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Talks to the web app from native code, reusing its own session.
 *
 * The WebView is where the login happened, so its cookies are the ones the
 * web app uses. CookieManager hands them over.
 */
final class HotSeatApi {
    static final String HOME = "https://www.liveroom.example";

    private HotSeatApi() {}

    /**
     * This is a blocking network call, so it must run off the main thread. It returns true only
     * for a 2xx response, and false when signed out or when the request fails. path is appended to
     * HOME as is, so it must start with "/".
     */
    public static boolean post(String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(HOME);
            if (cookie == null || cookie.isEmpty()) return false; // signed out: nothing to reply as
            connection = (HttpURLConnection) new URL(HOME + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Marks the request as coming from the app.
            connection.setRequestProperty("X-HotSeat-App", "1");
            // The WebView's cookie string is sent unchanged.
            connection.setRequestProperty("Cookie", cookie);
            byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(raw);
            }
            int status = connection.getResponseCode();
            // Keep the WebView's cookies in step with any the server re-issues.
            Map<String, List<String>> headers = connection.getHeaderFields();
            List<String> issued = headers == null ? null : headers.get("Set-Cookie");
            if (issued != null) {
                for (String value : issued) cookies.setCookie(HOME, value);
                // flush writes the updated cookies to storage so they outlast the process.
                cookies.flush();
            }
            return status >= 200 && status < 300;
        } catch (Exception e) {
            Log.w("HotSeat", "Couldn't reach HotSeat from the alert", e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
