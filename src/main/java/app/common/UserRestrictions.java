/*
 * Reports whether the current user is barred from modifying accounts. An absent
 * DISALLOW_MODIFY_ACCOUNTS restriction counts as false.
 */
package app.common;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

public class UserRestrictions {

    public static boolean isAccountModificationRestricted(Context context) {
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final Bundle userRestrictions = userManager.getUserRestrictions();
        if (userRestrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) {
            return true;
        }
        return false;
    }
    
}
