/*
 * Sorts the SSO service app named by the current service descriptor into an InstallStatus by
 * checking, in this order, that it is installed, that every signing certificate hash is listed in
 * the descriptor, that it is enabled and that its service component resolves. Conditions that no
 * status can express (no signatures, a missing hash algorithm, a service that does not resolve)
 * are thrown as DelegateException instead. The descriptor is read again on each call.
 */
package com.draratro.snei.np.android.sso.client.auth.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import app.common.SignatureHasher;

import com.draratro.snei.np.android.sso.client.DelegateException;
import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.SsoServiceDescriptor;
import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;

import java.security.NoSuchAlgorithmException;

/**
 * Looks at the installed SSO service app named by the current service descriptor.
 */
public class SsoServiceInspector {

    /**
     * Snapshot returned by inspect; capabilityVersion is 0 in every status but
     * INSTALLED_AVAILABLE, and versionName is null for NOT_INSTALLED.
     */
    public static class InstallInfo {
        public final InstallStatus status;
        // From the service's meta-data "capability"; 0 when not given.
        public final int capabilityVersion;
        public final String versionName;
        // Part of the system image.
        public final boolean preinstalled;

        InstallInfo(InstallStatus status, int capabilityVersion, String versionName, boolean preinstalled) {
            this.status = status;
            this.capabilityVersion = capabilityVersion;
            this.versionName = versionName;
            this.preinstalled = preinstalled;
        }
    }

    /**
     * Trusted means signed only with certificates whose hashes the descriptor lists. A trusted,
     * enabled app whose service does not resolve throws NotActiveAuthenticator.
     */
    @SuppressWarnings("deprecation")
    public static InstallInfo inspect(Context context) {
        SsoServiceDescriptor descriptor = ServiceDescriptors.get();
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(descriptor.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return new InstallInfo(InstallStatus.NOT_INSTALLED, 0, null, false);
        }
        // FLAG_SYSTEM is read before the signature checks, so even an INSTALLED_UNTRUSTED or
        // INSTALLED_DISABLED result reports whether the app is part of the system image.
        boolean preinstalled = info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        if (info.signatures == null || info.signatures.length == 0) {
            throw new DelegateException(DelegateException.ErrorCode.MalformedPackage, "No signature: " + descriptor.getPackageName());
        }
        try {
            // One signature whose hash is missing from the list is enough: an app signed with two
            // certificates, one listed and one not, comes out INSTALLED_UNTRUSTED.
            for (Signature signature : info.signatures) {
                if (!descriptor.getCertificateHashes().contains(SignatureHasher.hash(signature))) {
                    return new InstallInfo(InstallStatus.INSTALLED_UNTRUSTED, 0, info.versionName, preinstalled);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new DelegateException(DelegateException.ErrorCode.MalformedPackage, e.getMessage());
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return new InstallInfo(InstallStatus.INSTALLED_DISABLED, 0, info.versionName, preinstalled);
        }
        // The intent carries both the descriptor's action and an explicit component, so only that
        // package's service class can resolve; GET_META_DATA is needed for the capability read
        // below.
        Intent intent = new Intent(descriptor.getAction());
        intent.setComponent(new ComponentName(descriptor.getPackageName(), descriptor.getServiceClassName()));
        ResolveInfo service = pm.resolveService(intent, PackageManager.GET_META_DATA);
        if (service == null || service.serviceInfo == null) {
            throw new DelegateException(DelegateException.ErrorCode.NotActiveAuthenticator,
                    "SSO service is not active: " + descriptor.getPackageName());
        }
        int capability = service.serviceInfo.metaData != null ? service.serviceInfo.metaData.getInt("capability", 0) : 0;
        return new InstallInfo(InstallStatus.INSTALLED_AVAILABLE, capability, info.versionName, preinstalled);
    }
}
