/*
 * A local HTTPS server that tests open in try-with-resources: the constructor starts it, and close
 * stops it. One handler on "/" records every request in received, sleeps for the delay set by
 * slow, then replies with the status and body set by answer for that path. The constructor also
 * makes HttpsURLConnection trust the Site's key store across the whole JVM.
 */
package ng.com.hotseat.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The site on this machine: src/test/resources/hosts points its host names at 127.0.0.1, where
 * this serves HTTPS on port 443 with a certificate that only the tests trust.
 */
final class Site implements AutoCloseable {

  /** One request the site received. */
  static final class Request {
    final String method;
    final String path;
    final String cookie;
    final String body;

    Request(String method, String path, String cookie, String body) {
      this.method = method;
      this.path = path;
      this.cookie = cookie;
      this.body = body;
    }
  }

  /**
   * A copy-on-write list, because the server thread adds to it while test threads read it.
   */
  final List<Request> received = new CopyOnWriteArrayList<>();
  /** What each path answers: a status and a body; 404 for others. */
  private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
  private final HttpsServer server;
  /**
   * Volatile, because the test thread writes it and the server thread reads it.
   */
  private volatile long delayMs = 0;

  Site() throws Exception {
    char[] password = "hotseat".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // The PKCS12 store is loaded from the test resources with the password above.
    try (InputStream input = Site.class.getResourceAsStream("/site.p12")) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // The same store serves as key material and as trust material, so the site's own certificate
    // is the one trusted.
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    // Process-wide: every later HttpsURLConnection in this JVM uses this context.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Binds only to the loopback address on the standard HTTPS port; a backlog of 0 leaves the
    // queue size to the system.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(
        "/",
        exchange -> {
          // The body is read in full before the request is recorded.
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          String path = exchange.getRequestURI().getPath();
          received.add(
              new Request(
                  exchange.getRequestMethod(),
                  path,
                  exchange.getRequestHeaders().getFirst("Cookie"),
                  body));
          // The request is recorded before the delay, so received already holds it while a slow
          // answer is pending.
          TestApp.sleep(delayMs);
          Object[] answer = answers.getOrDefault(path, new Object[] {404, new byte[0]});
          byte[] bytes = (byte[]) answer[1];
          // A length of -1 sends no body; a length of 0 would mean a chunked body of unknown
          // length.
          exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
          if (bytes.length > 0) exchange.getResponseBody().write(bytes);
          exchange.close();
        });
    server.start();
  }

  Site answer(String path, int status, byte[] body) {
    // A later call for the same path replaces the earlier answer.
    answers.put(path, new Object[] {status, body});
    return this;
  }

  /** Every answer comes this late. */
  Site slow(long ms) {
    delayMs = ms;
    return this;
  }

  @Override
  public void close() {
    // Stops at once, without waiting for exchanges still open.
    server.stop(0);
  }
}
