// Stand-in for Play Games' Achievement: an achievement's id and the player's steps.
package com.google.android.gms.games.achievement;

public class Achievement
{
	private final String mId;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	public Achievement(String id, int currentSteps, int totalSteps)
	{
		mId = id;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return mId;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	public int getTotalSteps()
	{
		return mTotalSteps;
	}
}
