package app.libs.loader;

import android.content.Context;

public interface LibrarySource {
	/**
	 * Reports availability and supported state, and supplies required permissions and sources.
	 */
	static interface Provider {
		boolean isAvailable(Context context);
		String[] getRequiredPermissions();
		boolean isSupported(Context context);
		LibrarySource createSource(Context context);
	}
	
    String getName();

    String getDeviceId();
}
