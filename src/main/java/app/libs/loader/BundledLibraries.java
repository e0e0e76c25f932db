package app.libs.loader;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The libraries bundled in the app itself: always there.
 */
public class BundledLibraries {
	static class BundledProvider implements LibrarySource.Provider {
		@Override
		public boolean isAvailable(Context context) {
			return true;
		}

		/**
		 * The permissions that the bundled client needs.
		 */
		@Override
		public String[] getRequiredPermissions() {
			return new String[] { Manifest.permission.INTERNET };
		}

		@Override
		public boolean isSupported(Context context) {
			return true;
		}

		@Override
		public LibrarySource createSource(final Context context) {
			return new LibrarySource() {
				@Override
				public String getName() {
					return "bundled";
				}

				/**
				 * A random id made on first use and kept in the app's preferences.
				 */
				@Override
				public String getDeviceId() {
					SharedPreferences prefs = context.getSharedPreferences("app.libs.loader", Context.MODE_PRIVATE);
					String id = prefs.getString("deviceId", null);
					if (id == null) {
						id = UUID.randomUUID().toString();
						prefs.edit().putString("deviceId", id).apply();
					}
					return id;
				}
			};
		}
	}
}
