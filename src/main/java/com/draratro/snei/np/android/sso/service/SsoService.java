/*
 * A bound Android service whose binder passes each incoming call to a RequestHandler created in
 * onCreate. Before that, verifyCaller checks the caller. Every binder returned from onBind gets
 * this service in its field and reads the shared handler through it.
 */
package com.draratro.snei.np.android.sso.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import app.common.SignatureUtil;

import com.draratro.snei.np.android.sso.service.internal.request.RequestHandler;

import java.security.NoSuchAlgorithmException;

/**
 * Android service that provides the SSO APIs to other apps.
 */
public class SsoService extends Service {
    RequestHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new RequestHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        SsoServiceBinder binder = new SsoServiceBinder();
        binder.service = this;
        return binder;
    }

    /**
     * Gets the signature of the named package and checks the pair against the caller table. An
     * empty library tag is refused before any check. The "np" tag uses the static lookup, and any
     * other tag goes through the shared registry; both read the same table. The signature is
     * returned so the binder can store it in the request, and lookup failures leave as the two
     * declared checked exceptions.
     */
    final String verifyCaller(String clientPackageName, String clientLibrary) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    	Context context = getApplicationContext();
		String signature = SignatureUtil.getPackageSignature(context, clientPackageName);
		if (TextUtils.isEmpty(clientLibrary)) {
			throw new RuntimeException("Unexpected call, it might be using an old version of client library.");
		}
		if ("np".equals(clientLibrary)) {
			if (!KnownCallers.isKnown(clientPackageName, signature)) {
	            throw new RuntimeException("Unknown caller package(np): " + clientPackageName);
			}
		} else {
			RegistryHolder singleton = Verifiers.getRegistryHolder();
			KnownCallers verifier = singleton.getRegistry();
	        if (!verifier.isKnownCaller(clientPackageName, signature)) {
	            throw new RuntimeException("Unknown caller package(" + clientLibrary + "): " + clientPackageName);
	        }
		}
		
		return signature;
    }
}
