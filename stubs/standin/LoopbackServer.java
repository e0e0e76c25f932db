// Stand-in for the app's servers (media, heartbeat, licence): not the real services. A JDK HTTP
// server on 127.0.0.1 at an ephemeral port; a run registers what it serves and the handlers that
// answer from what they are sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LoopbackServer implements AutoCloseable {
  private final HttpServer server;

  public LoopbackServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
  }

  /** The absolute URL of a path on this server, e.g. url("/media/a.mpd"). */
  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void addContext(String path, HttpHandler handler) {
    server.createContext(path, handler);
  }

  /** Serves body at exactly this path to GET requests. */
  public void serve(final String path, final byte[] body, final String contentType) {
    addContext(path, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(path)) {
          reply(exchange, 404, new byte[0], "text/plain");
        } else {
          reply(exchange, 200, body, contentType);
        }
      }
    });
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static byte[] readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  public static void reply(HttpExchange exchange, int status, byte[] body, String contentType)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
