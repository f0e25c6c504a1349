// Stand-in for Unity's UnityPlayerActivity: Unity's engine is not rebuilt. The activity only makes
// itself UnityPlayer.currentActivity, as Unity's does, so that the plug-in can reach it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UnityPlayer.currentActivity = this;
	}
}
