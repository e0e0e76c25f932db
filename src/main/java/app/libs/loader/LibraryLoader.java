package app.libs.loader;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Resolves the required permissions and a LibrarySource from fixed providers, checked in array
 * order.
 */
public class LibraryLoader {
	private static final LibrarySource.Provider[] providers = new LibrarySource.Provider[] {
	    new BundledLibraries.BundledProvider()
	};
	
	private static LibrarySource cachedSource = null;
	
	public static Set<String> collectRequiredPermissions(Context context) {
		Set<String> result = new HashSet<String>();
		// Permissions come only from the first available provider; if none is available, the result is
		// an empty set.
		for (LibrarySource.Provider provider : LibraryLoader.providers) {
            if (provider.isAvailable(context)) {
            	String[] permissions = provider.getRequiredPermissions();
            	if (permissions != null) {
            		result.addAll(Arrays.asList(permissions));
            	}
            	break;
            }
        }
		return result;
	}
	
	public static LibrarySource findSource(Context context) {
		// The first source created is reused on every later call, even with another context. A
		// null result is not cached, so the lookup repeats.
		if (cachedSource != null) {
			return cachedSource;
		} else {
	        for (LibrarySource.Provider provider : providers) {
	            if (provider.isSupported(context)) {
	                return (cachedSource = provider.createSource(context));
	            }
	        }
	        return null;
		}
    }
}
