package com.draratro.snei.np.android.sso.client.auth.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.snei.np.android.sso.client.ServiceInfo;

/**
 * Refresh tokens of one flow, in shared preferences, per server environment, account, client id,
 * scope and service entity; and the account last signed in on each server.
 */
public class TokenStore {
    private final SharedPreferences prefs;

    public TokenStore(Context context, ServiceInfo serviceInfo) {
        this.prefs = context.getSharedPreferences("sso.tokens." + serviceInfo, Context.MODE_PRIVATE);
    }

    public String getAccountId(String server) {
        return prefs.getString("account|" + server, null);
    }

    public String getRefreshToken(String server, String accountId, String clientId, String scope,
            String serviceEntity) {
        return prefs.getString(key(server, accountId, clientId, scope, serviceEntity), null);
    }

    /**
     * Also makes accountId the server's account. A null token removes the entry.
     */
    public void saveRefreshToken(String server, String accountId, String clientId, String scope,
            String serviceEntity, String refreshToken) {
        prefs.edit().putString("account|" + server, accountId)
                .putString(key(server, accountId, clientId, scope, serviceEntity), refreshToken).apply();
    }

    /**
     * Moving to another server drops what was stored, the account included.
     */
    public void switchServer(String server) {
        if (!server.equals(prefs.getString("server", null))) {
            prefs.edit().clear().putString("server", server).apply();
        }
    }

    public void clear() {
        String server = prefs.getString("server", null);
        prefs.edit().clear().putString("server", server).apply();
    }

    private static String key(String server, String accountId, String clientId, String scope, String serviceEntity) {
        return "rt|" + server + "|" + accountId + "|" + clientId + "|" + scope + "|" + serviceEntity;
    }
}
