/*
 * Connects score submission and leaderboard loading to Google Play Games. A static table maps each
 * GameType and player count (1 or 2) to a leaderboard ID string. addScore submits one live score,
 * resubmitScores drains a profile's comma-separated pending-score strings, and getHighScores
 * starts one leaderboard load at a time. One shared request slot (scoreRequestInProgress,
 * scoreRequestListener, scoreRequestId) tracks the outstanding load; the shared callback turns its
 * entries into SemiSecretServer.HighScore objects, notifies the listener once and frees the slot,
 * and cancel can free it early.
 */
package valrarix.canabalt;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;

public class ScoreManagerGooglePlayGames
{
	//-----------------------------------------------------------------------------
	// Google Play Games Leaderboards
	//-----------------------------------------------------------------------------
	private static HashMap<GameType, SparseArray<String> > googlePlayGamesLeaderboards;
	/**
	 * Filled once at class load; a type missing from this table, or a player count other than 1 or
	 * 2, finds no leaderboard, and every lookup below then does nothing.
	 */
	static
	{
		googlePlayGamesLeaderboards = new HashMap<GameType, SparseArray<String> >();

		SparseArray<String> playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQIA");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQIQ");
		googlePlayGamesLeaderboards.put(GameType.ORIGIN, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQIg");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQIw");
		googlePlayGamesLeaderboards.put(GameType.WINDOWS, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQJA");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQJQ");
		googlePlayGamesLeaderboards.put(GameType.BOMBS, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQJg");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQJw");
		googlePlayGamesLeaderboards.put(GameType.PURE, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQKA");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQKQ");
		googlePlayGamesLeaderboards.put(GameType.LEGS, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQKg");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQKw");
		googlePlayGamesLeaderboards.put(GameType.COLLAPSE, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQLA");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQLQ");
		googlePlayGamesLeaderboards.put(GameType.INVISIBLE, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQLg");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQLw");
		googlePlayGamesLeaderboards.put(GameType.FAST, playerCountLeaderboards);

		playerCountLeaderboards = new SparseArray<String>();
		playerCountLeaderboards.put(1, "CgkI5v7zjb8YEAIQMA");
		playerCountLeaderboards.put(2, "CgkI5v7zjb8YEAIQMQ");
		googlePlayGamesLeaderboards.put(GameType.OBSTACLES, playerCountLeaderboards);
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	private static boolean scoreRequestInProgress = false;
	/**
	 * Listener of the outstanding request; it is nulled after being notified once, so it never
	 * gets two results.
	 */
	private static SemiSecretServerHighScoreListener scoreRequestListener = null;
	/**
	 * Incremented for each load started; a callback whose captured id no longer matches is stale
	 * and only releases its buffer.
	 */
	private static int scoreRequestId = 0;
	/**
	 * Shared handler for the current request, reached only through the id-checking wrapper in
	 * getHighScores.
	 */
	private static ResultCallback<Leaderboards.LoadScoresResult> googlePlayGamesOnLeaderboardScoresLoadedListener
			= new ResultCallback<Leaderboards.LoadScoresResult>()
	{
		//----------------------------------------------------------------------
		//----------------------------------------------------------------------
		@Override
		public void onResult(Leaderboards.LoadScoresResult results)
		{
			// A failure is reported with RESULT_FAILURE and a null array, and success with RESULT_OK.
			if( (results == null) || (results.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) )
			{
				if( scoreRequestListener != null )
				{
					scoreRequestListener.onGetHighScoresComplete(
							SemiSecretServer.RESULT_FAILURE,
							null);
					scoreRequestListener = null;
				}
			}
			else
			{
				// The buffer size sets the array length; for example, 25 loaded entries yield 25
				// HighScore objects in the order the service returned them.
				LeaderboardScoreBuffer buffer = results.getScores();
				SemiSecretServer.HighScore[] scores = new SemiSecretServer.HighScore[buffer.getCount()];
				Log.d("CanabaltEngine", "Successfully retrieved [" + buffer.getCount() + "] high scores");

				for( int i = 0; i < scores.length; i++ )
				{
					LeaderboardScore leaderboardScore = buffer.get(i);
					scores[i] = new SemiSecretServer.HighScore();
					// A null entry becomes an empty name with score 0, so the array has no null
					// slots.
					if( leaderboardScore != null ) {
						scores[i].username = leaderboardScore.getScoreHolderDisplayName();
						// The raw long score is narrowed to int, the type that distances use
						// elsewhere.
						scores[i].score = (int)leaderboardScore.getRawScore();
					}
					else
					{
						scores[i].username = "";
						scores[i].score = 0;
					}
				}

				if( scoreRequestListener != null )
				{
					scoreRequestListener.onGetHighScoresComplete(
							SemiSecretServer.RESULT_OK,
							scores);
					scoreRequestListener = null;
				}

				// Released only after every entry has been copied into plain objects.
				if( buffer != null )
					buffer.release();
			}

			// Reached on both branches, so any delivered result frees the slot for the next
			// getHighScores.
			scoreRequestInProgress = false;
		}
	};

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void addScore(	ProfileManager.Profile profile, int distance,
		                                        GameType type, int players )
	{
		// When not signed in, the score is not sent from here.
		if( GooglePlayGamesManager.isSignedIn() )
		{
			// Make sure submissions are allowed
			if( !profile.online )
				return;

			// Do not submit negative scores
			if( distance < 0 )
				return;

			// Get the leaderboard ID
			SparseArray<String> leaderboards = googlePlayGamesLeaderboards.get(type);
			// An unknown type or player count leaves the ID null, and nothing is submitted.
			String leaderboard = null;
			if( leaderboards != null )
				leaderboard = leaderboards.get(players);

			// Submit if we have an ID
			if( leaderboard != null )
			{
				GooglePlayGamesManager.doSubmitScore(leaderboard, distance);
			}
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void resubmitScores( ProfileManager.Profile profile )
	{
		// Exit if the user isn't signed into Google Play Games or submissions
		// are disabled for the current profile
		if( !profile.online || !GooglePlayGamesManager.isSignedIn() )
			return;

		// Resubmit saved scores to the server
		for( int players = 1; players < 3; players++ )
		{
			// For player counts 1 and 2 and every GameType, the pending string (for example
			// "1200,850,") is split on commas and each entry is submitted.
			GameType[] gameTypes = GameType.values();
			for( int i = 0; i < gameTypes.length; i++ )
			{
				String scores = profile.getPendingScores(gameTypes[i], players);
				if( !TextUtils.isEmpty(scores) )
				{
					SparseArray<String> leaderboards;
					leaderboards = googlePlayGamesLeaderboards.get(gameTypes[i]);
					String leaderboard = null;
					if( leaderboards != null )
						leaderboard = leaderboards.get(players);
					if( leaderboard != null )
					{
						String[] scoreArray = scores.split(",");
						for( int j = 0; j < scoreArray.length; j++ )
						{
							// split drops the trailing empty element left by the final comma;
							// empty entries from doubled commas are skipped here.
							if( !TextUtils.isEmpty(scoreArray[j]) )
							{
								// Entries that fail to parse stay -1 and are skipped, as are
								// negative values.
								int score = -1;
								try {
									score = Integer.parseInt(scoreArray[j]);
								} catch(Exception e) {
									// Do nothing
								}
								if( score >= 0 )
									GooglePlayGamesManager.doSubmitScore(leaderboard, score);
							}
						}
						// Cleared once every entry has been passed to doSubmitScore, whatever each
						// submission's outcome; types without a leaderboard keep their pending
						// string.
						profile.setPendingScores(gameTypes[i], players, "");
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static boolean getHighScores( SemiSecretServerHighScoreListener listener,
	                                  SemiSecretServer.ScoreRequest request )
	{
		// Returns true only when a load was started. False means this path makes no callback,
		// because the user is not signed in, another load is pending, or no leaderboard matches.
		if( ! GooglePlayGamesManager.isSignedIn() )
		{
			// Not signed into Google, so flag the request to skip the platform
			// and return false
			request.bypassPlatformRequest = true;
		}
		else if( !scoreRequestInProgress )
		{
			scoreRequestInProgress = true;
			scoreRequestListener = listener;

			SparseArray<String> leaderboards = googlePlayGamesLeaderboards.get(request.gameType);
			String leaderboard = null;
			if( leaderboards != null )
				leaderboard = leaderboards.get(request.playerCount);
			if( leaderboard != null )
			{
				// Convert score time to Google values
				int scoreTime = LeaderboardVariant.TIME_SPAN_ALL_TIME;
				if( request.scoreType == SemiSecretServer.ScoreType.DAILY )
					scoreTime = LeaderboardVariant.TIME_SPAN_DAILY;
				else if( request.scoreType == SemiSecretServer.ScoreType.WEEKLY )
					scoreTime = LeaderboardVariant.TIME_SPAN_WEEKLY;

				// Convert score domain to Google values
				int scoreDomain = LeaderboardVariant.COLLECTION_PUBLIC;
				// Any domain other than FRIENDS asks for public scores.
				if( request.scoreDomain == SemiSecretServer.ScoreDomain.FRIENDS )
					scoreDomain = LeaderboardVariant.COLLECTION_SOCIAL;

				// Request the leaderboard scores
				final int requestId = ++scoreRequestId;
				GooglePlayGamesManager.doLoadLeaderboard(	leaderboard, scoreTime,
				                              			scoreDomain,
				                              			new ResultCallback<Leaderboards.LoadScoresResult>()
				{
					@Override
					public void onResult(Leaderboards.LoadScoresResult results)
					{
						// Only the latest request reaches the shared handler; a stale result just
						// frees its score buffer.
						if( requestId == scoreRequestId )
							googlePlayGamesOnLeaderboardScoresLoadedListener.onResult(results);
						else if( (results != null) && (results.getScores() != null) )
							results.getScores().release();
					}
				});
				return true;
			}
			else
			{
				// With no leaderboard, the slot claimed above is given back so that a later
				// request is not blocked.
				scoreRequestInProgress = false;
				scoreRequestListener = null;
			}
		}

		return false;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void cancel()
	{
		// Reports RESULT_FAILURE to a waiting listener and frees the slot. A result that arrives later
		// finds no listener and reports nothing.
		if( scoreRequestInProgress )
		{
			if( scoreRequestListener != null )
			{
				scoreRequestListener.onGetHighScoresComplete(
						SemiSecretServer.RESULT_FAILURE,
						null );
				scoreRequestListener = null;
			}
			scoreRequestInProgress = false;
		}
	}
}
