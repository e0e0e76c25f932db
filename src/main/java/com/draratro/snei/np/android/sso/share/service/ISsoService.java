package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The Android Interface Definition Language
 * A service interface file (extension .aidl) is used to define the programming interface.
 * The Android SDK tools use the .aidl file to generate a Java interface file that the server and client must use as a programming interface.
 */
public interface ISsoService extends IInterface {
	/** Local-side IPC implementation stub class. 
	 * This service will handle the "invoke" and "cancel" requests from apps.
	*/
	public static abstract class Stub extends Binder implements ISsoService {
		
		/**
		 * Both sides must use the same descriptor. enforceInterface rejects a transaction written
		 * with any other token.
		 */
		private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISsoService interface,
		 * generating a proxy if needed.
		 */
		public static ISsoService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A same-process caller gets the stub itself with no parceling. A remote caller gets a
			// Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISsoService))) {
				return ((ISsoService) iin);
			}
			return new Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		// this method will be invoked remotely and will perform an operation depending on the transaction code received
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case Stub.TRANSACTION_invoke: {
				// Throws SecurityException if the interface token does not match, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				Bundle arg0;
				// A leading int says whether a Bundle follows. 0 means null, matching the proxy's
				// writeInt(0).
				if ((0 != data.readInt())) {
					arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					arg0 = null;
				}
				Bundle _result = this.invoke(arg0); // execution occurs on the server
				// The no-exception header must come before the result, because the proxy calls
				// readException first.
				reply.writeNoException();
				// A null result is sent as a 0 flag with no Bundle after it.
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			
			case Stub.TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				Bundle arg0;
				if ((0 != data.readInt())) {
					arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					arg0 = null;
				}
				boolean _result = this.cancel(arg0);
				reply.writeNoException();
				// The boolean travels as the int 1 or 0.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			
			// Answers descriptor queries with this interface's name.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Any other code falls back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy for the stub. */
		private static class Proxy implements ISsoService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
			/** The remote side of the stub implementation.
			*/
			@Override
			public Bundle invoke(Bundle arg0) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle _result;
				try {
					// The token goes first because onTransact checks it before reading anything
					// else.
					data.writeInterfaceToken(DESCRIPTOR);
					if ((arg0 != null)) {
						data.writeInt(1);
						arg0.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// for this transaction the caller is blocked until the reply Parcel has data in
					boolean _status = remote.transact(Stub.TRANSACTION_invoke, data, reply, 0);

					// transact returns false when the remote does not handle the code. In that
					// case the installed default implementation, if any, answers instead.
					if (!_status && Stub.getDefaultImpl() != null) {
						return Stub.getDefaultImpl().invoke(arg0);
					}

					// check exceptions
					reply.readException();
					
					// structure the return Parcel
					if ((0 != reply.readInt())) {
						_result = Bundle.CREATOR.createFromParcel(reply);
					} else {
						_result = null;
					}

					// done
					return _result; // finally clause will recycle
				} finally {
					// Both parcels are recycled on every path, including when readException
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean cancel(Bundle arg0) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ((arg0 != null)) {
						data.writeInt(1);
						arg0.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					boolean _status = remote.transact(Stub.TRANSACTION_cancel, data, reply, 0);

					if (!_status && Stub.getDefaultImpl() != null) {
						return Stub.getDefaultImpl().cancel(arg0);
					}

					// check exceptions
					reply.readException();
					
					// structure the return Parcel
					_result = 0 != reply.readInt();
					return _result;

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			/**
			 * Null unless set. While it is null, a false transact falls through to readException.
			 */
			public static ISsoService defaultImpl;
		}
		
		/**
		 * The codes depend on declaration order. Reordering them changes the wire values seen by
		 * already-built clients.
		 */
		static final int TRANSACTION_invoke = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 1);
		public static ISsoService getDefaultImpl() {
			return Stub.Proxy.defaultImpl;
		}
	}
	
	/**
	 * Invoke the SSO service.
	 * 
	 * @param param
	 *            - the request; the calling package name is required under
	 *            the key "androidPackageName"
	 * @return a bundle of result
	 */
	Bundle invoke(Bundle param) throws RemoteException;

	boolean cancel(Bundle param) throws RemoteException;

	/**
	 * No-op implementation: no binder, a null result and cancel false.
	 */
	public class Default implements ISsoService {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public Bundle invoke(Bundle param) {
			return null;
		}
		
		@Override
		public boolean cancel(Bundle param) {
			return false;
		}
		
	}
}
