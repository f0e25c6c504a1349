// Stand-in for the Play Games server, which is not rebuilt: the game's achievements and
// leaderboards come from play_console.txt, and the player's progress and best scores live in
// memory, one player per application.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import playconsole.PlayConsole;

public class GamesServer
{
	private static final Map<Context, GamesServer> sServers = new WeakHashMap<>();

	private final Map<String, Integer> mTotalSteps = new LinkedHashMap<>();
	private final Map<String, Integer> mSteps = new HashMap<>();
	private final Set<String> mBoards = PlayConsole.get("leaderboard").keySet();
	private final Map<String, Long> mScores = new HashMap<>();

	private GamesServer()
	{
		for (Map.Entry<String, String> achievement : PlayConsole.get("achievement").entrySet())
		{
			mTotalSteps.put(achievement.getKey(), Integer.parseInt(achievement.getValue()));
			mSteps.put(achievement.getKey(), 0);
		}
	}

	/**
	 * The server of the client's player. Throws IllegalStateException on a client that is not
	 * connected, as Play services does.
	 */
	public static synchronized GamesServer of(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}

		return sServers.computeIfAbsent(client.getContext().getApplicationContext(),
				context -> new GamesServer());
	}

	public synchronized List<Achievement> achievements()
	{
		List<Achievement> achievements = new ArrayList<>();

		for (Map.Entry<String, Integer> total : mTotalSteps.entrySet())
		{
			achievements.add(new Achievement(total.getKey(), mSteps.get(total.getKey()),
					total.getValue()));
		}

		return achievements;
	}

	/**
	 * Adds steps up to the total; the status says whether the achievement is now unlocked.
	 */
	public synchronized int increment(String id, int steps)
	{
		Integer total = mTotalSteps.get(id);

		if (total == null)
		{
			return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
		}

		int current = Math.min(total, mSteps.get(id) + steps);

		mSteps.put(id, current);

		return current == total ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK;
	}

	public synchronized int reveal(String id)
	{
		return mTotalSteps.containsKey(id) ? GamesStatusCodes.STATUS_OK
				: GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
	}

	/**
	 * Keeps the player's best score on a known board.
	 */
	public synchronized int submitScore(String boardId, long score)
	{
		if (!mBoards.contains(boardId))
		{
			return GamesStatusCodes.STATUS_INTERNAL_ERROR;
		}

		mScores.merge(boardId, score, Math::max);

		return GamesStatusCodes.STATUS_OK;
	}

	/**
	 * Null where the player has no score on the board.
	 */
	public synchronized Long score(String boardId)
	{
		return mScores.get(boardId);
	}
}
