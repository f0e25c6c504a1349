// Stand-in for Play services' ConnectionResult. Sign-in is not rebuilt: its resolution starts a
// plain Play Games sign-in screen, whose answer a host gets from answerSignIn.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SIGN_IN_REQUIRED = 4;

	public static final String SIGN_IN_SCREEN = "com.google.android.gms.games.SIGN_IN";

	private final int mErrorCode;

	public ConnectionResult(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasResolution()
	{
		return mErrorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException
	{
		if (!hasResolution())
		{
			throw new IntentSender.SendIntentException("No resolution for " + mErrorCode);
		}

		activity.startActivityForResult(new Intent(SIGN_IN_SCREEN), requestCode);
	}

	/**
	 * The sign-in screen's result: the player signs in where the device has a Google account and
	 * backs out where it has none. Null for any other screen.
	 */
	public static Instrumentation.ActivityResult answerSignIn(Context context, Intent screen)
	{
		if (!SIGN_IN_SCREEN.equals(screen.getAction()))
		{
			return null;
		}

		return new Instrumentation.ActivityResult(
				hasGoogleAccount(context) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	/**
	 * Whether the player can sign in: the device has a Google account.
	 */
	public static boolean hasGoogleAccount(Context context)
	{
		return AccountManager.get(context).getAccountsByType("com.google").length > 0;
	}
}
