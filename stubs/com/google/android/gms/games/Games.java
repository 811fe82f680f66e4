// Stand-in for Play Games (com.google.android.gms.games.Games): one local player, signed in while
// a client is connected. Unlocked achievements and submitted scores are kept in memory for the
// life of the process, and the loads answer from them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class Games
{
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	private static final Player LOCAL_PLAYER = new Player("local_player", "Player");
	private static final HashMap<String, Long> unlocked = new HashMap<String, Long>();
	private static final HashMap<String, ArrayList<long[]>> submitted = new HashMap<String, ArrayList<long[]>>();

	public static final Players Players = new Players()
	{
		@Override
		public Player getCurrentPlayer(GoogleApiClient client)
		{
			return client.isConnected() ? LOCAL_PLAYER : null;
		}
	};

	public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.achievement.Achievements()
	{
		@Override
		public void unlock(GoogleApiClient client, String id)
		{
			synchronized (unlocked)
			{
				if (client.isConnected() && !unlocked.containsKey(id))
					unlocked.put(id, System.currentTimeMillis());
			}
		}

		// forceReload is ignored and only unlocked achievements are listed, unlike Play Games,
		// whose load lists every achievement the game defines with its state.
		@Override
		public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
		{
			final Status status = status(client);
			final ArrayList<Achievement> list = new ArrayList<Achievement>();
			synchronized (unlocked)
			{
				for (Map.Entry<String, Long> entry : unlocked.entrySet())
					list.add(new Achievement(entry.getKey(), Achievement.STATE_UNLOCKED, entry.getValue()));
			}
			return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
			{
				@Override public Status getStatus() { return status; }
				@Override public void release() {}
				@Override public AchievementBuffer getAchievements() { return new AchievementBuffer(list); }
			});
		}
	};

	public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards()
	{
		@Override
		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			synchronized (submitted)
			{
				if (!client.isConnected())
					return;
				if (!submitted.containsKey(leaderboardId))
					submitted.put(leaderboardId, new ArrayList<long[]>());
				submitted.get(leaderboardId).add(new long[] { score, System.currentTimeMillis() });
			}
		}

		// leaderboardCollection is ignored, so public and social boards give the same row, unlike
		// Play Games, where the two collections can list different players.
		@Override
		public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
		{
			// A board holds each player's best score in the span; here that is the one local player.
			final Status status = status(client);
			long since = spanStart(span);
			long best = -1;
			synchronized (submitted)
			{
				ArrayList<long[]> scores = submitted.get(leaderboardId);
				if (scores != null)
					for (long[] score : scores)
						if (score[1] >= since && score[0] > best)
							best = score[0];
			}
			final ArrayList<LeaderboardScore> rows = new ArrayList<LeaderboardScore>();
			if (best >= 0 && maxResults > 0)
				rows.add(new LeaderboardScore(LOCAL_PLAYER.getDisplayName(), best));
			return new PendingResult<LoadScoresResult>(new LoadScoresResult()
			{
				@Override public Status getStatus() { return status; }
				@Override public void release() {}
				// The stand-in keeps no leaderboard details, only scores.
				@Override public Leaderboard getLeaderboard() { return null; }
				@Override public LeaderboardScoreBuffer getScores() { return new LeaderboardScoreBuffer(rows); }
			});
		}

		@Override
		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	};

	public static Intent getSettingsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.SHOW_SETTINGS");
	}

	private static Status status(GoogleApiClient client)
	{
		return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
	}

	private static long spanStart(int span)
	{
		if (span == LeaderboardVariant.TIME_SPAN_ALL_TIME)
			return Long.MIN_VALUE;
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		if (span == LeaderboardVariant.TIME_SPAN_WEEKLY)
			start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
		return start.getTimeInMillis();
	}
}
