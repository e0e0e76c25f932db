/*
 * An error result that flattens its stored values into the bundle sent back to the calling app.
 * toBundle starts from the base bundle holding the error code, then adds a fixed false boolean
 * result and the message. Each optional value is copied only when it was set.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

import android.os.Bundle;

public class ErrorResult extends ResultBase {

    public static final TypeToken<ErrorResult> TYPE = new TypeToken<ErrorResult>() {};

	@Override
	public Bundle toBundle() {
        Bundle res = super.toBundle();
        res.putBoolean("booleanResult", false);
        
        res.putString("errorMessage", getErrorMessage());
        Integer code = getAccountManagerErrorCode();
        // The account-manager code defaults to 0 when unset and is copied only when positive, so 0
        // or a negative code leaves "errorCode" out of the bundle.
        if (code > 0) {
        	res.putInt("errorCode", code);
        }
        code = getErrorSubcode();
        if (code != null) {
        	res.putInt("Lqz", code);
        }

        String v;
        // Each optional string is copied only when set, so an unset value leaves its key absent
        // rather than mapped to null.
        v = getSessionId();
        if (v != null) {
        	res.putString("RhP", v);
        }
        v = getAccountId();
        if (v != null) {
        	res.putString("pob", v);
        }
        v = getDeviceId();
        if (v != null) {
        	res.putString("Dsn", v);
        }

        code = getRetryDelay();
        if (code != null) {
        	res.putInt("ndb", code);
        }
        
        return res;
	}

	public int getAccountManagerErrorCode() {
		return getValue("EQf", 0);
	}

	public void setAccountManagerErrorCode(int code) {
		setValue("EQf", code);
	}

	public void setBooleanResult(boolean result) {
		setValue("nha", result);
	}

	public String getErrorMessage() {
		return getValue("xPF", (String)null);
	}

	public void setTestKeysBuild(boolean testKeys) {
		setValue("l9X", testKeys);
	}

	public Integer getErrorSubcode() {
		return getValue("jb4", (Integer)null);
	}

	public String getSessionId() {
		return getValue("FhE", (String)null);
	}

	public String getAccountId() {
		return getValue("NsG", (String)null);
	}
	
	public Integer getRetryDelay() {
		return getValue("dNd", (Integer)null);
	}

	public String getDeviceId() {
		return getValue("Cjc", (String)null);
	}
}
