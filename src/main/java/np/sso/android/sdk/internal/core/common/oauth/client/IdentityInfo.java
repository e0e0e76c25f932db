package np.sso.android.sdk.internal.core.common.oauth.client;

/**
 * The signed-in account: its id on the server (online id) and the account name the client shows
 * for it.
 */
public class IdentityInfo {
    public final String onlineId;
    public final String accountId;
    public final String accountName;

    public IdentityInfo(String accountId, String accountName) {
        this.onlineId = accountId;
        this.accountId = accountId;
        this.accountName = accountName;
    }
}
