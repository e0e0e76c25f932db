/*
 * Sends requests through HttpClient to a local JDK HttpServer and turns each response into its
 * status code and body text. It checks that a 404 body is still read, that a POST carries its form
 * body and the agent header, and that an ftp URL is refused.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.jalvovia.body.ByteArrayBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the request's User-Agent and its body.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " " + in.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // Only POST gets 201 and any other method gets 404, so the GET test has to read the
            // body of an error status.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * An IOException while reading is rethrown as HttpException. The expected strings end in a
     * newline that the server never sends.
     */
    private static final ResponseHandler<String> STATUS_AND_TEXT = response -> {
        try {
            return response.getStatusCode() + " " + HttpUtils.readString(response.getBody());
        } catch (java.io.IOException e) {
            throw new HttpException(e.getMessage());
        }
    };

    @Test
    public void getReadsTheBodyOfAnErrorStatus() throws Exception {
        // This request type is named in full; postSendsItsBody uses the HttpRequest of this
        // package by its simple name.
        String result = HttpClient.create("agent/1").execute(new app.net.http.request.HttpRequest(base + "/echo"), STATUS_AND_TEXT);
        assertEquals("404 GET agent/1 \n", result);
    }

    @Test
    public void postSendsItsBody() throws Exception {
        // The anonymous subclass turns the request into a POST with input and output enabled.
        HttpRequest post = new HttpRequest(base + "/echo") {
            @Override protected boolean isDoInput() { return true; }
            @Override protected boolean isDoOutput() { return true; }
            @Override protected String getMethod() { return "POST"; }
        };
        ByteArrayBody body = new ByteArrayBody("a=1&b=2".getBytes(StandardCharsets.UTF_8));
        body.setContentType("application/x-www-form-urlencoded");
        post.setBody(body);
        assertEquals("201 POST agent/2 a=1&b=2\n", HttpClient.create("agent/2").execute(post, STATUS_AND_TEXT));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherSchemes() throws Exception {
        // A null agent is passed, and the ftp scheme must raise IllegalArgumentException.
        HttpClient.create(null).execute(new app.net.http.request.HttpRequest("ftp://127.0.0.1/x"), STATUS_AND_TEXT);
    }
}
