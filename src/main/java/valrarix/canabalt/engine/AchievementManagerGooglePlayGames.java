/*
 * Keeps local achievement state and Google Play Games achievements in step, using a fixed table
 * that maps local achievement UUIDs to Play Games achievement IDs. load starts one asynchronous
 * fetch through GooglePlayGamesManager. The shared callback then finds the local profile whose
 * Play Games player ID matches the signed-in player, pushes local unlocks that Play Games lacks,
 * and copies Play Games unlocks and timestamps onto the local states before saving. Two static
 * flags coordinate this: loadInProgress marks a caller waiting on a listener, and
 * achievementsSyncInProgress marks an outstanding fetch; cancel clears both.
 */
package valrarix.canabalt.engine;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import valrarix.canabalt.GooglePlayGamesManager;
import valrarix.canabalt.ProfileManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AchievementManagerGooglePlayGames
{
	/**
	 * Empty for this backend: the UUID-to-ID table is filled statically, so the ID and icon passed
	 * here are not used.
	 */
	public static void addAchievement(UUID ID, int iconResourceID)
	{
	}
		
	/**
	 * Returns true only when a player is signed in, the UUID has a table entry, and
	 * doUnlockAchievement reports true. userID is not consulted, so the unlock applies to
	 * whichever player is signed in.
	 */
	public static boolean unlock(UUID userID, UUID ID)
	{
		boolean returnValue = false;
		
		if(GooglePlayGamesManager.isSignedIn() == true)
		{
			String gpgID = googlePlayGamesAchievements.get(ID);
			if(gpgID != null)
				returnValue = GooglePlayGamesManager.doUnlockAchievement(gpgID);
		}
		
		return returnValue;
	}
	
	/**
	 * A call made while a load is pending is ignored, so only the first caller's listener is
	 * notified. If a fetch is already outstanding, no second fetch is issued and the listener is
	 * called at once instead of waiting.
	 */
	public static void load(AchievementManager.LoadCompleteListener loadCompleteListener)
	{				
		if(loadInProgress == false)
		{
			loadInProgress = true;
			
			// Stored before the fetch starts because the callback may run later and reads this
			// field to notify the caller.
			AchievementManagerGooglePlayGames.loadCompleteListener = loadCompleteListener;
			
			if(achievementsSyncInProgress == false)
			{
				achievementsSyncInProgress = true;
				GooglePlayGamesManager.doLoadAchievements(googlePlayGamesOnAchievementsLoadedListener);
			}
			else
			{
				// A sync is already running, so complete the load step immediately.
				if(AchievementManagerGooglePlayGames.loadCompleteListener != null)
				{
					AchievementManagerGooglePlayGames.loadCompleteListener.onLoadComplete();
					AchievementManagerGooglePlayGames.loadCompleteListener = null;
				}
				
				loadInProgress = false;
			}
		}
	}
	
	/**
	 * Releases a waiting caller at once and clears the sync flag so the next load issues a fresh
	 * fetch even before the earlier callback arrives. A late callback still merges and saves, but
	 * notifies only a load that is pending at that moment.
	 */
	public static void cancel()
	{
		if(loadInProgress == true)
		{
			if(AchievementManagerGooglePlayGames.loadCompleteListener != null)
			{
				AchievementManagerGooglePlayGames.loadCompleteListener.onLoadComplete();
				AchievementManagerGooglePlayGames.loadCompleteListener = null;
			}
			
			loadInProgress = false;
		}
		
		achievementsSyncInProgress = false;
	}
	
	// Maps local achievement UUIDs to Google Play Games achievement IDs.
	private static HashMap<UUID, String> googlePlayGamesAchievements = new HashMap<UUID, String>();
	/**
	 * Filled once at class initialization; any UUID absent from this table is skipped by unlock
	 * and by both merge passes in the callback.
	 */
	static
	{
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA00-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQAQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA01-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQAg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA02-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQAw");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA03-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQBA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA04-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQBQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA05-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQBg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA06-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQBw");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA07-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQCA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA08-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQCQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0A-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQCg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0B-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQCw");
		googlePlayGamesAchievements.put(UUID.fromString("32B4AC80-A224-11E2-9E96-0800200C9A66"), "CgkI5v7zjb8YEAIQDA");
		googlePlayGamesAchievements.put(UUID.fromString("32B4AC81-A224-11E2-9E96-0800200C9A66"), "CgkI5v7zjb8YEAIQDQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0C-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQDg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0D-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQDw");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0E-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQEA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA0F-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQEQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA10-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQEg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84BA11-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQEw");

		googlePlayGamesAchievements.put(UUID.fromString("2B84E110-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQFA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E111-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQFQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E112-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQFg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E113-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQFw");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E114-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQGA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E115-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQGQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E116-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQGg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E117-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQGw");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E118-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQHA");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E119-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQHQ");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E11A-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQHg");
		googlePlayGamesAchievements.put(UUID.fromString("2B84E11B-667D-11E2-BCFD-0800200C9A66"), "CgkI5v7zjb8YEAIQHw");
	}
	/**
	 * The caller waiting on the current load; it is set to null after being notified, so it fires
	 * once.
	 */
	private static AchievementManager.LoadCompleteListener loadCompleteListener = null;
	/**
	 * True from load until the callback or cancel completes it; while true, further load calls do
	 * nothing.
	 */
	private static boolean loadInProgress = false;
	/**
	 * True while a doLoadAchievements request is outstanding, so a second fetch is not issued on
	 * top of it.
	 */
	private static boolean achievementsSyncInProgress = false;
	/**
	 * One callback instance serves every fetch: it runs the two-way merge, then clears the flags
	 * and releases any waiting load.
	 */
	private static ResultCallback<Achievements.LoadAchievementsResult> googlePlayGamesOnAchievementsLoadedListener
		= new ResultCallback<Achievements.LoadAchievementsResult>()
	{
		@Override
		public void onResult(Achievements.LoadAchievementsResult result)
		{
			Log.d("CanabaltEngine", "Loaded achievements, status [" +
					((result != null) ? result.getStatus().getStatusCode() : ("null")) + "]"
				);
			
			// Status code 0 is treated as success. On a null result or any other status, nothing
			// is merged or saved, but the flags and listener below are still released.
			if(result != null && result.getStatus().getStatusCode() == 0)
			{
				AchievementBuffer buffer = result.getAchievements();
				Player player = GooglePlayGamesManager.getCurrentPlayer();
				
				ProfileManager.Profile profile = null;
				
				// The signed-in Google Play Games player may not own the active profile,
				// so look for the profile that matches the player.
				profile = ProfileManager.getActiveProfile();
				// When the active profile belongs to another player, every profile is searched
				// linearly. If none matches, profile stays null, no merging happens, and the save
				// below still runs.
				if(TextUtils.equals(profile.googlePlayGamesID, player.getPlayerId()) == false)
				{
					int profileCount = ProfileManager.getProfileCount();
					profile = null;
					for(int i = 0; i < profileCount; i++)
					{
						ProfileManager.Profile testProfile = ProfileManager.getProfile(i);
						if(TextUtils.equals(testProfile.googlePlayGamesID, player.getPlayerId()) == true)
						{
							profile = testProfile;
							break;
						}
					}
				}
				
				AchievementManager.User user = null;
				if(profile != null)
				{
					user = AchievementManager.getUser(profile.localID);
					Log.d("CanabaltEngine", "Matched user profile, got achievement user. Null? [" +
							(user == null) + "]"
						);
				}
				else
				{
					Log.d("CanabaltEngine", "Could not find profile with matching Google Play Games player ID" +
							" [" + player.getPlayerId() + "]"
						);
				}
				
				// Local-to-remote pass: each locally unlocked achievement with a table entry is
				// looked up in the fetched buffer. It is unlocked remotely when the buffer shows a
				// state other than 0 or does not contain it at all.
				if(user != null && user.achievements != null && buffer != null)
				{
					Log.d("CanabaltEngine", "Found an achievement user and an achievements buffer");
					
					for(Map.Entry<UUID, AchievementManager.AchievementState> entry : user.achievements.entrySet())
					{
						AchievementManager.AchievementState achievement = entry.getValue();
						if(achievement.isUnlocked() == true)
						{
							Log.d("CanabaltEngine", "Local data shows achievement [" +
									entry.getKey().toString() + "] unlocked, try to unlock in GPG"
								);
							
							// Unlock as needed.
							String gpgID = googlePlayGamesAchievements.get(entry.getKey());
							if(gpgID != null)
							{
								boolean matchFound = false;
								for(Achievement gpgAchievement : buffer)
								{
									if(gpgAchievement != null)
									{
										if(TextUtils.equals(gpgID, gpgAchievement.getAchievementId()) == true)
										{
											matchFound = true;
											
											Log.d("CanabaltEngine", "Found GPG achievement, state is [" +
													gpgAchievement.getState() + "]"
												);
											
											if(gpgAchievement.getState() != 0) // not yet unlocked in GPG
												unlock(profile.localID, entry.getKey());
											
											break;
										}
									}
								}
								
								// An ID that the buffer did not return is still sent to Play Games
								// rather than skipped.
								if(matchFound == false)
									unlock(profile.localID, entry.getKey());
							}
						}
					}
					
					// Scan through the Google Play Games achievements. If they are unlocked, grab
					// the timestamp earned and force that for the user.
					for(Achievement gpgAchievement : buffer)
					{
						if(gpgAchievement != null)
						{
							Log.d("CanabaltEngine", "Found existing GPG achievement [" +
									gpgAchievement.getAchievementId() + "], state is [" +
									gpgAchievement.getState() + "]"
								);
								
							// Unlocked in GPG
							if(gpgAchievement.getState() == 0)
							{
								// Reverse lookup by value over the whole table, since it is keyed
								// by UUID; the loop stops at the first UUID mapped to this Play
								// Games ID.
								for(Map.Entry<UUID, String> entry : googlePlayGamesAchievements.entrySet())
								{
									if(TextUtils.equals(entry.getValue(), gpgAchievement.getAchievementId()) == true)
									{
										Log.d("CanabaltEngine", "Found matching achievement UUID [" +
												entry.getKey().toString() + "]"
											);
										
										AchievementManager.AchievementState achievement = AchievementManager.getAchievement(profile.localID,
												entry.getKey()
											);
										
										if(achievement != null)
										{
											Log.d("CanabaltEngine", "Found local achievement, forcing unlock");
											
											// A locked local state is unlocked with the remote
											// timestamp, or with the current time if that
											// timestamp is negative. An already unlocked state is
											// overwritten only with a non-negative remote
											// timestamp. Example: a remote timestamp of -1 leaves
											// an existing local unlock time as it was.
											if(achievement.isUnlocked() == false)
											{
												long gpgTimestamp = gpgAchievement.getLastUpdatedTimestamp();
												if(gpgTimestamp < 0)
													gpgTimestamp = System.currentTimeMillis();
												achievement.forceUnlock(gpgTimestamp);
											}
											else
											{
												long gpgTimestamp = gpgAchievement.getLastUpdatedTimestamp();
												if(gpgTimestamp > -1)
													achievement.forceUnlock(gpgTimestamp);
											}
										}
										
										break;
									}
								}
							}
						}
					}
				}
							
				// Saves whenever the fetch succeeded, even when no profile or user matched.
				AchievementManager.save();
				
				// Released only after both passes, because each one iterates the buffer.
				if(buffer != null)
					buffer.release();
			}
			
			// Cleared for every result, failures included, so a later load can issue a new fetch.
			achievementsSyncInProgress = false;
			
			// Only a load still pending is notified; if cancel already released the caller,
			// nothing fires here.
			if(loadInProgress == true)
			{
				loadInProgress = false;
				
				if(loadCompleteListener != null)
				{
					loadCompleteListener.onLoadComplete();
					loadCompleteListener = null;
				}
			}
		}
	};
}
