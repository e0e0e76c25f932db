package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Receives the client's session notices.
 */
public interface SsoCallback {
    void onResult(SsoResult.ResultCode resultCode, Bundle resultData);
}
