/*
 * Callbacks for agent, secret and score-submission requests; each one receives a result code plus
 * an outcome such as a success flag, acceptance or user id.
 */
package valrarix.canabalt;

public interface SemiSecretServerListener
{
    public void onCreateAgentComplete(int result, boolean success, long userId);
    public void onUpdateAgentComplete(int result, boolean success, long userId);
    public void onFindAgentComplete(int result, boolean success, long userId);
    public void onUniqueSecretComplete(int result, final boolean accepted);
    public void onLostSecretComplete(int result, final boolean accepted);
    public void onSubmitHighScoresComplete(int result, boolean success, GameType gameType, int multiplayerMode);
}
