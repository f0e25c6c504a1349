// Stand-in for Play Games' names of a leaderboard's time spans and collections.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant
{
	int TIME_SPAN_ALL_TIME = 2;

	int COLLECTION_PUBLIC = 0;
}
