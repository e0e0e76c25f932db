/*
 * An empty result type whose TYPE token ResultFactory registers under 4.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

public class AuthResult extends ResultBase {

    public static final TypeToken<AuthResult> TYPE =
            new TypeToken<AuthResult>() {};
}
