/*
 * Factory for the SSO service delegate. It reports itself available only when the SSO service
 * package is installed in an available state and its capability version meets the config's
 * requirement. checkAvailable stores the inspection result in a field, and newDelegate passes that
 * stored result to the SsoServiceFlow it creates. Availability must therefore be checked on the
 * same instance before a delegate is made. A capability mismatch throws CapabilityException
 * instead of returning false.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.CapabilityException;
import com.draratro.snei.np.android.sso.client.DelegateException;
import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoConfig;
import com.draratro.snei.np.android.sso.client.auth.util.SsoServiceInspector;

import java.util.List;

import lombok.SneakyThrows;

public final class SsoServiceHandler extends SsoDelegateFactory {

    private static final String tag = "d$d";

    /**
     * Set on every availability check and read by newDelegate. It stays null until a check has
     * run, and a null inspection result also leaves it null.
     */
    private SsoServiceInspector.InstallInfo installInfo = null;

    /**
     * Initializes a SSO Service handler.
     *
     * @param appContext application context.
     * @param config SSO Spec.
     */
    public SsoServiceHandler(final Context appContext, final SsoConfig config) {

        super(config, null);

        // Configs of any other service type are rejected at construction.
        if (config.getServiceInfo() != ServiceInfo.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @SneakyThrows
    private boolean checkInstalledVersion(final Context appContext) {

        try {
            installInfo = SsoServiceInspector.inspect(appContext);
        }
        catch (DelegateException e) {
            Logger.logErrorWithThrowable(tag,
                    "Malformed SSO Service APK has been detected.",
                    e);
            // The exception is logged and then rethrown, so selectFlow receives it and can move on
            // to another handler.
            throw e;
        }

        if (installInfo == null) {
            return false;
        }

        if (!InstallStatus.INSTALLED_AVAILABLE.equals(installInfo.status)) {
            Logger.infoFormat(tag,
                    "SSO service APK not installed. (status=%s)",
                    installInfo.status);
            return false;
        }

        final int requiredCapability = getConfig().getCapabilityVersion();
        // A required capability of 0 skips both version checks.
        if (requiredCapability == 0) {
            return true;
        }

        // Fails when the required version is above the installed one and either the required
        // version is at most 5 or the installed one is below 5. Examples: required 6 with
        // installed 4 fails. Required 7 with installed 6 passes this check, because neither side
        // of the first test holds.
        if ((requiredCapability <= 5 || installInfo.capabilityVersion < 5)
                && requiredCapability > installInfo.capabilityVersion) {

            Logger.infoFormat(tag,
                    "Capability version is low. (required=%d, actual=%d)",
                    requiredCapability,
                    installInfo.capabilityVersion);
            throw new CapabilityException(installInfo.versionName, ServiceInfo.SSO_SERVICE);
        }

        // An installed version of 5 or more rejects any required version from 1 to 4. Example:
        // required 3 with installed 6 passes the previous check, since 3 is not above 6, but fails
        // here. Required 5 with installed 6 passes both checks.
        if (installInfo.capabilityVersion >= 5
                && 1 <= requiredCapability && requiredCapability < 5) {
            // No longer compatible with previous version since version 5.

            Logger.infoFormat(tag,
                    "No longer compatible with previous version. (required=%d)", requiredCapability);
            throw new CapabilityException(installInfo.versionName, ServiceInfo.SSO_SERVICE);
        }

        return true;
    }

    @Override
    public boolean hasVariant() {

        return true;
    }

    @Override
    protected SsoDelegate newDelegate(
            Context appContext,
            List<SsoDelegateFactory> handlers,
            int index,
            ResultDispatcher request) {

        // Depends on checkAvailable having stored installInfo on this instance beforehand.
        assert installInfo != null;

        return new SsoServiceFlow(appContext, handlers, index, request, installInfo);
    }

    @Override
    protected boolean checkAvailable(Context appContext) {

        if (!checkInstalledVersion(appContext)) {
            return false;
        }

        return true;
    }
}
