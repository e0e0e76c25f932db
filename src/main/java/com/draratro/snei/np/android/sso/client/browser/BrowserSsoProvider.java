/*
 * Creates browser-based SSO delegates. The base factory receives the config and a
 * BrowserActivityRegistry built over the given mapper, and each delegate it asks for is a new
 * BrowserSsoAuthenticator.
 */
package com.draratro.snei.np.android.sso.client.browser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoConfig;
import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.auth.flow.ResultDispatcher;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoDelegate;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoDelegateFactory;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.List;

public final class BrowserSsoProvider extends SsoDelegateFactory {

    public BrowserSsoProvider(Context context, SsoConfig ssoConfig,
            ActivityMapper activityMapper) {
        super(ssoConfig, new BrowserActivityRegistry(activityMapper));

        // This check runs after the super call, which Java requires first, so a config whose
        // service info is not WEB_BROWSER is rejected only after the base factory has been
        // initialised.
        if (ssoConfig.getServiceInfo() != ServiceInfo.WEB_BROWSER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected SsoDelegate newDelegate(Context context, List<SsoDelegateFactory> factories, int index,
            ResultDispatcher resultDispatcher) {
        return new BrowserSsoAuthenticator(context, factories, index, resultDispatcher);
    }

    @Override
    protected boolean checkAvailable(Context context) {
        // Availability is reported as true without inspecting the context.
        return true;
    }

    @Override
    public boolean hasVariant() {
        return false;
    }
}
