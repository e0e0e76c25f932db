/*
 * Keeps headers in insertion order for requests and responses alike, with duplicates kept; lookup
 * ignores case and returns the first match, and headers added through putTimedHeader also carry a
 * parsed timestamp that getLongHeader reads back.
 */
package net.jalvovia;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpMessage {
	
	private final List<Header> headers = new ArrayList<Header>();
	
	public void addHeader(Header header) {
		headers.add(header);
	}

	public void putHeader(String name, String value) {
		Header header = new Header(name, value);
		headers.add(header);
	}

	public void putTimedHeader(String name, String value, long timestamp) {
		Header header = new TimedHeader(name, value, timestamp);
		headers.add(header);
	}
	
	public List<Header> getHeaders() {
		// Returns a copy, so callers cannot change the stored list through it.
		return new ArrayList<Header>(headers);
	}
	
	public Header findHeader(String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}
	
	public long getLongHeader(String name, long defaultValue) {
		Header header = findHeader(name);
		// Only a header added with putTimedHeader yields a number; if the first match is a plain
		// header, defaultValue is returned.
		if (header instanceof TimedHeader) {
			return ((TimedHeader) header).getExpiry();
		} else {
			return defaultValue;
		}
	}

	final void reset() {

	}

	private static class TimedHeader extends Header {
		private final long expiry;
		
		public TimedHeader(String name, String value, long expiry) {
			super(name, value);
			this.expiry = expiry;
		}
		
		public long getExpiry() {
			return this.expiry;
		}
	}
}
