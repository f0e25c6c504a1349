// Stand-in for Play services' GoogleApiClient. Sign-in is not rebuilt: a connection succeeds, on
// the main thread after a post, when the device has a Google account, and else fails with
// SIGN_IN_REQUIRED, whose resolution starts the sign-in screen.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context mContext;
		private ConnectionCallbacks mCallbacks;
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Builder mBuilder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting = false;
	private boolean mConnected = false;

	private GoogleApiClient(Builder builder)
	{
		mBuilder = builder;
	}

	public Context getContext()
	{
		return mBuilder.mContext;
	}

	/**
	 * Does nothing on a client that is connecting or connected.
	 */
	public void connect()
	{
		if (mConnecting || mConnected)
		{
			return;
		}

		mConnecting = true;

		mHandler.post(() -> {
			// A disconnect meanwhile drops this attempt.
			if (!mConnecting)
			{
				return;
			}

			mConnecting = false;

			if (ConnectionResult.hasGoogleAccount(getContext()))
			{
				mConnected = true;
				mBuilder.mCallbacks.onConnected(null);
			}
			else
			{
				mBuilder.mFailedListener.onConnectionFailed(
						new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public void reconnect()
	{
		disconnect();
		connect();
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}
}
