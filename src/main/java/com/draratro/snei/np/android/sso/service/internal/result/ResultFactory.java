/*
 * Creates error results for a numeric code. It fills in the account-manager code and boolean
 * result that ErrorInfo maps from that code and, when a context is given, a device test-keys flag.
 * FACTORIES maps result kinds to type tokens, but createResult always builds an ErrorResult.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

import android.annotation.SuppressLint;
import android.content.Context;

import lib.sso.android.client.common.base.core.error.ErrorInfo;
import app.common.DeviceInfo;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ResultFactory {

    private static final HashMap<Integer, ResultBase.TypeToken<? extends ResultBase>> FACTORIES
        = new HashMap<Integer, ResultBase.TypeToken<? extends ResultBase>>();

	static {
        FACTORIES.put(1, LoginResult.TYPE);
        FACTORIES.put(2, LogoutResult.TYPE);
        FACTORIES.put(3, TokenResult.TYPE);
        FACTORIES.put(4, AuthResult.TYPE);
        FACTORIES.put(100, ErrorResult.TYPE);
	}

	public static ErrorResult createResult(Context context, int ex) {
		ErrorResult result = new ErrorResult();
		populate(context, result, ex);
		return result;
	}

	/**
	 * The raw code becomes the base error code, while ErrorInfo supplies the separate
	 * account-manager code. For example, a code that ErrorInfo maps to 0 still reaches the bundle
	 * under "9qz" but gets no "errorCode".
	 */
	private static final void populate(Context ctx, ErrorResult result, int ex) {
		result.setErrorCode(ex);
		ErrorInfo info = ErrorInfo.of(ex);
		result.setAccountManagerErrorCode(info.getErrorCode());
		result.setBooleanResult(info.getBooleanResult());
		// A null context skips the device check entirely.
		if (ctx != null) {
			try {
				result.setTestKeysBuild(DeviceInfo.isTestKeysBuild(ctx));
			} catch (Exception e) {
				// a failed device check leaves the flag unset
			}
		}
	}
}
