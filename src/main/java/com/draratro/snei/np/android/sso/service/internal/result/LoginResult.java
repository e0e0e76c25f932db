/*
 * An empty result type whose TYPE token ResultFactory registers under 1.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

public class LoginResult extends ResultBase {
    public static final TypeToken<LoginResult> TYPE =
        new TypeToken<LoginResult>() {};
}
