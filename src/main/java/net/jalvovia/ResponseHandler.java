/*
 * Turns a finished HttpResponse into a result of type T, or throws HttpException.
 */
package net.jalvovia;

public interface ResponseHandler<T> {
	T handle(HttpResponse response) throws HttpException;
}
