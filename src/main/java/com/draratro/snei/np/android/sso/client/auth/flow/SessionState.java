package com.draratro.snei.np.android.sso.client.auth.flow;

/**
 * The states of a session.
 */
public enum SessionState {
    // The user is signed out.
    SignedOut,
    // The user is signed in.
    SignedIn,
    // The session is invalidated.
    Invalidated,
    // The session is disposed.
    Disposed
    ;
}
