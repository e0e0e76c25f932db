// Stand-in for Google App Indexing's AppIndexApi: not the real library; there is no indexing
// service here, so it keeps the actions that are started and not yet ended.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public class AppIndexApi {

    private final Set<Action> running = new HashSet<>();

    public synchronized void start(GoogleApiClient client, Action action) {
        running.add(action);
    }

    public synchronized void end(GoogleApiClient client, Action action) {
        running.remove(action);
    }
}
