/*
 * A binder stub that receives invoke and cancel calls from other apps, validates each request
 * bundle and forwards it to the service's RequestHandler. Validation ties the claimed package name
 * to the calling uid reported by Binder and verifies its signature. It then stamps the uid, pid
 * and signature into the bundle before the handler sees it. Validation failures become
 * SsoException codes, which invoke turns into an error result bundle and cancel turns into false.
 */
package com.draratro.snei.np.android.sso.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import lib.sso.android.client.common.base.core.exception.service.SsoException;
import app.common.Logger;

import com.draratro.snei.np.android.sso.service.internal.request.RequestHandler;
import com.draratro.snei.np.android.sso.service.internal.result.ResultFactory;
import com.draratro.snei.np.android.sso.share.service.ISsoService;

class SsoServiceBinder extends ISsoService.Stub {
	SsoService service;

    @Override
    public Bundle invoke(Bundle data) {
        Context context = service.getApplicationContext();
        RequestHandler handler = service.handler;
        // A missing handler is answered with a fixed error result rather than an exception.
        if (handler != null) {
            try {
	            Bundle bd = validateRequest(data);
	            return handler.handle(bd);
            } catch (SsoException ex) {
            	Logger.logDebugWithThrowable("SSOSVC", "invoke", ex);
            	return ResultFactory.createResult(context, ex.getErrorCode()).toBundle();
            }
        } else {
            return ResultFactory.createResult(context, -2146369529).toBundle();
        }
    }

    @Override
    public boolean cancel(Bundle data) {
        RequestHandler handler = service.handler;
        if (handler != null) {
            try {
	            Bundle bd = validateRequest(data);
	            return handler.cancel(bd);
            } catch (SsoException ex) {
            	Logger.logDebugWithThrowable("SSOSVC", "cancel", ex);
            }
        }
        return false;
    }

    /**
     * Checks run in order: a null bundle, a missing package name, a uid with no packages and a
     * package name not owned by that uid each throw. Only a name owned by the calling uid reaches
     * verifyCaller. For example, an app claiming another app's package name fails the loop,
     * because getPackagesForUid lists only packages of the calling uid.
     */
    private Bundle validateRequest(Bundle data) throws SsoException {
        if (data == null) {
            throw new SsoException(-2146369530);
        }

        // Set the class loader used for unmarshalling.
        data.setClassLoader(getClass().getClassLoader());

        String clientPackageName = data
                .getString("androidPackageName");
        if (TextUtils.isEmpty(clientPackageName)) {
            throw new SsoException(-2146369530);
        }

        int uid = Binder.getCallingUid();
        PackageManager manager = service.getPackageManager();
        String[] packages = manager.getPackagesForUid(uid);
        if (packages != null) {
            boolean containPackage = false;
            String clientLibrary = data.getString("Pdw");
            for (String pkg : packages) {
                if (clientPackageName.equals(pkg)) {
                    containPackage = true;

                    data.putInt("callerUid", uid);
                    int pid = Binder.getCallingPid();
                    data.putInt("callerPid", pid);
                    try {
                    	String signature = service.verifyCaller(clientPackageName, clientLibrary);
                    	data.putString("EUf", signature);
                    } catch (Exception e) {
                    	int errCode;
                    	if (e instanceof RuntimeException) {
                    		errCode = -2146369535;
                    	} else {
                    		errCode = -2146369529;
                    	}
                    	throw new SsoException(errCode);
                    }
                    return data;
                }
            }

            if (!containPackage) {
                throw new SsoException(-2146369530);
            }
        } else {
            throw new SsoException(-2146369529);
        }

        return data;
    }
}
