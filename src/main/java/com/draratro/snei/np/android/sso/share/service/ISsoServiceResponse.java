package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The callback binder that SsoServiceResponse carries across processes.
 */
public interface ISsoServiceResponse extends IInterface {
	public static abstract class Stub extends Binder implements ISsoServiceResponse {
		private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A same-process binder gives the stub itself; a remote one gives a proxy.
		 */
		public static ISsoServiceResponse asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISsoServiceResponse) {
				return (ISsoServiceResponse) iin;
			}
			return new ISsoServiceResponse() {
				@Override
				public IBinder asBinder() {
					return obj;
				}
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
