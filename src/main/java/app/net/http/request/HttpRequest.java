/*
 * Configures the base request as a GET that reads a response body and sends none.
 */
package app.net.http.request;

/**
 * A GET request.
 */
public class HttpRequest extends net.jalvovia.HttpRequest {
	public HttpRequest(String url) {
		super(url);
	}

	@Override
	protected boolean isDoInput() {
		return true;
	}

	@Override
	protected boolean isDoOutput() {
		return false;
	}

	@Override
	protected String getMethod() {
		return "GET";
	}
}
