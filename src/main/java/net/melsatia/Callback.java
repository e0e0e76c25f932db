package net.melsatia;

/**
 * Receives log messages by level.
 */
public interface Callback {
	void debug(Object message);
	
	void info(Object message);
	
	void warn(Object message);
	
	void debug(Object message, Throwable t);
	
	void error(Object message, Throwable t);
}
