/*
 * An empty result type whose TYPE token ResultFactory registers under 2.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

public class LogoutResult extends ResultBase {
    public static final TypeToken<LogoutResult> TYPE =
        new TypeToken<LogoutResult>() {};
}
