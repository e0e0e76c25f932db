package net.melsatia;

/**
 * Receives start, finish, result and failure notifications about an operation.
 */
public interface Callback {
	void onStart(Object caller);
	
	void onFinish(Object caller);
	
	void onSuccess(Object data);
	
	void onError(Object caller, Throwable e);
	
	void onException(Object caller, Throwable e);
}
