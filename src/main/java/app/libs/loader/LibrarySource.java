package app.libs.loader;

import android.content.Context;

public interface LibrarySource {
	/**
	 * Reports availability and supported state, and supplies library names and sources.
	 */
	static interface Provider {
		boolean isAvailable(Context context);
		String[] getLibraryNames();
		boolean isSupported(Context context);
		LibrarySource createSource(Context context);
	}
	
    String getName();

    String getDeviceId();
}
