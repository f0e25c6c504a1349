// Stand-in for Play Games' leaderboard calls, answered by the stand-in GamesServer. The
// leaderboard screens are Play Games' own and are not rebuilt: their intents only name them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.GamesStatusCodes;

public class Leaderboards
{
	public static final String LEADERBOARD_SCREEN = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ALL_LEADERBOARDS_SCREEN = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

	public static class SubmitScoreResult
	{
		private final int mStatusCode;

		SubmitScoreResult(int statusCode)
		{
			mStatusCode = statusCode;
		}

		public Status getStatus()
		{
			return new Status(mStatusCode);
		}
	}

	public static class LoadPlayerScoreResult
	{
		private final LeaderboardScore mScore;

		LoadPlayerScoreResult(LeaderboardScore score)
		{
			mScore = score;
		}

		public Status getStatus()
		{
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		public LeaderboardScore getScore()
		{
			return mScore;
		}
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
			String leaderboardId, long score)
	{
		return new PendingResult<>(new SubmitScoreResult(
				GamesServer.of(client).submitScore(leaderboardId, score)));
	}

	/**
	 * The player's best on the board; span and collection are not told apart by the stand-in.
	 */
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
			GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		Long score = GamesServer.of(client).score(leaderboardId);

		return new PendingResult<>(new LoadPlayerScoreResult(score == null ? null : new LeaderboardScore(score)));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		GamesServer.of(client);

		return new Intent(LEADERBOARD_SCREEN).putExtra("leaderboardId", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		GamesServer.of(client);

		return new Intent(ALL_LEADERBOARDS_SCREEN);
	}
}
