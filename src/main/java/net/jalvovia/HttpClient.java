package net.jalvovia;

import app.common.IoUtils;
import app.common.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
	private static final String[] SCHEMES = {"http", "https"};

	private static final String[] DATE_HEADERS = {"Date", "Last-Modified", "Expires"};
	
	/**
	 * Both timeouts are in milliseconds (60000 ms = 60 s).
	 */
	private int connectTimeout = 60000;
	
	private int readTimeout = 60000;
	
	/**
	 * Takes the global HttpURLConnection default at construction. Later global changes do not
	 * affect this client.
	 */
	private boolean followRedirects = HttpURLConnection.getFollowRedirects();
	
	private String userAgent;
	
	/**
	 * Captured once at construction; every HTTPS connection from this client uses it.
	 */
	private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	
	private HttpClient(String userAgent) {
		this.userAgent = userAgent;
	}
	
	private HttpResponse executeRequest(HttpRequest httpRequest) throws IOException {
		httpRequest.reset();
		OutputStream os = null;
		HttpURLConnection conn = null;
		try {
			try {
				conn = prepareConnection(httpRequest);
				
				// If there is a request entity, write it.
				if (conn.getDoOutput() && httpRequest.getBody() != null) {
					HttpBody httpBody = httpRequest.getBody();
					try {
						os = conn.getOutputStream();
						httpBody.writeTo(os);
					} finally {
						IoUtils.close(os);
					}
				}
				
				// Connect to the destination server.
				conn.connect();
			} catch (IOException e) {
				Logger.debugFormatTagged(
						"NpHttp", "Connection error. exception=%s, msg=%s",
						e.getClass().getSimpleName(), e.getMessage()
				);
				// Logged, then rethrown unchanged so callers see the original failure.
				throw e;
			}
			
			// Get the response code.
			probeResponseCode(conn);
			final int responseCode = conn.getResponseCode();
			final String responseMessage = conn.getResponseMessage();
			// Reads the error stream when the input stream fails, so error statuses still carry a
			// body.
			HttpBody responseBody = HttpUtils.parseBody(conn);
			HttpResponse response = new HttpResponse(responseCode, responseMessage, responseBody);
			// Copy the response headers to the HttpResponse object.
			Map<String, List<String>> headers = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				String name = entry.getKey();
				// HttpURLConnection reports the status line under a null key; it is not a header.
				if (name == null) continue;
				boolean dateParsed = false;
				if (isDateHeader(name)) {
					// Try to parse the date header value by standard date parser.
					long date = conn.getHeaderFieldDate(name, -1);
					// A date that fails to parse gives -1, and the header is stored as plain text
					// instead. Dates before the epoch are also treated as unparsed.
					if (date >= 0) {
						// Only the last value of a repeated date header is kept, with its time in
						// ms.
						response.putTimedHeader(name, conn.getHeaderField(name), date);
						dateParsed = true;
					}
				}
				if (!dateParsed) {
					// Process an ordinal header.
					List<String> values = entry.getValue();
					for (String value : values) {
						response.putHeader(name, value);
					}
				}
			}
			response.reset();
			return response;
		} finally {
			// The body is already fully buffered, so the connection can be released. disconnect()
			// is not called.
			closeQuietly(conn);
		}
	}
	
	private <T> T executeAndHandle(HttpRequest httpRequest, ResponseHandler<T> responseHandler)
			throws IOException {
		HttpResponse response = executeRequest(httpRequest);
		return responseHandler.handle(response);
	}
	
	private static HttpURLConnection openConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}
	
	/**
	 * Opens and closes the input or error stream and ignores any failure.
	 */
	private static void closeQuietly(HttpURLConnection conn) {
		if (conn == null) return;
		try {
			IoUtils.close(HttpUtils.openInputStream(conn));
		} catch (IOException e) {
			// Nothing to do.
		}
	}
	
	/**
	 * Case-sensitive, but URL.getProtocol() returns the scheme in lower case.
	 */
	private static boolean isSupportedScheme(String scheme) {
		for (String schemeSupported : SCHEMES) {
			if (schemeSupported.equals(scheme)) {
				return true;
			}
		}
		return false;
	}
	
	private HttpURLConnection prepareConnection(HttpRequest httpRequest) throws IOException {
		URL url = null;
		try {
			url = new URL(httpRequest.getUrl());
		} catch (MalformedURLException e) {
			Logger.debugFormatTagged("NpHttp", "URL is malformed. url=%s", httpRequest.getUrl());
			throw e;
		}
		String protocol = url.getProtocol();
		if (!isSupportedScheme(protocol)) {
			Logger.debugFormatTagged("NpHttp", "Protocol is not supported. protocol=%s", protocol);
			// Unchecked, so it escapes callers that only catch IOException.
			throw new IllegalArgumentException(protocol + " protocol is not supported.");
		}
		
		HttpURLConnection conn = openConnection(url);
		// Client defaults are applied before the request. A request "User-Agent" header then
		// replaces the client one, because setRequestProperty overwrites.
		configureConnection(conn);
		httpRequest.applyTo(conn);
		return conn;
	}
	
	private void configureConnection(HttpURLConnection conn) {
		conn.setConnectTimeout(getConnectTimeout());
		conn.setReadTimeout(getReadTimeout());
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(isFollowRedirects());
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setSSLSocketFactory(this.getSslSocketFactory());
		}
		if (userAgent != null) {
			conn.addRequestProperty("User-Agent", userAgent);
		}
	}
	
	private static boolean isDateHeader(String name) {
		for (String dateHeader : DATE_HEADERS) {
			if (dateHeader.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the first getResponseCode() throws, it is called once more. A negative code or any
	 * Throwable on the retry counts as failure, and the first exception is thrown.
	 */
	private static void probeResponseCode(HttpURLConnection conn) throws IOException {
		try {
			conn.getResponseCode();
		} catch (IOException exception1) {
			Logger.debugFormatTagged(
					"NpHttp", "An error has occurred in the first step. (exception=%s, msg=%s)",
					exception1.getClass().getSimpleName(), exception1.getMessage()
			);
			// Retry once to recover from a failure of the first call.
			boolean success = false;
			try {
				int code2 = conn.getResponseCode();
				if (code2 < 0) {
					Logger.debugFormatTagged(
							"NpHttp", "Failed to recovery, throw the first step's exception. (statusCode=%d)", code2
					);
					// Caught by the Throwable handler below, logged, then rethrown after the
					// success check.
					throw exception1;
				}
				success = true;
			} catch (Throwable exception2) {
				// Fall through to throw the first exception.
				Logger.debugFormatTagged(
						"NpHttp", "An error has occurred in the recovery step. (exception=%s, msg=%s)",
						exception2.getClass().getSimpleName(), exception2.getMessage()
				);
			}
			if (!success) {
				Logger.debugFormatTagged(
						"NpHttp", "Failed to recovery, throw the first step's exception."
				);
				throw exception1;
			}
		}
	}
	
	/**
	 * Create an HttpClient object.
	 * 
	 * @return the HttpClient object.
	 */
	public static HttpClient create(String userAgent) {
		// A null userAgent means no User-Agent header is added.
		return new HttpClient(userAgent);
	}
	
	/**
	 * Perform an HTTP request and pass the response to the response handler.
	 * 
	 * @param request The HTTP request object.
	 * @param responseHandler The response handler object.
	 * @return The result of the response handler.
	 */
	public <T> T execute(HttpRequest request, ResponseHandler<T> responseHandler) throws IOException {
		Logger.infoFormat("NpHttp", "Enter. url=%s", request.getUrl());
		final T result = executeAndHandle(request, responseHandler);
		// Logged only on success; exceptions skip it.
		Logger.infoFormat("NpHttp", "Leave. url=%s", request.getUrl());
		return result;
	}
	
	/**
	 * Get the TCP connection timeout value.
	 * 
	 * @return the TCP connection timeout value.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Get SSL socket factory
	 * 
	 * @return SSL socket factory.
	 */
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}
	
	/**
	 * Get the TCP read timeout value.
	 * 
	 * @return the TCP read timeout value.
	 */
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	/**
	 * Get the auto redirection enable flag.
	 * 
	 * @return true if auto redirection is enabled.
	 */
	
	public boolean isFollowRedirects() {
		return this.followRedirects;
	}
	
	/**
	 * Specify whether or not the redirect destination is automatically connected.
	 * 
	 * @param enable Whether set the enable flag to true.
	 */
	public void setFollowRedirects(boolean enable) {
		this.followRedirects = enable;
	}
	
	/**
	 * Override the SSLSocketFactory object.
	 * 
	 * @param sslSocketFactory The SSLSocketFactory object.
	 */
	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
	
	/**
	 * Specify the TCP connection and read timeout period.
	 * 
	 * @param timeout The TCP transaction timeout in ms.
	 */
	public void setTimeout(int timeout) {
		// One value sets both the connect and read timeouts.
		this.connectTimeout = timeout;
		this.readTimeout = timeout;
	}
	
	/**
	 * Release resources held by this client. Nothing is held at present.
	 */
	public void release() {
	}
}
