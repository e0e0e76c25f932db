package com.draratro.snei.np.android.sso.client.auth.flow.session;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.SsoResult.ResultCode;
import com.draratro.snei.np.android.sso.client.auth.flow.ResultDispatcher;
import com.draratro.snei.np.android.sso.client.auth.flow.SessionState;

/**
 * The state of a delegate's session, shared by the caller's thread and the request thread. A
 * change that ends a session is sent through the dispatcher: leaving SignedIn for SignedOut, and
 * becoming Invalidated.
 */
public class SsoSession {
    private final ResultDispatcher dispatcher;
    private SessionState state;

    public SsoSession(SessionState state, ResultDispatcher dispatcher) {
        this.state = state;
        this.dispatcher = dispatcher;
    }

    public synchronized SessionState getState() {
        return state;
    }

    /**
     * The notice is sent outside the lock, with detail as its data.
     */
    public void setState(SessionState newState, Bundle detail) {
        final ResultCode notice;
        synchronized (this) {
            SessionState old = this.state;
            this.state = newState;
            if (old == newState) {
                notice = null;
            } else if (newState == SessionState.Invalidated) {
                notice = ResultCode.Invalidated;
            } else if (old == SessionState.SignedIn && newState == SessionState.SignedOut) {
                notice = ResultCode.SignedOut;
            } else {
                notice = null;
            }
        }
        if (notice != null && dispatcher != null) {
            dispatcher.dispatch(notice, detail);
        }
    }
}
