/*
 * Exercises SsoService's binder from outside: what it answers before its handler exists, and
 * whether an SsoServiceResponse without a callback reads back exactly the bytes it wrote to a
 * Parcel.
 */
package com.draratro.snei.np.android.sso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoServiceBinderTest {
    @Test
    public void answersAnErrorWhileItHasNoHandler() throws Exception {
        // buildService(...).get() returns the service without driving it through create(), so
        // onCreate has not run when onBind is called.
        SsoService service = Robolectric.buildService(SsoService.class).get();
        ISsoService binder = ISsoService.Stub.asInterface(service.onBind(new Intent()));
        Bundle request = new Bundle();
        request.putString("androidPackageName", service.getPackageName());
        Bundle result = binder.invoke(request);
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        assertEquals(0x80110007, result.getInt("9qz"));
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, result.getInt(AccountManager.KEY_ERROR_CODE));
        // cancel reports false for the same request while there is no handler.
        assertFalse(binder.cancel(request));
    }

    @Test
    public void aResponseWithoutACallbackKeepsTheParcelInStep() {
        Parcel parcel = Parcel.obtain();
        new SsoServiceResponse((ISsoServiceResponse) null).writeToParcel(parcel, 0);
        // A marker written after the response must be the next int read after createFromParcel; an
        // extra or missing field on either side would shift it.
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        SsoServiceResponse.CREATOR.createFromParcel(parcel);
        assertEquals(42, parcel.readInt());
        parcel.recycle();
    }
}
