/*
 * Holds the status code and body of a received response; its headers come from HttpMessage.
 */
package net.jalvovia;

public class HttpResponse extends HttpMessage {
	private final int statusCode;

	private final HttpBody body;

	HttpResponse(int statusCode, String message, HttpBody body) {
		this.statusCode = statusCode;
		this.body = body;
	}
	
	public HttpBody getBody() {
		return body;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
