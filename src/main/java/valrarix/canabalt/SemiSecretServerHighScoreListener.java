/*
 * Receives the result code and entries of a high-score query.
 */
package valrarix.canabalt;

public interface SemiSecretServerHighScoreListener
{
	public void onGetHighScoresComplete(int result, final SemiSecretServer.HighScore[] scores);
}
