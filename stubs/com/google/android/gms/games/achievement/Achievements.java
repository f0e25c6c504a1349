// Stand-in for Play Games' achievement calls, answered by the stand-in GamesServer. The
// achievements screen is Play Games' own and is not rebuilt: its intent only names it.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.List;

public class Achievements
{
	public static final String ACHIEVEMENTS_SCREEN = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public static class LoadAchievementsResult
	{
		private final List<Achievement> mAchievements;

		LoadAchievementsResult(List<Achievement> achievements)
		{
			mAchievements = achievements;
		}

		/**
		 * This stub always reports STATUS_OK, while a Play services load can return a failure
		 * status.
		 */
		public Status getStatus()
		{
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		public List<Achievement> getAchievements()
		{
			return mAchievements;
		}
	}

	public static class UpdateAchievementResult
	{
		private final int mStatusCode;
		private final String mId;

		UpdateAchievementResult(int statusCode, String id)
		{
			mStatusCode = statusCode;
			mId = id;
		}

		public Status getStatus()
		{
			return new Status(mStatusCode);
		}

		public String getAchievementId()
		{
			return mId;
		}
	}

	/**
	 * This stub ignores forceReload and always reads the in-memory server, while Play services
	 * uses it to decide whether to bypass cached data.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		return new PendingResult<>(new LoadAchievementsResult(GamesServer.of(client).achievements()));
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id,
			int numSteps)
	{
		return new PendingResult<>(new UpdateAchievementResult(
				GamesServer.of(client).increment(id, numSteps), id));
	}

	public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id)
	{
		return new PendingResult<>(new UpdateAchievementResult(GamesServer.of(client).reveal(id), id));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		GamesServer.of(client);

		return new Intent(ACHIEVEMENTS_SCREEN);
	}
}
