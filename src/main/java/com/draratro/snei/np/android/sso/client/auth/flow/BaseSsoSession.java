/*
 * Holds the state that a sign-in delegate shares across its requests: the application context, a
 * default device id, the factory at the given index, a token store, and an SsoSession that starts
 * SignedOut. Work is done by SsoRequest subclasses submitted to a RequestExecutor bound to that
 * session. The requests shown here check the session state in onPrepare. A DelegateMonitor,
 * started in the constructor, calls the listener, which invalidates the session and then disposes
 * it through reset. Disposed and Invalidated both count as disposed, after which ensureNotDisposed
 * throws and isSupported returns false.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.network.ClientEnvironment;
import com.draratro.snei.np.android.sso.client.request.FutureResult;
import com.draratro.snei.np.android.sso.client.request.RequestExecutor;
import com.draratro.snei.np.android.sso.client.request.SsoRequest;
import com.draratro.snei.np.android.sso.client.auth.store.TokenStore;
import com.draratro.snei.np.android.sso.client.auth.util.ServerSelector;

import app.libs.loader.LibraryLoader;

import java.util.List;
import java.util.Map;

public abstract class BaseSsoSession implements SsoDelegate {
    private final Context appContext;
    private final String deviceId;
    private final SsoDelegateFactory factory;
    private final SsoSession session;
    private final RequestExecutor executor;
    private final TokenStore tokenStore;
    private final DelegateMonitor monitor;
    private final Handler mainHandler;
    /**
     * Set by subclasses after a sign-in or sign-out, and reset to null when isSupported switches
     * servers.
     */
    private String accountName = null;

    public BaseSsoSession(
        Context appContext,
        List<SsoDelegateFactory> specs,
        int index,
        ResultDispatcher dispatcher)
    {
        this.appContext = appContext.getApplicationContext();
        // The index must lie within specs; the same list and index also go to the DelegateMonitor
        // below.
        this.factory = specs.get(index);
        this.mainHandler = new Handler(this.appContext.getMainLooper());
        // Token storage is scoped by the factory's service info.
        this.tokenStore = new TokenStore(appContext, this.factory.getServiceInfo());
        // Default device id, used whenever opts carry none under "c0J".
        this.deviceId = LibraryLoader.findSource(getAppContext()).getDeviceId();
        session = new SsoSession(SessionState.SignedOut, dispatcher);
        this.executor = new RequestExecutor(this.session);
        DelegateMonitor.Listener listener = new DelegateMonitor.Listener() {

            @Override
            public boolean isValid() {
                // The monitor treats this delegate as valid until the session reaches Disposed or
                // Invalidated.
                return !isDisposed();
            }

            @Override
            public void invalidate() {
                // Order matters here. The state first becomes Invalidated. reset then still runs
                // in full, because it skips only Disposed: it sets Disposed, stops the monitor and
                // cancels requests.
                getTokenStore().clear();
                getSession().setState(SessionState.Invalidated, null);
                reset();
            }


        };

        monitor = new DelegateMonitor(this.appContext, specs, index, listener);
        // Started last, once the listener and every field it reads (session, token store, monitor)
        // are assigned.
        monitor.start();
    }
    
    protected static Map<String, String> getCommonParams() {
        return ClientEnvironment.getInstance().getCommonParams();
    }

    /**
     * Invalidated counts as disposed too, so an invalidated session refuses new work even before
     * reset marks it Disposed.
     */
    private boolean isDisposed()
    {
        switch (this.session.getState()) {
	        case Disposed: 
	        case Invalidated: 
	            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        // Reads the process-wide ServerSelector, so a switch made through isSupported on any
        // session changes what this returns.
        return ServerSelector.getInstance().getEnvironment();
    }
    
    @Override
    public void reset() {
        // Once the state is Disposed, repeating reset has no further effect.
        if(!SessionState.Disposed.equals(getStatus())) {
            session.setState(SessionState.Disposed, null);
            monitor.stop();
            cancelRequests(true);
        }
    }

    /**
     * Returns false when the session is disposed, the environment is empty or the selector rejects
     * it. Otherwise it returns true, even while a server switch is still queued.
     */
    @Override
    public boolean isSupported(String environment) {
        try {
            ensureNotDisposed();
        } catch (SsoException e) {
            return false;
        }
        if(TextUtils.isEmpty(environment))
            return false;
        ServerSelector selector = ServerSelector.getInstance();
        // Read before setEnvironment so the two values can be compared; setting the same
        // environment again submits nothing.
        String oldEnvironment = selector.getEnvironment();
        if(!selector.setEnvironment(environment))
            return false;
        // Read back from the selector rather than taken from the argument, so both the comparison
        // and the request use the value the selector keeps.
        final String newEnvironment = selector.getEnvironment();
        // Moving to another server signs the current account out.
        if(!oldEnvironment.equals(newEnvironment)) {
            // Runs on the executor. onPrepare refuses a Disposed or Invalidated session.
            // performRequest moves the token store to the new server and clears the account name.
            // Both the result path and the error path leave the session SignedOut.
            SsoRequest<Void> request = new SsoRequest<Void>() {
                @Override
                protected void onPrepare(SsoSession session) {
                    switch(session.getState()) {
                        case Disposed: 
                        case Invalidated: 
                            throw new IllegalStateException(session.getState().name());
                        default:
                        break;
                    }
                }

                @Override
                protected Void performRequest(SsoSession session) {
                    return clearAccount(session);
                }

                @Override
                protected Void processResult(SsoSession session, Void result) {
                    return signOutAndReturn(session, result);
                }

                @Override
                protected Void processError(SsoSession session, Exception error) {
                    return signOutAndThrow(session, error);
                }

                protected Void clearAccount(SsoSession session) {
                    getTokenStore().switchServer(newEnvironment);
                    setAccountName(null);
                    return null;
                }

                protected Void signOutAndReturn(SsoSession session, Void result) {
                    session.setState(SessionState.SignedOut, null);
                    return result;
                }

                protected Void signOutAndThrow(SsoSession session, Exception error) {
                    session.setState(SessionState.SignedOut, null);
                    // rethrow never returns normally; writing throw lets the method end without a
                    // return value while the original exception propagates unwrapped.
                    throw this.<RuntimeException>rethrow(error);
                }

                // Rethrows a checked exception without declaring it.
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            };
            submitTask(request);
        }
        return true;
    }
    
    protected Handler resolveHandler(Handler handler) {
        // A null handler falls back to the main-thread handler built in the constructor.
        return handler == null ? mainHandler : handler;
    }

    protected <V> FutureResult<V> submitTask(SsoRequest<V> request) {
        return executor.submit(request);
    }

    protected String resolveDeviceId(Bundle opts) {
        // Example: opts holding X under "c0J" give X, while null opts, or opts without that key,
        // give the constructor's device id.
        if(opts != null)
            return opts.getString("c0J", deviceId);
        else
            return deviceId;
    }
    
    protected void cancelRequests(boolean mayInterruptIfRunning) {
        // reset passes true, so disposal may interrupt running requests.
        executor.cancelAll(mayInterruptIfRunning);
    }
    
    protected void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getDeviceId() {
        // Always the default device id, since no opts are passed.
        return resolveDeviceId(null);
    }

    protected Context getAppContext() {
        return appContext;
    }

    protected SsoDelegateFactory getFactory() {
        return factory;
    }

    protected ActivityResolver getActivityResolver() {
        // Read from the factory on each call rather than cached.
        return factory.getActivityResolver();
    }

    protected SsoSession getSession() {
        return session;
    }

    protected TokenStore getTokenStore() {
        return tokenStore;
    }

    protected String getAccountName() {
        return accountName;
    }

    protected SessionState getStatus() {
        return session.getState();
    }
    
    protected void ensureNotDisposed() throws SsoException {
        // Throws for Disposed and Invalidated alike.
        if(isDisposed())
            throw new SsoException();
    }
}
