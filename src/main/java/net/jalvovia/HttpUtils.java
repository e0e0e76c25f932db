/*
 * Static helpers for Basic authorization headers and form encoding, and for reading responses:
 * parseBody buffers the whole stream, using the error stream if needed, into a byte-array body
 * tagged with the connection's content type, and readString decodes a body with the charset taken
 * from that type.
 */
package net.jalvovia;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.common.IoUtils;
import app.common.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
	public static Header basicAuthHeader(String id, String password) {
		// Credentials are joined as id:password and encoded in the platform default charset;
		// NO_WRAP keeps the Base64 on one line, as a header value needs.
		String creds = id + ':' + password;
		byte[] base64Bytes = creds.getBytes(Charset.defaultCharset());
		String base64 = Base64.encodeToString(base64Bytes, Base64.NO_WRAP);
		return new Header("Authorization", "Basic " + base64);
	}
	
	public static HttpBody parseBody(HttpURLConnection connection) throws IOException {
		// The whole stream is read into memory and closed before returning, so the body no longer
		// depends on the connection.
		InputStream inputStream = openInputStream(connection);
		byte[] bytes = readAllBytes(inputStream);
		HttpBody body = new net.jalvovia.body.ByteArrayBody(bytes);
		body.setContentType(connection.getContentType());
		return body;
	}
	
	public static String encodeForm(List<Pair<String, String>> fields, String encoding)
			throws UnsupportedEncodingException {
		StringBuilder encoded = new StringBuilder();
		for (Pair<String, String> field : fields) {
			final String name = URLEncoder.encode(field.first, encoding);
			// A null value becomes empty, and an ampersand goes only between fields: [(a, "x y"),
			// (b, null)] in UTF-8 encodes as a=x+y&b=.
			final String value = (field.second == null) ? "" : URLEncoder.encode(field.second, encoding);
			if (encoded.length() > 0) {
				encoded.append("&");
			}
			encoded.append(name).append("=").append(value);
		}
		return encoded.toString();
	}
	
	public static InputStream openInputStream(HttpURLConnection connection) throws IOException {
		InputStream inputStream = null;
		try {
			// For error statuses getInputStream throws; the error stream then supplies the body,
			// and the first exception is rethrown only when there is no error stream.
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			inputStream = connection.getErrorStream();
			if (inputStream == null) {
				throw e;
			} else {
				Logger.debugFormatTagged("NpHttp", "Due to input stream is not available, use error stream instead.");
			}
		}
		return inputStream;
	}
	
	public static String getCharset(HttpBody body) {
		if (body != null) {
			final String contentType = body.getContentType();
			if (contentType != null) {
		        // Captures the value after charset=, skipping an opening quote and stopping at
		        // whitespace, a semicolon or a quote; text/html; charset="UTF-8" yields UTF-8.
		        Pattern pattern = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE);
		        Matcher matcher = pattern.matcher(contentType);
		        if (matcher.find()) {
		            if (matcher.groupCount() > 0) {
		                return matcher.group(1);
		            }
		        }
			}
		}
		return null;
	}
	
	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		try {
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			IoUtils.copy(inputStream, content);
			return content.toByteArray();
		} finally {
			IoUtils.close(inputStream);
		}
	}
	
	public static String readString(HttpBody body) throws IOException {
		InputStream inputStream = body.openStream();
		String charset = getCharset(body);
		return readText(inputStream, charset);
	}
	
	public static String readText(InputStream inputStream, String charset) throws IOException {
		BufferedReader bufferedReader = null; 
		try {
			if (TextUtils.isEmpty(charset)) {
				// With no charset, bytes decode as ISO-8859-1, which maps every byte to one
				// character.
				charset = "ISO-8859-1";
			}
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
			StringBuilder builder = new StringBuilder();
			final String separator = "\n";
			String line = null;
			// readLine drops line endings and each line gets \n appended, so a\r\nb becomes
			// a\nb\n.
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line).append(separator);
			}
			return builder.toString();
		} finally {
			// The stream itself is closed too, in case the reader was never made.
			IoUtils.close(bufferedReader);
			IoUtils.close(inputStream);
		}
	}
}
