/*
 * Defines the result codes, request and entry types for high-score queries, and routes each query
 * to a platform service or to local storage. getHighScores tries ScoreLoop on BlackBerry builds,
 * then Google Play Games when enabled, and serves LOCAL requests directly. A non-local request
 * that is marked to bypass the platform matches no branch, so it returns false without calling the
 * listener.
 */
package valrarix.canabalt;

public class SemiSecretServer
{
    public static final int RESULT_OK               = 0;
    public static final int RESULT_HTTP_ERROR       = 1;
    public static final int RESULT_HTTPS_ERROR      = 2;
    public static final int RESULT_PARSING_ERROR    = 3;
    public static final int RESULT_INVALID_QUERY    = 4;
    public static final int RESULT_FAILURE          = 5;
    public static final int RESULT_NOT_IMPLEMENTED  = 6;

    public enum ScoreType
    {
    	LOCAL,
        DAILY,
        WEEKLY,
        MONTHLY,
        ALL_TIME
    }
    
    public enum ScoreDomain
    {
    	GLOBAL,
    	FRIENDS
    }
    
    public static class ScoreRequest
    {
        public final ScoreType scoreType;
        public final ScoreDomain scoreDomain;
        public final GameType gameType;
        public final int playerCount;
        /**
         * Set by a platform manager that could not serve the request, so a later getHighScores
         * call skips every platform branch for it.
         */
        public boolean bypassPlatformRequest = false;
        
        // Uses the global score domain
        public ScoreRequest(ScoreType type, GameType aGameType, int aPlayerCount)
        {
            scoreType = type;
            scoreDomain = ScoreDomain.GLOBAL;
            gameType = aGameType;
            playerCount = aPlayerCount;
        }
        
        public ScoreRequest(ScoreType _scoreType, ScoreDomain _scoreDomain, GameType aGameType, int aPlayerCount)
        {
            scoreType = _scoreType;
            scoreDomain = _scoreDomain;
            gameType = aGameType;
            playerCount = aPlayerCount;
        }
    }
    
    public static class HighScore
    {
        public String username;
        public int score;
        
        public HighScore() {}
        
        public HighScore(String anUsername, int aScore)
        {
        	username = anUsername;
        	score = aScore;
        }
    }
    
    /* Retrieves high scores from the platform service or from local storage */
    public static boolean getHighScores(SemiSecretServerHighScoreListener listener, ScoreRequest request)
    {
    	boolean queryDispatched = false;
    	// Platform branches return the manager's own answer, so false there means nothing was sent
    	// and the listener will not be called.
    	if (CanabaltGlobal.isBlackberryVersion && request.scoreType != ScoreType.LOCAL && !request.bypassPlatformRequest)
    	{
    		queryDispatched = ScoreManagerScoreLoop.getHighScores(listener, request);
    	}
    	else if (GooglePlayGamesManager.getGooglePlayGamesEnabled() && request.scoreType != ScoreType.LOCAL && !request.bypassPlatformRequest)
    	{
    		queryDispatched = ScoreManagerGooglePlayGames.getHighScores(listener, request);
    	}
    	else if (ScoreType.LOCAL == request.scoreType)
    	{
        	// Local scores are delivered synchronously, before this method returns.
        	HighScore[] scores = ScoreManager.getLocalHighScores(request.gameType, request.playerCount);
        	listener.onGetHighScoresComplete(SemiSecretServer.RESULT_OK, scores);
        	queryDispatched = true;
    	}
    	
    	return queryDispatched;
    }
}
