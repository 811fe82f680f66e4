/*
 * Queues game distances as ScoreLoop scores, submits them one at a time, and fetches top-100
 * leaderboards for the game's score requests. addScore and resubmitScores append to the paired
 * pending lists and call saveScores, which posts a submission of the head entry to the main
 * thread. On success, ScoreObserver drops that entry and calls saveScores again. A failure hands
 * every pending score to ScoreFailureTask, which writes them into the profiles for resubmitScores
 * to queue later. The saving and loading flags, guarded by their locks, allow one submission and
 * one leaderboard request in flight at a time.
 */
package valrarix.canabalt;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;

import java.util.ArrayList;
import java.util.List;

public class ScoreManagerScoreLoop
{
	// Singleton controllers (one for loading high scores, one for saving)
	private static ScoreController scoreController = null;
	private static ScoresController scoresController = null;
	
	// Scores waiting for submission, with the profile each one belongs to
	private static ArrayList<Score> pendingScores = new ArrayList<Score>();
	private static ArrayList<ProfileManager.Profile> pendingScoresProfiles = new ArrayList<ProfileManager.Profile>();
	
	/**
	 * Listener of the leaderboard request in flight; it is set only when a fetch is posted and
	 * cleared before it is called back.
	 */
	private static SemiSecretServerHighScoreListener highScoreListener = null;
	
	private static Object saveLock = new Object();
	/**
	 * True from the moment a submission starts until ScoreObserver or ScoreFailureTask reports
	 * back. While it is true, saveScores does nothing, so queued scores wait for the success
	 * callback to continue the chain.
	 */
	private static boolean saving = false;
	private static Object loadLock = new Object();
	private static boolean loading = false;
	
	public static void saveScores()
	{
    	// The flag is tested and set in one synchronized block so two threads cannot both start a
    	// submission. The head entry is read but not removed, because only the success callback
    	// may drop it.
    	boolean initiateSave = false;
    	boolean scoresExistToSubmit = false;
    	synchronized (saveLock)
    	{
        	if (!saving)
        	{
        		initiateSave = true;
        		saving = true;
        	}
    	}
    	
    	if (initiateSave)
    	{
    		int pendingScoresHandled = 0;
	    	synchronized (saveLock)
	    	{
	    		pendingScoresHandled = pendingScores.size();
	    	}
	    	
	    	// Submit the first pending score; the observer continues with the next one
	    	if (pendingScoresHandled > 0)
	    	{
		    	scoresExistToSubmit = true;
				final Score score;
		    	synchronized (saveLock)
		    	{
		    		score = pendingScores.get(0);
		    	}
				// Controller creation and the submit call are posted to the main looper, so they
				// run on the UI thread whichever thread called saveScores. The controller is built
				// once, lazily, with the observer that continues the chain.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (scoreController==null)
							scoreController = new ScoreController(new ScoreObserver());
						
						scoreController.submitScore(score);
					}
				});
	    	}
	    	
	    	// An empty queue releases the flag at once; otherwise it stays set until the observer
	    	// answers.
	    	if (!scoresExistToSubmit)
	    	{
	    		// Unlock save sequence if we're not waiting for any score submission
	    		synchronized (saveLock)
	    		{
	    			saving = false;
	    		}
	    	}
    	}
	}
	
	public static void addScore(ProfileManager.Profile profile, int distance, GameType gameType, int playerCount)
	{
		// Nothing is queued when the terms are not accepted, for an offline profile, or for a
		// negative distance. For example, a solo FAST run of 350 is queued as result 350.0 in mode
		// 5.
		if (!ScoreLoopManager.getTOSAccepted())
		{
			Log.d("CanabaltEngine", "Cannot submit ScoreLoop score. Terms of Service not accepted.");
		}
		else if (profile.online && distance >= 0)
		{
			Score score = new Score(Double.valueOf(distance), null);
			score.setMode(getModeForGameType(gameType, playerCount));
			
			Log.d("CanabaltEngine", "Submit score for type [" + gameType.toString() + "], players [" + playerCount + "], mode [" + getModeForGameType(gameType, playerCount) + "], distance [" + distance + "]");
			
			synchronized (saveLock)
			{
				pendingScores.add(score);
				pendingScoresProfiles.add(profile);
			}
			
			saveScores();
		}
	}
	
	public static void resubmitScores(ProfileManager.Profile profile)
	{
		// Moves scores written into the profile after a failed submission back into the queue, for
		// one and two players across every game type.
		if (profile.online)
		{
			if (!ScoreLoopManager.getTOSAccepted())
			{
				Log.d("CanabaltEngine", "Cannot resubmit ScoreLoop scores. Terms of Service not accepted.");
			}
			else
			{
				for (int playerCount=1; playerCount<3; playerCount++)
				{
					for (GameType type : GameType.values())
					{
						String scoreRaw = profile.getPendingScores(type, playerCount);
						
						if (!TextUtils.isEmpty(scoreRaw))
						{
							// Stored text is comma-terminated, e.g. "120,45,"; split drops the
							// trailing empty piece, giving 120 and 45. A piece that fails to parse
							// leaves score at -1 and is skipped by the check below.
							String[] scores = scoreRaw.split(",");
							for (int i=0; i<scores.length; i++)
							{
								if (!TextUtils.isEmpty(scores[i]))
								{
									double score = -1;
									try {
										score = Double.parseDouble(scores[i]);
									} catch (Exception e) {}
									
									if (score >= 0)
									{
										Score scoreObj = new Score(Double.valueOf(score), null);
										scoreObj.setMode(getModeForGameType(type, playerCount));
										synchronized (saveLock)
										{
											pendingScores.add(scoreObj);
											pendingScoresProfiles.add(profile);
										}
									}
								}
							}
							
							// The profile's copy is cleared after queuing; if this submission also
							// fails, ScoreFailureTask writes the scores back.
							profile.setPendingScores(type, playerCount, "");
						}
					}
				}
	
				saveScores();
			}
		}
	}
	
	public static boolean getHighScores(SemiSecretServerHighScoreListener listener, final SemiSecretServer.ScoreRequest request)
	{
    	// Returns true only when a fetch was posted, in which case ScoresObserver calls the
    	// listener later. A call made while another load is running returns false, and its
    	// listener is never stored or called.
    	boolean initiateLoad = false;
    	boolean scoresRequested = false;
    	boolean persistRequest = false;
    	synchronized (loadLock)
    	{
        	if (!loading)
        	{
        		initiateLoad = true;
        		loading = true;
        	}
    	}
    	
    	if (initiateLoad)
    	{
    		if (!ScoreLoopManager.getTOSAccepted())
    		{
				Log.d("CanabaltEngine", "Cannot retrieve ScoreLoop scores. Terms of Service not accepted.");
    			persistRequest = true;
    		}
    		else
    		{
    			scoresRequested = true;
    			highScoreListener = listener;
    			
	    		final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (scoresController==null)
							scoresController = new ScoresController(new ScoresObserver());
						
						Log.d("CanabaltEngine", "Request high scores for type [" + request.gameType.toString() + "], players [" + request.playerCount + "], period [" + request.scoreType.toString() + "], domain [" + request.scoreDomain.toString() + "], mode [" + getModeForGameType(request.gameType, request.playerCount) + "]");
						
		            	// The DAILY period takes precedence over the domain, so a daily friends
		            	// request still uses the 24-hour list. Any other period gets the buddies
		            	// list for FRIENDS and the global list otherwise, so WEEKLY, MONTHLY and
		            	// ALL_TIME share those lists.
		            	if (request.scoreType == SemiSecretServer.ScoreType.DAILY)
		            		scoresController.setSearchList(SearchList.getTwentyFourHourScoreSearchList());
		            	else if (request.scoreDomain == SemiSecretServer.ScoreDomain.FRIENDS)
		            		scoresController.setSearchList(SearchList.getBuddiesScoreSearchList());
		            	else
		            		scoresController.setSearchList(SearchList.getGlobalScoreSearchList());

		            	scoresController.setMode(getModeForGameType(request.gameType, request.playerCount));
		            	// The fetch covers ranks 1 to 100 of the request's mode.
		            	scoresController.setRangeLength(100);
		            	scoresController.loadRangeAtRank(1);
					}
				});
    		}
    		
	    	if (!scoresRequested)
	    	{
	    		// Unlock load sequence if we're not waiting for any scores
	    		synchronized (loadLock)
	    		{
	    			loading = false;
	    		}
	    	}
    	}
    	
    	// Without accepted terms the request is marked to bypass the platform, so
    	// SemiSecretServer.getHighScores will not send it to a platform service again, and the
    	// caller gets false.
    	if (persistRequest)
    	{
    		request.bypassPlatformRequest = true;
    		scoresRequested = false;
    	}
    	
    	return scoresRequested;
	}
	
	// Even modes are multiplayer, odd modes single player
	private static int getModeForGameType(GameType gameType, int playerCount)
	{
		// Any player count above one selects the multiplayer mode: COLLAPSE with 2 players gives
		// 2, and with 1 player gives 3. A type not listed keeps this default, the solo ORIGIN
		// mode.
		int mode = 13;
    	switch (gameType)
    	{
	    	case ORIGIN:
	    		mode = (playerCount > 1) ? 12 : 13;
	    		break;
	    	case COLLAPSE:
	    		mode = (playerCount > 1) ? 2 : 3;
	    		break;
	    	case WINDOWS:
	    		mode = (playerCount > 1) ? 16 : 17;
	    		break;
	    	case INVISIBLE:
	    		mode = (playerCount > 1) ? 6 : 7;
	    		break;
	    	case OBSTACLES:
	    		mode = (playerCount > 1) ? 10 : 11;
	    		break;
	    	case FAST:
	    		mode = (playerCount > 1) ? 4 : 5;
	    		break;
	    	case LEGS:
	    		mode = (playerCount > 1) ? 8 : 9;
	    		break;
	    	case PURE:
	    		mode = (playerCount > 1) ? 14 : 15;
	    		break;
	    	case BOMBS:
	    		mode = (playerCount > 1) ? 0 : 1;
	    		break;
    	}
    	return mode;
	}
	
	private static GameType getGameTypeFromMode(int mode)
	{
		// Inverts getModeForGameType by treating each even/odd pair as one type, so mode 4 or 5
		// gives FAST; 12, 13 and any unknown mode fall to ORIGIN.
		GameType type = GameType.ORIGIN;
		switch (mode)
		{
			case 2:
			case 3:
				type = GameType.COLLAPSE;
				break;
			case 16:
			case 17:
				type = GameType.WINDOWS;
				break;
			case 6:
			case 7:
				type = GameType.INVISIBLE;
				break;
			case 10:
			case 11:
				type = GameType.OBSTACLES;
				break;
			case 4:
			case 5:
				type = GameType.FAST;
				break;
			case 8:
			case 9:
				type = GameType.LEGS;
				break;
			case 14:
			case 15:
				type = GameType.PURE;
				break;
			case 0:
			case 1:
				type = GameType.BOMBS;
				break;
		}
		
		return type;
	}
	
	private static int getPlayerCountFromMode(int mode)
	{
		// Parity alone sets the count, so any multiplayer score is read back as 2 players,
		// matching the counts 1 and 2 that resubmitScores walks.
		return (mode % 2 == 0) ? 2 : 1;
	}
	
	/**
	 * Runs in the background to empty the whole queue into each profile's pending-score text, save
	 * the profiles, and then release the saving flag.
	 */
	private static class ScoreFailureTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		public Integer doInBackground(Void... args)
		{
			// Retrieve backup of all pending scores
	    	ArrayList<Score> scores = new ArrayList<Score>();
	    	ArrayList<ProfileManager.Profile> profiles = new ArrayList<ProfileManager.Profile>();
			// The lists are copied and cleared under the lock, so scores added after this point go
			// into the emptied queue and are not written to the profiles.
			synchronized (saveLock)
			{
				for (Score score : pendingScores)
					scores.add(score);
				
				pendingScores.clear();
				
				for (ProfileManager.Profile profile : pendingScoresProfiles)
					profiles.add(profile);
				
				pendingScoresProfiles.clear();
			}
			
			for (int i=0; i<scores.size(); i++)
			{
				if (profiles.size() > i)
				{
					Score score = scores.get(i);
					ProfileManager.Profile profile = profiles.get(i);
					
					GameType type = getGameTypeFromMode(score.getMode());
					int playerCount = getPlayerCountFromMode(score.getMode());
					// Appends the whole-number result with a trailing comma, the format
					// resubmitScores parses. For example, "120," plus a result of 300.7 becomes
					// "120,300,".
					profile.setPendingScores(type, playerCount, profile.getPendingScores(type, playerCount) + ((int)score.getResult().doubleValue()) + ",");
				}
			}

			ProfileManager.saveProfiles();
			
			// Until this point saveScores ignores calls, so scores queued meanwhile wait for the
			// next addScore or resubmitScores.
			synchronized (saveLock)
			{
				saving = false;
			}
			
			return 0;
		}
	}
	
	private static class ScoreObserver implements RequestControllerObserver
	{
		/**
		 * Drops the submitted head entry, releases the flag and calls saveScores, which submits
		 * the next entry or, on an empty queue, leaves saving cleared.
		 */
		public void requestControllerDidReceiveResponse(RequestController requestController)
		{
			Log.d("CanabaltEngine", "High score successfully submitted");

			synchronized (saveLock)
			{
				if (pendingScores.size() > 0)
					pendingScores.remove(0);
				if (pendingScoresProfiles.size() > 0)
					pendingScoresProfiles.remove(0);
				
				saving = false;
			}
			
			saveScores();
		}
		
		/**
		 * One failed submission moves every queued score into the profiles, not just the head. The
		 * flag stays set until the task finishes.
		 */
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			Log.d("CanabaltEngine", "High score failed submission");

			// Move the pending scores into the profiles so they can be resubmitted later
			
			new ScoreFailureTask().execute();
		}
	}
	
	private static class ScoresObserver implements RequestControllerObserver
	{
		public void requestControllerDidReceiveResponse(RequestController requestController)
		{
			// Each loaded result is truncated to int, e.g. 1234.9 becomes 1234.
			List<Score> scores = scoresController.getScores();
			SemiSecretServer.HighScore[] highScores = new SemiSecretServer.HighScore[scores.size()];
			
			Log.d("CanabaltEngine", "Successfully retrieved [" + scores.size() + "] high scores");
			
			for (int i=0; i<highScores.length; i++)
			{
				final Score score = scores.get(i);
				highScores[i] = new SemiSecretServer.HighScore();
				highScores[i].username = score.getUser().getDisplayName();
				highScores[i].score = (int)score.getResult().doubleValue();
			}
			
			// Loading is released and the listener field cleared before the callback, so a
			// listener that starts a new request inside onGetHighScoresComplete can store its own
			// listener without it being wiped.
			synchronized (loadLock)
			{
				loading = false;
			}
			
			if (highScoreListener != null)
			{
				SemiSecretServerHighScoreListener listener = highScoreListener;
				highScoreListener = null;
				listener.onGetHighScoresComplete(SemiSecretServer.RESULT_OK, highScores);
			}
		}
		
		/**
		 * Failures deliver RESULT_FAILURE with a null array, so listeners must check the result
		 * before reading the scores.
		 */
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			Log.d("CanabaltEngine", "Failed to retrieve high scores");
			
			synchronized (loadLock)
			{
				loading = false;
			}

			if (highScoreListener != null)
			{
				SemiSecretServerHighScoreListener listener = highScoreListener;
				highScoreListener = null;
				listener.onGetHighScoresComplete(SemiSecretServer.RESULT_FAILURE, null);
			}
		}
	}
}
