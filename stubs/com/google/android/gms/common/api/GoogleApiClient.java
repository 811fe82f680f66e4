// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api): connecting
// signs in locally as the one local player; onConnected follows on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks callbacks;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			this.callbacks = callbacks;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder setGravityForPopups(int gravity)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(callbacks);
		}
	}

	private final ConnectionCallbacks callbacks;
	private boolean connecting = false;
	private boolean connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	/**
	 * Connecting always succeeds here, one main-loop turn later, and the failure listener is never
	 * called, unlike Play services, which can report a failed connection to it.
	 */
	public synchronized void connect()
	{
		if (connecting || connected)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (GoogleApiClient.this)
				{
					// A disconnect before this ran cancels the attempt.
					if (!connecting)
						return;
					connecting = false;
					connected = true;
				}
				callbacks.onConnected(null);
			}
		});
	}

	public synchronized void disconnect()
	{
		connecting = false;
		connected = false;
	}

	public synchronized boolean isConnected()
	{
		return connected;
	}
}
