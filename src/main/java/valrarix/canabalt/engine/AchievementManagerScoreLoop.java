/*
 * Keeps ScoreLoop achievements in step with local achievement state. addAchievement registers each
 * known UUID as an empty slot; load resets the slots and, once the Terms of Service are accepted,
 * requests the achievement list on the main thread. AchievementsObserver fills the slots whose
 * award identifier parses to a registered UUID, marks local unlocks on ScoreLoop, copies ScoreLoop
 * unlocks and dates to the matching local profile, then saves and notifies the listener. save
 * submits pending achievements one at a time, guarded by the saving flag under saveLock, and
 * AchievementObserver chains each finished submission into the next.
 */
package valrarix.canabalt.engine;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.scoreloop.client.android.core.controller.AchievementController;
import com.scoreloop.client.android.core.controller.AchievementsController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Award;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

import valrarix.canabalt.ProfileManager;
import valrarix.canabalt.ScoreLoopManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AchievementManagerScoreLoop
{
	/**
	 * Adds a slot holding null; the icon is not used, and a slot that already exists keeps its
	 * current value.
	 */
	public static void addAchievement(UUID ID, int iconResourceID)
	{
		if(achievements.containsKey(ID) == false)
		{
			achievements.put(ID, null);
		}
	}
	
	/**
	 * Succeeds only when the Terms of Service are accepted and a load has filled this UUID's slot.
	 * It then marks the achievement, notifies the unlock listener and starts a submit. userID is
	 * not consulted.
	 */
	public static boolean unlock(UUID userID, UUID ID)
	{
		boolean returnValue = false;
		
		if(ScoreLoopManager.getTOSAccepted() == false)
		{
			Log.d("CanabaltEngine", "Failed to unlock ScoreLoop achievement. Terms of Service not accepted.");
		}
		else
		{		
			Achievement achievement = achievements.get(ID);
			Log.d("CanabaltEngine", "Attempting to unlock achievement ID [" + ID.toString() + "]");
			if(achievement != null)
			{
				Log.d("CanabaltEngine", "Found the achievement to unlock!");
				achievement.setAchieved();
				if(listener != null)
					listener.onAchievementUnlocked(ID);
				save();
				returnValue = true;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Returns false for unregistered UUIDs and for slots not yet filled by a load.
	 */
	public static boolean isUnlocked(UUID userID, UUID ID)
	{
		Achievement achievement = achievements.get(ID);
		return (achievement != null) ? achievement.isAchieved() : false;
	}
	
	/**
	 * Returns the ScoreLoop unlock date in epoch milliseconds, or 0 when the slot is empty, the
	 * achievement is not achieved, or it has no date.
	 */
	public static long getTimestamp(UUID userID, UUID ID)
	{
		Achievement achievement = achievements.get(ID);
		if(achievement != null && achievement.isAchieved() == true)
		{
			Date date = achievement.getDate();
			if(date != null)
				return date.getTime();
		}
		return 0;
	}
	
	public static void load(AchievementManager.LoadCompleteListener loadCompleteListener)
	{
		if(achievementsController != null)
			achievementsController = null;
		
		// Every slot is reset to null, so unlock and isUnlocked see nothing until the response
		// fills them again.
		for(UUID key : achievements.keySet())
			achievements.put(key, null);
		
		// Dropped so the next submission builds a fresh controller.
		achievementController = null;
		
		AchievementManagerScoreLoop.loadCompleteListener = loadCompleteListener;
		
		// Without accepted Terms of Service, no request is made and the listener is called at
		// once.
		if(ScoreLoopManager.getTOSAccepted() == false)
		{
			Log.d("CanabaltEngine", "Cannot load ScoreLoop achievements. Terms of Service not accepted.");
			
			if(AchievementManagerScoreLoop.loadCompleteListener != null)
			{
				AchievementManagerScoreLoop.loadCompleteListener.onLoadComplete();
				AchievementManagerScoreLoop.loadCompleteListener = null;
			}
		}
		else
		{		
			// The request controller is created and started on the main looper's thread, whichever
			// thread load was called from.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					achievementsController = new AchievementsController(new AchievementsObserver());
					achievementsController.loadAchievements();
				}
			});
		}
	}
	
	private static AchievementController achievementController = null;
	private static AchievementsController achievementsController = null;
	/**
	 * Keys are registered UUIDs; a null value means the slot has not been loaded from ScoreLoop.
	 */
	private static HashMap<UUID, Achievement> achievements = new HashMap<UUID, Achievement>();
	/**
	 * Lock for the saving flag, which is true while a submission is posted or in flight and is
	 * read and written only under this lock.
	 */
	private static Object saveLock = new Object();
	private static boolean saving = false;
	private static AchievementManager.LoadCompleteListener loadCompleteListener = null;
	
	private static class AchievementsObserver implements RequestControllerObserver
	{
		@Override
		public void requestControllerDidReceiveResponse(RequestController requestController)
		{				
			List<Achievement> list = ((AchievementsController)requestController).getAchievements();
			Log.d("CanabaltEngine", "Downloaded [" + list.size() + "] achievements");
			for(Achievement achievement : list)
			{
				if(achievement != null)
				{
					Award award = achievement.getAward();
					UUID uuid = null;
					
					if(award != null)
					{
						// The award identifier must be a UUID string; UUID.fromString throws on
						// any other non-empty value.
						if(TextUtils.isEmpty(award.getIdentifier()) == false)
							uuid = UUID.fromString(award.getIdentifier());
					}
					
					if(uuid != null)
					{
						// Only UUIDs registered through addAchievement are filled; others are
						// logged and dropped.
						if(achievements.containsKey(uuid) == true)
						{
							Log.d("CanabaltEngine", "Matched existing achievement ID [" + uuid.toString() + "]");
							achievements.put(uuid, achievement);
						}
						else
						{
							Log.d("CanabaltEngine", "Could not match achievement ID [" + uuid.toString() + "]");
						}
					}
				}
			}
						
			User user = Session.getCurrentSession().getUser();
			
			ProfileManager.Profile profile = null;
		
			// The logged in ScoreLoop user may not own the active profile, so look for
			// the profile that matches the user.
			profile = ProfileManager.getActiveProfile();
			// When the active profile belongs to another user, every profile is searched; with no
			// match, nothing is merged but AchievementManager is still saved.
			if(TextUtils.equals(profile.scoreLoopID, user.getIdentifier()) == false)
			{
				int profileCount = ProfileManager.getProfileCount();
				profile = null;
				for(int i = 0; i < profileCount; i++)
				{
					ProfileManager.Profile testProfile = ProfileManager.getProfile(i);
					if(TextUtils.equals(testProfile.scoreLoopID, user.getIdentifier()) == true)
					{
						profile = testProfile;
						break;
					}
				}
			}
		
			AchievementManager.User achievementUser = null;
			if(profile != null)
				achievementUser = AchievementManager.getUser(profile.localID);
		
			// The first pass marks ScoreLoop achievements that are unlocked locally, and save then
			// starts submitting them. The second pass copies ScoreLoop unlocks to the local
			// states, using the ScoreLoop date or else the current time. It also replaces a local
			// timestamp that differs from a known ScoreLoop date.
			if(achievementUser != null && achievementUser.achievements != null)
			{
				for(Map.Entry<UUID, AchievementManager.AchievementState> entry : achievementUser.achievements.entrySet())
				{
					AchievementManager.AchievementState achievement = entry.getValue();
					if(achievement.isUnlocked() == true)
					{
						Achievement scoreLoopAchievement = achievements.get(entry.getKey());
						if(scoreLoopAchievement != null && scoreLoopAchievement.isAchieved() == false)
						{
							Log.d("CanabaltEngine", "Unlocking saved achievement [" + entry.getKey().toString() + "]");
							scoreLoopAchievement.setAchieved();
						}
					}
				}
				AchievementManagerScoreLoop.save();
			
				for(Map.Entry<UUID, Achievement> entry : achievements.entrySet())
				{
					Achievement scoreLoopAchievement = entry.getValue();
					if(scoreLoopAchievement != null && scoreLoopAchievement.isAchieved() == true)
					{
						AchievementManager.AchievementState achievement = achievementUser.achievements.get(entry.getKey());
						if(achievement != null)
						{
							if(achievement.isUnlocked() == false)
							{
								long timestamp = System.currentTimeMillis();
								
								if(scoreLoopAchievement.getDate() != null)
									timestamp = scoreLoopAchievement.getDate().getTime();
								
								Log.d("CanabaltEngine", "Force unlocking achievement [" + entry.getKey().toString() + "]");
						
								achievement.forceUnlock(timestamp);
							}
							else
							{
								if(scoreLoopAchievement.getDate() != null)
								{
									long timestamp = scoreLoopAchievement.getDate().getTime();
									if(timestamp != achievement.getTimestamp())
										achievement.forceUnlock(timestamp);
								}
							}
						}
					}
				}
			}
			
			// Runs even when no profile matched, then releases the caller once.
			AchievementManager.save();
			
			if(loadCompleteListener != null)
			{
				loadCompleteListener.onLoadComplete();
				loadCompleteListener = null;
			}
		}
		
		@Override
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			Log.d("CanabaltEngine", "Failed to load achievements");
			
			// A failed load leaves every slot null, so unlock fails until a later load succeeds.
			for(UUID key : achievements.keySet())
				achievements.put(key, null);
			
			if(loadCompleteListener != null)
			{
				loadCompleteListener.onLoadComplete();
				loadCompleteListener = null;
			}
		}
	}
	
	private static class AchievementObserver implements RequestControllerObserver
	{
		@Override
		public void requestControllerDidReceiveResponse(RequestController requestController)
		{
			// Clears the guard, then calls save again so the next achievement still needing submit
			// is sent; the chain ends when none remain.
			Log.d("CanabaltEngine", "Unlocked achievement!");
			
			synchronized(saveLock)
			{
				saving = false;
			}
			
			save();
		}
		
		@Override
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			Log.d("CanabaltEngine", "Failed to unlock achievement!");
			
			// No retry.
			synchronized(saveLock)
			{
				saving = false;
			}
		}
	}
	
	/**
	 * Only one submission runs at a time: the flag is claimed under saveLock, and a call made
	 * while it is set returns without doing anything. The first achievement needing submit is
	 * posted to the main thread and the loop stops there; AchievementObserver then calls save for
	 * the next one.
	 */
	public static void save()
	{
		boolean actuallySave = false;
		
		synchronized(saveLock)
		{
			if(saving == false)
			{
				actuallySave = true;
				saving = true;
			}
		}
		
		if(actuallySave == true)
		{		
			boolean successfulStart = false;
			
			if(achievements != null)
			{
				for(Map.Entry<UUID, Achievement> entry : achievements.entrySet())
				{
					// Declared final so the posted Runnable can capture it.
					final Achievement achievement = entry.getValue();
					if(achievement != null && achievement.needsSubmit() == true)
					{
						successfulStart = true;
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Created lazily on the main thread and reused for each submission
								// until load sets it to null.
								if(achievementController == null)
									achievementController = new AchievementController(new AchievementObserver());
							
								Log.d("CanabaltEngine", "Trying to save achievement ID [" + achievement.getIdentifier() + "]");
								achievementController.setAchievement(achievement);
								achievementController.submitAchievement();
							}
						});
						break;
					}
				}	
			}
			
			// Reached when no slot needs submitting, for example before any load, so the flag is
			// released for later calls.
			if(successfulStart == false)
			{
				// No achievement needed submitting, so clear the saving flag.
				synchronized(saveLock)
				{
					saving = false;
				}
			}
		}
	}
	
	/**
	 * A single listener told after each successful unlock; each setUnlockListener call replaces
	 * it.
	 */
	private static AchievementManager.Listener listener = null;
	public static void setUnlockListener(AchievementManager.Listener listener)
	{
		AchievementManagerScoreLoop.listener = listener;
	}
}
