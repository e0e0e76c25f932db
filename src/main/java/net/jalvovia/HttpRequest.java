/*
 * Base for concrete requests, which supply the method and the input and output flags; applyTo
 * copies these, the body's content type and every header onto the connection before it connects.
 */
package net.jalvovia;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

public abstract class HttpRequest extends HttpMessage {
	private final String url;
	
	private HttpBody body;
	
	protected HttpRequest(String url) {
		this.url = url;
	}
	
	void applyTo(HttpURLConnection conn) throws ProtocolException {
		conn.setRequestMethod(getMethod());
		conn.setDoInput(isDoInput());
		conn.setDoOutput(isDoOutput());
		if (body != null) {
			conn.setRequestProperty("Content-Type", body.getContentType());
		}
		
		// Set headers to the connection.
		List<Header> headers = getHeaders();
		for (Header header : headers) {
			// setRequestProperty replaces any earlier value, so for duplicate names the last
			// header added wins, and a Content-Type header overrides the body's type.
			conn.setRequestProperty(header.getName(), header.getValue());
		}
	}
	
	protected abstract boolean isDoInput();
	
	protected abstract boolean isDoOutput();
	
	protected abstract String getMethod();
	
	public HttpBody getBody() {
		return this.body;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setBody(HttpBody body) {
		this.body = body;
	}
}
