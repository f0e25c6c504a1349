// Stand-in for Unity's UnityPlayer: a message for a game object is handed to the game, which here
// is a log line "GameObject.method: message" that the tests and the host example read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
