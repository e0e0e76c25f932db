/*
 * Factory for web view delegates. It registers WebViewActivity through ActivityRegistry, accepts
 * only a config whose service info is INAPP_WEBVIEW, and creates a WebViewSession for each
 * delegate.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoConfig;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.List;

public final class WebViewSpec extends SsoDelegateFactory {
	public WebViewSpec(
			Context appContext,
			SsoConfig endpoint,
			ActivityMapper delegateActivities) {
		super(endpoint, new ActivityRegistry(delegateActivities));

		// Runs after the base constructor, because super must come first.
		if (endpoint.getServiceInfo() != ServiceInfo.INAPP_WEBVIEW) {
			throw new IllegalArgumentException(
					"SSO Type is invalid in SSO Spec.");
		}
	}
	
	@Override
	protected SsoDelegate newDelegate(
			Context appContext,
			List<SsoDelegateFactory> specs, 
			int index, 
			ResultDispatcher dispatcher) {
		return new WebViewSession(appContext, specs, index, dispatcher);
	}

	@Override
	protected boolean checkAvailable(Context appContext) {
		// Reports the web view flow as available on every device, with no variants.
		return true;
	}

	@Override
	public boolean hasVariant() {
		return false;
	}

}
