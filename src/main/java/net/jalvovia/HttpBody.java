package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class HttpBody {
	/**
	 * Null until set. Requests pass it to Content-Type as is.
	 */
	private String contentType = null;
	
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Gives the body content for reading; the response text helpers read from it.
	 */
	public abstract InputStream openStream();
	
	/**
	 * Write the HTTP request body.
	 * 
	 * @param outstream The output stream to write a request body with serialization.
	 */
	public abstract void writeTo(OutputStream outstream) throws IOException;
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
