/*
 * An empty result type whose TYPE token ResultFactory registers under 3.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

public class TokenResult extends ResultBase {

    public static final TypeToken<TokenResult> TYPE =
        new TypeToken<TokenResult>() {};
}
