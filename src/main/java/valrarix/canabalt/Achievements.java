/*
 * Defines each achievement as an enum constant with a fixed UUID, and wires it to localized string
 * resources and the AchievementManager store. Building each constant looks up its name and
 * description resources by a naming pattern and registers the UUID, so the whole set is registered
 * as soon as the enum class initializes. Calling initialize therefore registers every constant
 * before AchievementManager.load runs. Unlock, unlocked state and timestamp queries are all keyed
 * on the active profile's localID plus the constant's UUID. Static helpers map game events or
 * types to constants.
 */
package valrarix.canabalt;

import android.content.res.Resources;

import valrarix.canabalt.engine.AchievementManager;
import valrarix.canabalt.engine.Global;

import java.util.Locale;
import java.util.UUID;

public enum Achievements {

	FIND_MOTHERSHIP(UUID.fromString("2B84BA00-667D-11E2-BCFD-0800200C9A66")),
	FIND_DARKTOWER(UUID.fromString("2B84BA01-667D-11E2-BCFD-0800200C9A66")),
	FIND_VOLCANO(UUID.fromString("2B84BA02-667D-11E2-BCFD-0800200C9A66")),
	FIND_FORTRESS(UUID.fromString("2B84BA03-667D-11E2-BCFD-0800200C9A66")),
	FIND_DOMECITY(UUID.fromString("2B84BA04-667D-11E2-BCFD-0800200C9A66")),
	
	ENTERHALLWAY(UUID.fromString("2B84BA05-667D-11E2-BCFD-0800200C9A66")),
	
	WALKER(UUID.fromString("2B84BA06-667D-11E2-BCFD-0800200C9A66")),
	JUMPBUILDING(UUID.fromString("2B84BA07-667D-11E2-BCFD-0800200C9A66")),
    OBSTACLES(UUID.fromString("2B84BA08-667D-11E2-BCFD-0800200C9A66")),
	
	/**
	 * The second argument marks these four running achievements as secret; all other constants
	 * default to false through the one-argument constructor.
	 */
	RUN_HALFMARATHON(UUID.fromString("2B84BA0A-667D-11E2-BCFD-0800200C9A66"), true),
	RUN_MARATHON(UUID.fromString("2B84BA0B-667D-11E2-BCFD-0800200C9A66"), true),

    RUN_HALFMARATHON_2P(UUID.fromString("32B4AC80-A224-11E2-9E96-0800200C9A66"), true),
    RUN_MARATHON_2P(UUID.fromString("32B4AC81-A224-11E2-9E96-0800200C9A66"), true),
	
	CHALLENGE_WINDOWS(UUID.fromString("2B84BA0C-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_WINDOWS_2P(UUID.fromString("2B84BA0D-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_BOMBS(UUID.fromString("2B84BA0E-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_BOMBS_2P(UUID.fromString("2B84BA0F-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_PURE(UUID.fromString("2B84BA10-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_PURE_2P(UUID.fromString("2B84BA11-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_LEGS(UUID.fromString("2B84E110-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_LEGS_2P(UUID.fromString("2B84E111-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_COLLAPSE(UUID.fromString("2B84E112-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_COLLAPSE_2P(UUID.fromString("2B84E113-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_INVISIBLE(UUID.fromString("2B84E114-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_INVISIBLE_2P(UUID.fromString("2B84E115-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_FAST(UUID.fromString("2B84E116-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_FAST_2P(UUID.fromString("2B84E117-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_OBSTACLES(UUID.fromString("2B84E118-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_OBSTACLES_2P(UUID.fromString("2B84E119-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_ALL(UUID.fromString("2B84E11A-667D-11E2-BCFD-0800200C9A66")),
	CHALLENGE_ALL_2P(UUID.fromString("2B84E11B-667D-11E2-BCFD-0800200C9A66"));
	
	final private UUID id;
	final public  int nameResID;
	final public  int descResID;
	final public  boolean secret;
	
	/**
	 * Touching this static method initializes the enum first, so every constant has called
	 * addAchievement before load starts.
	 */
	static public void initialize(Achievements.LoadCompleteListener listener) {
		AchievementManager.load(listener);
	}
    
    /**
     * Counts hits on the active profile; once the count reaches 50, every later hit calls unlock
     * again, and tracking relies on AchievementManager.unlock reporting whether the unlock was
     * new.
     */
    static public void onPlayerHitObstacle() {
        ProfileManager.Profile profile = ProfileManager.getActiveProfile();
        
        profile.statsObstaclesHit++;
        if (profile.statsObstaclesHit >= 50) {
            Achievements.OBSTACLES.unlock();
        }
    }
	
    /**
     * Picks the single-player or 2P challenge constant for a game type; any type not listed in the
     * switch returns null.
     */
    static public Achievements get(GameType type, boolean isBT2P) {
        Achievements achievement = null;
        switch (type) {
            case WINDOWS:
                if (isBT2P) {
                    achievement = CHALLENGE_WINDOWS_2P;
                }
                else {
                    achievement = CHALLENGE_WINDOWS;
                }
            break;
            
            case BOMBS:
                if (isBT2P) {
                    achievement = CHALLENGE_BOMBS_2P;
                }
                else {
                    achievement = CHALLENGE_BOMBS;
                }
            break;
            
            case PURE:
                if (isBT2P) {
                    achievement = CHALLENGE_PURE_2P;
                }
                else {
                    achievement = CHALLENGE_PURE;
                }
            break;
            
            case LEGS:
                if (isBT2P) {
                    achievement = CHALLENGE_LEGS_2P;
                }
                else {
                    achievement = CHALLENGE_LEGS;
                }
            break;
            
            case COLLAPSE:
                if (isBT2P) {
                    achievement = CHALLENGE_COLLAPSE_2P;
                }
                else {
                    achievement = CHALLENGE_COLLAPSE;
                }
            break;
            
            case INVISIBLE:
                if (isBT2P) {
                    achievement = CHALLENGE_INVISIBLE_2P;
                }
                else {
                    achievement = CHALLENGE_INVISIBLE;
                }
            break;
            
            case FAST:
                if (isBT2P) {
                    achievement = CHALLENGE_FAST_2P;
                }
                else {
                    achievement = CHALLENGE_FAST;
                }
            break;
            
            case OBSTACLES:
                if (isBT2P) {
                    achievement = CHALLENGE_OBSTACLES_2P;
                }
                else {
                    achievement = CHALLENGE_OBSTACLES;
                }
            break;
        }
        
        return achievement;
    }
    
	/**
	 * Linear scan over all constants; an unknown or null id matches nothing and returns null.
	 */
	static public Achievements get(UUID id) {
		Achievements achievement = null;
		
		for (Achievements achieve : Achievements.values()) {
			if (achieve.id.equals(id)) {
				achievement = achieve;
				break;
			}
		}
		
		return achievement;
	}
	
	Achievements(UUID id) {
		this(id, false);
	}
	Achievements(UUID id, boolean secret) {
		this.id = id;
		
		// Locale.ENGLISH keeps lowercasing independent of the device locale, where a rule such as
		// Turkish dotless i would break names like CHALLENGE_WINDOWS; RUN_MARATHON gives the keys
		// achievement_run_marathon_name and achievement_run_marathon_desc.
		String resBase = "achievement_" + this.toString().toLowerCase(Locale.ENGLISH);
		// Runs during enum class initialization, so Global.context must already be set by then;
		// getIdentifier returns 0 for a missing resource.
		Resources resources = Global.context.getResources();
		String resPackage = Global.context.getPackageName();
		
		nameResID = resources.getIdentifier(resBase + "_name", "string", resPackage);
		descResID = resources.getIdentifier(resBase + "_desc", "string", resPackage);
		
		AchievementManager.addAchievement(id, nameResID);
		
		this.secret = secret;
	}
	
	public void unlock() {
		// If we're running in 'free' version, don't need to do anything
		if(Global.platform.isFreeVersion()) {
			return;
		}
		
		UUID in_profileID = ProfileManager.getActiveProfile().localID;
		boolean unlocked = AchievementManager.unlock(in_profileID, this.id);
		// Only a true result from AchievementManager.unlock sends a tracking event tagged with the
		// UUID.
		if(unlocked) {
			Global.track("Achievements/" + this.id);
		}
	}
	public boolean isUnlocked() {
		UUID in_profileID = ProfileManager.getActiveProfile().localID;
		return AchievementManager.isUnlocked(in_profileID, this.id);
	}
	public long getTimestamp() {
		UUID in_profileID = ProfileManager.getActiveProfile().localID;
		return AchievementManager.getTimestamp(in_profileID, this.id);
	}
	
	/**
	 * Alias of the manager's listener type, so callers of initialize need only reference
	 * Achievements.
	 */
	public static interface LoadCompleteListener
	extends AchievementManager.LoadCompleteListener {}
}
