package com.draratro.snei.np.android.sso.service.internal.request;

import android.os.Bundle;

/**
 * Receives requests only after validation has added the caller uid, pid and signature.
 */
public class RequestHandler {

	public Bundle handle(final Bundle data) {
		throw null;
	}
	
	public boolean cancel(final Bundle data) {
		throw null;
	}
}
