/*
 * Picks the SSO delegate for a list of configs. Each config is turned into a handler factory by
 * its service type, and the handlers are tried in list order. The first handler that is available
 * and has all its permissions granted creates the delegate. The permissions checked are the
 * library's defaults plus those of the handler under test, rebuilt for each handler. A
 * DelegateException from a handler moves on to the next one. If none succeeds, or the list is
 * null, NoAvailableDelegateException is thrown.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.libs.loader.LibraryLoader;

import com.draratro.snei.np.android.sso.client.DelegateException;
import com.draratro.snei.np.android.sso.client.NoAvailableDelegateException;
import com.draratro.snei.np.android.sso.client.NoPermissionException;
import com.draratro.snei.np.android.sso.client.SsoConfig;
import com.draratro.snei.np.android.sso.client.browser.BrowserSsoProvider;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * A helper class for selecting SSO flow.
 */
public class SsoFlowSelector {

    /**
     * Builds one factory per config, keeping the config order. A config whose service type has no
     * case here gets no factory, so the list can be shorter than specs, and an index into it need
     * not match the same index in specs.
     */
    @SuppressWarnings("incomplete-switch")
    private static List<SsoDelegateFactory> createHandlers(
            Context appContext, List<SsoConfig> specs) {

        final ActivityMapper mapper = new ActivityMapper(appContext);
        final List<SsoDelegateFactory> handlers = new ArrayList<SsoDelegateFactory>(specs.size());

        for (final SsoConfig spec: specs) {
            switch (spec.getServiceInfo()) {
            case WEB_BROWSER:
                handlers.add(new BrowserSsoProvider(appContext, spec, mapper));
                break;

            case INAPP_WEBVIEW:
                handlers.add(new WebViewSpec(appContext, spec, mapper));
                break;

            case SSO_SERVICE:
                handlers.add(new SsoServiceHandler(appContext, spec));
                break;
            }
        }

        return handlers;
    }

    /**
     * Adds the loader's required permissions to the given set and returns that same set.
     */
    private static Set<String> addDefaultPermissions(
            Context appContext, Set<String> permissions) {

        permissions.addAll(LibraryLoader.collectRequiredPermissions(appContext));

        return permissions;
    }

    /**
     * A null handler, or a handler that returns a null permission array, leaves the set unchanged.
     */
    private static Set<String> addHandlerPermissions(
            Context appContext, Set<String> permissions, SsoDelegateFactory handler) {

        if (handler != null) {

            final String[] permArray = handler.getPermissions(appContext);
            if (permArray != null) {
                permissions.addAll(Arrays.asList(permArray));
            }
        }

        return permissions;
    }

    @SneakyThrows
    private static void checkPermissions(Context appContext, Set<String> permissions) {

        final Set<String> notGranted = new HashSet<String>();

        for (final String perm: permissions) {
            final int err = ContextCompat.checkSelfPermission(appContext, perm);
            if (err != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(perm);
            }
        }

        if (notGranted.size() > 0) {
            throw new NoPermissionException(notGranted);
        }
    }

    /**
     * Selects and creates a SSO delegate.
     *
     * @throws NoAvailableDelegateException thrown if there is no available
     *     SSO delegate for the argument <i>specs</i>.
     * @throws NoPermissionException thrown if application is not granted
     *     appropriate permissions by user.
     */
    @SneakyThrows
    public SsoDelegate selectFlow(Context appContext, ResultDispatcher searchParams, List<SsoConfig> specs) {

        final List<SsoDelegateFactory> handlers;

        if (specs != null) {

            // The default permissions are gathered once. Each handler then works on a copy, so one
            // handler's extra permissions never carry over to the next handler's check.
            final Set<String> permissions = new HashSet<String>();
            addDefaultPermissions(appContext, permissions);

            handlers = createHandlers(appContext, specs);

            for (int index = 0; index < handlers.size(); index++) {

                final SsoDelegateFactory spec = handlers.get(index);

                try {
                    // An unavailable handler is skipped without any permission check.
                    if (spec.isAvailable(appContext)) {

                        final HashSet<String> checkingSet = new HashSet<String>(permissions);

                        addHandlerPermissions(appContext, checkingSet, spec);
                        checkPermissions(appContext, checkingSet);

                        // The first available handler creates the delegate.
                        return spec.createDelegate(
                                appContext, handlers, index, searchParams);
                    }
                }
                catch (DelegateException e) {
                    // Ignored.
                    // Continues on checking another SsoDelegateFactory
                }
            }
        }

        // Reached when specs is null, when no handler is available, or when every available
        // handler failed with a DelegateException.
        throw new NoAvailableDelegateException();
    }
}
