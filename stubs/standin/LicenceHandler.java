// Stand-in for the Widevine licence server: not the real service. It answers each key request
// with the SHA-256 of the request, which the stand-in DRM session checks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenceHandler implements HttpHandler {
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    byte[] request = LoopbackServer.readBody(exchange);
    if (!"POST".equals(exchange.getRequestMethod()) || request.length == 0) {
      LoopbackServer.reply(exchange, 400, new byte[0], "text/plain");
      return;
    }
    try {
      byte[] licence = MessageDigest.getInstance("SHA-256").digest(request);
      LoopbackServer.reply(exchange, 200, licence, "application/octet-stream");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }
}
