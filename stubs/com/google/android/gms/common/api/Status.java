// Stand-in for Play services' Status: a call's status code.
package com.google.android.gms.common.api;

public class Status
{
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}
}
