/*
 * IOException subtype that ResponseHandler.handle may throw; each constructor passes its message
 * or cause straight to IOException.
 */
package net.jalvovia;

import java.io.IOException;

public class HttpException extends IOException {
	public HttpException() {
		super();
	}
	
	public HttpException(String message) {
		super(message);
	}
	
	public HttpException(Throwable cause) {
		super(cause);
	}
}
