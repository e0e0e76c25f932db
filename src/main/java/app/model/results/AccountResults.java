package app.model.results;

import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * Reads the SSO service's account results.
 */
public class AccountResults {
    /**
     * True when the sign-out (account removal) succeeded.
     */
    public static boolean isRemoved(Bundle result) {
        return result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    }
}
