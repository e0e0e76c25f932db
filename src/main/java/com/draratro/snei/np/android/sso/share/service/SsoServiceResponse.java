package com.draratro.snei.np.android.sso.share.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps a callback binder so it can travel inside a Parcel.
 */
public class SsoServiceResponse implements Parcelable {
	private final ISsoServiceResponse response;
	
	public SsoServiceResponse(ISsoServiceResponse response) {
		this.response = response;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A missing callback is written as a null binder, which the reader takes back as null.
		dest.writeStrongBinder(null != this.response ? this.response.asBinder() : null);
	}

	/**
	 * Required by Parcelable. Unmarshalling goes through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SsoServiceResponse> CREATOR = new Parcelable.Creator<SsoServiceResponse>() {

		@Override
		public SsoServiceResponse[] newArray(int size) {
			return new SsoServiceResponse[size];
		}

		@Override
		public SsoServiceResponse createFromParcel(Parcel source) {
			return new SsoServiceResponse(source);
		}

	};

	/**
	 * The local-side construction of the result sender
	 */
	public SsoServiceResponse(Parcel p) {
		// Rebuilds the callback from the single binder read from the parcel.
		this.response = ISsoServiceResponse.Stub
				.asInterface(p.readStrongBinder());
	}

}
