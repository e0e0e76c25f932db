/*
 * Serves as the base for one kind of SSO delegate. It holds the SsoConfig and an optional
 * ActivityResolver, builds delegates through the subclass's newDelegate, and reports whether the
 * delegate can be used. isAvailable first requires every relay activity to be resolved, then asks
 * the subclass's checkAvailable. getTypeName gives the label used in log lines, including those
 * written by DelegateMonitor.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoConfig;

import java.util.List;

/**
 * Factory of SsoDelegate class.
 */
public abstract class SsoDelegateFactory {
    private static final String TAG = "h";

    private final SsoConfig config;
    private final ActivityResolver activityResolver;

    public SsoDelegateFactory(SsoConfig config, ActivityResolver activityResolver) {
        this.config = config;
        this.activityResolver = activityResolver;
    }

    public SsoConfig getConfig() {
        return config;
    }

    public abstract boolean hasVariant();

    /**
     * Delegates creation to newDelegate and logs the type. The list, index and dispatcher are
     * passed through unchanged.
     */
    public SsoDelegate createDelegate(Context context, List<SsoDelegateFactory> delegates, int index, ResultDispatcher dispatcher) {
        SsoDelegate delegate = newDelegate(context, delegates, index, dispatcher);
        Logger.infoFormat(TAG, "SSO delegate created. type=%s", getTypeName());
        return delegate;
    }

    protected abstract SsoDelegate newDelegate(Context context, List<SsoDelegateFactory> delegates, int index, ResultDispatcher dispatcher);

    public String[] getPermissions(Context context) {
        return requiredPermissions(context);
    }

    /**
     * Subclasses override this. The base version returns null, not an empty array, so callers of
     * getPermissions must allow for null.
     */
    protected String[] requiredPermissions(Context context) {
        return null;
    }

    public ServiceInfo getServiceInfo() {
        return this.config.getServiceInfo();
    }

    public boolean isAvailable(Context context) {
        ActivityResolver activityResolver = getActivityResolver();
        // A null resolver counts as having all activities. When activities are missing,
        // checkAvailable is never called.
        boolean connectable = activityResolver == null ? true : activityResolver.hasAllActivities();

        if (connectable) {
            connectable = checkAvailable(context);
        }

        if (connectable) {
            Logger.infoFormat(TAG, "Delegate is available. type=%s", getTypeName());
        } else {
            Logger.infoFormat(TAG, "Delegate is not available. type=%s", getTypeName());
        }

        return connectable;
    }

    protected abstract boolean checkAvailable(Context context);

    public String getTypeName() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.config.getServiceInfo());

        // For example, a service info that prints as X with package name p gives X.p for a
        // variant, and just X otherwise.
        if (hasVariant()) {
            sb.append('.').append(this.config.getPackageName());
        }

        return sb.toString();
    }

    public ActivityResolver getActivityResolver() {
        return activityResolver;
    }
}
