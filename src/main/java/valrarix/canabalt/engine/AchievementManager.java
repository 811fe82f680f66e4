/*
 * Keeps each user's achievement unlock times in memory, persists them as encrypted XML in shared
 * preferences, and forwards definitions, unlocks and loads to ScoreLoop or Google Play Games when
 * one of them is active. All definitions must be added through addAchievement before any user
 * exists, because each User copies the current definition set into its AchievementState entries
 * when it is built. An unlock stamps the current time, notifies the listener and requests a save.
 * A low-priority background thread then serializes every user, encrypts the text and writes it.
 * load decrypts and parses the stored text with a SAX handler that restores timestamps into the
 * existing states.
 */
package valrarix.canabalt.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import valrarix.canabalt.CanabaltGlobal;
import valrarix.canabalt.GooglePlayGamesManager;
import valrarix.canabalt.ProfileManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class AchievementManager
	{
	/**
	 * Name of the preferences file and of the single string key inside it that holds the whole
	 * encrypted XML document.
	 */
	private static final String PREF_ACHIEVEMENTS = "achievements";
	private static final String PREF_ACHIEVEMENTS_KEY = "achievements";
	
	// key used to encrypt the stored achievement data
	private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
	
	private static final String XML_NAMESPACE = "";
	private static final String XML_TAG_USERS = "users";
	private static final String XML_TAG_USER = "user";
	private static final String XML_TAG_USER_ATTRIB_ID = "id";
	private static final String XML_TAG_ACHIEVEMENT = "achievement";
	private static final String XML_TAG_ACHIEVEMENT_ATTRIB_ID = "id";
	private static final String XML_TAG_ACHIEVEMENT_ATTRIB_TIME = "time";
	
	/**
	 * The one saver thread; it is started by the static initializer below, and every save() call
	 * funnels into it.
	 */
	private static SaveThread saveThread = new SaveThread();
	
	public static interface Listener
		{
		public void onAchievementUnlocked(UUID achievementID);
		}
	
	public static interface LoadCompleteListener
		{
		public void onLoadComplete();
		}
	
	public static class AchievementDefinition
		{
		public final UUID id;
		/**
		 * Holds a string resource id, not display text.
		 */
		public final int name;
		
		
		public AchievementDefinition(UUID id, int nameStringResourceId)
			{
			this.id = id;
			this.name = nameStringResourceId;
			}
		}
	
	public static class AchievementState
		{
		/**
		 * Milliseconds since the epoch; zero means locked, which is why isUnlocked tests for a
		 * value above zero.
		 */
		private long timestamp = 0;
		public final AchievementDefinition definition;
		
		
		public AchievementState(AchievementDefinition definition)
			{
			this.definition = definition;
			}
		
		
		/**
		 * Returns true only on the transition from locked to unlocked; a second call returns false
		 * without notifying or saving. The listener runs on the caller's thread before the save is
		 * requested.
		 */
		public boolean unlock()
			{
			boolean didUnlock = false;
			
			if(isUnlocked())
				{
				// already unlocked
				didUnlock = false;
				}
			else
				{
				timestamp = System.currentTimeMillis();
				
				if(listener != null)
					{
					listener.onAchievementUnlocked(definition.id);
					}
				
				// This only raises a flag for the save thread, so unlock returns without waiting
				// for the write.
				AchievementManager.save();
				
				didUnlock = true;
				}
			
			return(didUnlock);
			}
		
		
		public boolean isUnlocked()
			{
			return(0 < timestamp);
			}
		
		
		public long getTimestamp()
			{
			return(timestamp);
			}
		
		
		/**
		 * Sets the time directly, with no listener call and no save; passing 0 makes the
		 * achievement locked again.
		 */
		public void forceUnlock(long timestamp)
			{
			this.timestamp = timestamp;
			}
		
		
		/**
		 * Writes an element like <achievement id="uuid" time="1234"/>, with the time in decimal
		 * milliseconds; deserialize reads back the same two attributes.
		 */
		public void serialize(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
			{
			xml.startTag(XML_NAMESPACE, XML_TAG_ACHIEVEMENT);
				xml.attribute(XML_NAMESPACE, XML_TAG_ACHIEVEMENT_ATTRIB_ID, definition.id.toString());
				xml.attribute(XML_NAMESPACE, XML_TAG_ACHIEVEMENT_ATTRIB_TIME, String.valueOf(timestamp));
			xml.endTag(XML_NAMESPACE, XML_TAG_ACHIEVEMENT);
			}
		
		
		/**
		 * Takes the time only when the id attribute matches this state's definition; otherwise it
		 * logs and keeps the current timestamp. A missing or malformed attribute makes
		 * UUID.fromString or Long.parseLong throw.
		 */
		public void deserialize(Attributes attributes)
			{
			UUID id = UUID.fromString(attributes.getValue(XML_TAG_ACHIEVEMENT_ATTRIB_ID));
			
			if(definition.id.equals(id) == false)
				{
				Log.w("CanabaltEngine", String.format("AchievementManager: Ignoring mismatched serialized achievement data (expected %s, got %s)", definition.id, id));
				}
			else
				{
				timestamp = Long.parseLong(attributes.getValue(XML_TAG_ACHIEVEMENT_ATTRIB_TIME));
				}
			}
		}
	
	public static class User
		{
		public final UUID id;
		public final HashMap<UUID, AchievementManager.AchievementState> achievements;
		
		
		public User(UUID id)
			{
			this.id = id;
			achievements = new HashMap<UUID, AchievementState>();
			
			// The set of states is fixed here from the definitions known now, which is why
			// addAchievement refuses to run once any user exists.
			Iterator<AchievementDefinition> definitionIterator = definitions.values().iterator();
			while(definitionIterator.hasNext())
				{
				AchievementDefinition definition = definitionIterator.next();
				AchievementState achievement = new AchievementManager.AchievementState(definition);
				achievements.put(achievement.definition.id, achievement);
				}
			}
		
		
		/**
		 * Children are written in HashMap iteration order, so their order in the XML is not fixed.
		 */
		public void serialize(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
			{
			xml.startTag(XML_NAMESPACE, XML_TAG_USER);
				xml.attribute(XML_NAMESPACE, XML_TAG_USER_ATTRIB_ID, id.toString());
				
				Iterator<AchievementState> iterator = achievements.values().iterator();
				while(iterator.hasNext())
					{
					AchievementState achievement = iterator.next();
					achievement.serialize(xml);
					}
			xml.endTag(XML_NAMESPACE, XML_TAG_USER);
			}
		}
	
	private static final HashMap<UUID, AchievementDefinition> definitions = new HashMap<UUID, AchievementDefinition>();
	/**
	 * Puts into users and the save thread's iteration over it both hold the users lock.
	 */
	private static final HashMap<UUID, User> users = new HashMap<UUID, User>();
	private static Listener listener = null;
	
	static
		{
		saveThread.start();
		}
	
	
	/**
	 * Throws once any user exists, including users created by getUser or by load. A duplicate id
	 * is logged, and the first definition stays without being forwarded again.
	 */
	public static void addAchievement(UUID id, int nameStringResourceId)
		{
		if(users.isEmpty() == false)
			{
			throw(new RuntimeException("Can't add Achievements after users are registered"));
			}
		else
			{
			if(definitions.containsKey(id))
				{
				Log.w("CanabaltEngine", "AchievementManager: Redundant achievement: " + id);
				}
			else
				{
				AchievementDefinition achievement = new AchievementDefinition(id, nameStringResourceId);
				definitions.put(id, achievement);
				
				// The BlackBerry check wins over Google Play Games, so at most one backend gets
				// the definition; unlock and load use the same order.
				if(CanabaltGlobal.isBlackberryVersion)
					{
					AchievementManagerScoreLoop.addAchievement(id, nameStringResourceId);
					}
				else if(GooglePlayGamesManager.getGooglePlayGamesEnabled())
					{
					AchievementManagerGooglePlayGames.addAchievement(id, nameStringResourceId);
					}
				}
			}
		}
	
	
	/**
	 * Returns true only if the local state goes from locked to unlocked and, when a backend is
	 * active, its unlock also returns true. For example, a local unlock of true and a backend
	 * result of false give false, yet the local time stays set and is saved. When the achievement
	 * is already unlocked, the result is false and no backend is called.
	 */
	public static boolean unlock(UUID userID, UUID achievementID)
		{
		boolean success = false;
		
		// getUser creates the user on demand, so an unknown user id yields a fresh user with
		// everything locked.
		AchievementManager.User user = AchievementManager.getUser(userID);
		AchievementManager.AchievementState achievement = user.achievements.get(achievementID);

		if(achievement == null)
			{
			Log.w("CanabaltEngine", String.format("AchievementManager: Undefined achievement %s for user %s", achievementID, userID));
			// The first warning covers any id missing from this user; this second one fires only
			// when the id was never defined at all.
			if(definitions.containsKey(achievementID) == false)
				{
				Log.w("CanabaltEngine", "AchievementManager: Undefined achievement " + achievementID);
				}
			success = false;
			}
		else
			{
			boolean wasUnlocked = achievement.isUnlocked();
			success = achievement.unlock();
			if(wasUnlocked == false)
				{
				if(CanabaltGlobal.isBlackberryVersion)
					{
					success &= AchievementManagerScoreLoop.unlock(userID, achievementID);
					}
				else if(GooglePlayGamesManager.getGooglePlayGamesEnabled())
					{
					success &= AchievementManagerGooglePlayGames.unlock(userID, achievementID);
					}
				}
			}
		
		return(success);
		}
	
	
	public static boolean isUnlocked(UUID userID, UUID achievementID)
		{
		boolean success = false;
		AchievementManager.User user = AchievementManager.getUser(userID);
		AchievementManager.AchievementState achievement = user.achievements.get(achievementID);
		
		try
			{
			// An id not held by this user gives a null state, and the catch turns that into false.
			success = achievement.isUnlocked();
			}
		catch(NullPointerException e)
			{
			success = false;
			}
		
		return(success);
		}
	
	
	public static long getTimestamp(UUID userID, UUID achievementID)
		{
		long timestamp = 0;
		AchievementManager.User user = AchievementManager.getUser(userID);
		AchievementManager.AchievementState achievement = user.achievements.get(achievementID);
		
		try
			{
			// As in isUnlocked, a null state ends in the catch, so the result is 0, the same value
			// a locked achievement returns.
			timestamp = achievement.getTimestamp();
			}
		catch(NullPointerException e)
			{
			timestamp = 0;
			}
		
		return(timestamp);
		}
	
	
	/**
	 * When a backend is active, it receives the listener and this method never calls it, though
	 * local data is still read. Otherwise the listener is called on the empty-data,
	 * decrypt-failure, parse-success and SAXException paths. Parsing runs synchronously on the
	 * caller's thread.
	 */
	public static void load(LoadCompleteListener loadCompleteListener)
		{
		boolean shouldRunLoadListener = true;
		
		if(CanabaltGlobal.isBlackberryVersion)
			{
			AchievementManagerScoreLoop.load(loadCompleteListener);
			shouldRunLoadListener = false;
			}
		else if(GooglePlayGamesManager.getGooglePlayGamesEnabled())
			{
			AchievementManagerGooglePlayGames.load(loadCompleteListener);
			shouldRunLoadListener = false;
			}
		
		SharedPreferences sharedPreferences = Global.context.getSharedPreferences(PREF_ACHIEVEMENTS, Context.MODE_PRIVATE);
		String serializedData = sharedPreferences.getString(PREF_ACHIEVEMENTS_KEY, "");
		// The empty-string default passed to getString stands for no saved data.
		if(isStringNullOrEmpty(serializedData))
			{
			if(shouldRunLoadListener)
				{
				if(loadCompleteListener != null)
					{
					loadCompleteListener.onLoadComplete();
					}
				}
			}
		else
			{
			String decryptedData;
			try
				{
				decryptedData = ProfileManager.Crypto.decrypt(CRYPTO_KEY, serializedData);
				}
			catch (Exception e1)
				{
				Log.w("CanabaltEngine", "AchievementManager: Error decrypting achievements");
				
				if(shouldRunLoadListener)
					{
					if(loadCompleteListener != null)
						{
						loadCompleteListener.onLoadComplete();
						}
					}
				return;
				}
			
			try
				{
				// The handler writes straight into users, creating any user it has not seen yet
				// through getUser.
				Xml.parse(decryptedData, new AchievementsHandler());
				
				if(shouldRunLoadListener)
					{
					if(loadCompleteListener != null)
						{
						loadCompleteListener.onLoadComplete();
						}
					}
				}
			catch(SAXException e)
				{
				Log.w("CanabaltEngine", "AchievementManager: Error parsing achievements");
				
				if(shouldRunLoadListener)
					{
					if(loadCompleteListener != null)
						{
						loadCompleteListener.onLoadComplete();
						}
					}
				}
			}
		}
	
	
	public static void save()
		{
		// Returns at once; several calls made before the thread wakes collapse into one write of
		// the state as it is then.
		saveThread.save();
		}
	
	
	public static void setUnlockListener(Listener listener)
		{
		AchievementManager.listener = listener;
		}
	
	
	/**
	 * The lookup runs outside the lock and only the put is synchronized.
	 */
	public static User getUser(UUID userID)
		{
		User achievements = users.get(userID);
		
		if(achievements == null)
			{
			achievements = new User(userID);
			
			synchronized(users)
				{
				users.put(userID, achievements);
				}
			}
		
		return(achievements);
		}
	
	
	public static AchievementState getAchievement(UUID userID, UUID achievementID)
		{
		User user = AchievementManager.getUser(userID);
		AchievementState achievement = user.achievements.get(achievementID);
		return(achievement);
		}
	
	
	/**
	 * The check uses contentEquals, so only null or a zero-length string counts as empty.
	 */
	public static boolean isStringNullOrEmpty(String value)
		{
		return(value == null || value.contentEquals(""));
		}
	
	
	/**
	 * True when both strings are null or when both are non-null with equal content.
	 */
	private static boolean isStringEqual(String a, String b)
		{
		return(a == null && b == null || a != null && b != null && a.contentEquals(b));
		}
	
	
	/**
	 * Coalesces save requests through a boolean flag guarded by the saveRequestEvent monitor.
	 */
	private static class SaveThread extends Thread
		{
		private final Object saveRequestEvent = new Object();
		private boolean saveRequested = false;
		
		
		public SaveThread()
			{
			setName(this.getClass().getName());
			setPriority(Thread.MIN_PRIORITY);
			}
		
		
		public void save()
			{
			synchronized(saveRequestEvent)
				{
				// The flag records the request, so it is kept even while the thread is busy
				// saving.
				saveRequested = true;
				saveRequestEvent.notifyAll();
				}
			}
		
		
		@Override
		public void run()
			{
			// The loop never exits, so the thread lives as long as the process.
			while(true)
				{
				synchronized(saveRequestEvent)
					{
					try
						{
						// Rechecking the flag in a loop sends any wakeup without a pending request
						// back to waiting.
						while(saveRequested == false)
							{
							saveRequestEvent.wait();
							}
						}
					catch(InterruptedException e)
						{
						
						}
					// The flag is cleared before the write starts, so a save() that arrives during
					// saveInternal sets it again and causes another pass with the newer state.
					saveRequested = false;
					}
				
				saveInternal();
				}
			}
		
		
		/**
		 * Any failure while serializing or encrypting is logged and returns early, so the
		 * previously stored value stays in place.
		 */
		@SuppressLint("NewApi")
		private static void saveInternal()
			{
			String serializedData = null;
			try
				{
				XmlSerializer xml = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				xml.setOutput(writer);
				xml.startDocument("UTF-8", true);
					xml.startTag(XML_NAMESPACE, XML_TAG_USERS);
						// Holding the users lock stops a put from getUser changing the map in the
						// middle of this iteration.
						synchronized(users)
							{
							Iterator<User> iterator = users.values().iterator();
							while(iterator.hasNext())
								{
								User user = iterator.next();
								user.serialize(xml);
								}
							}
					xml.endTag(XML_NAMESPACE, XML_TAG_USERS);
				xml.endDocument();
				serializedData = writer.toString();
				}
			catch(Exception e)
				{
				Log.w("CanabaltEngine", "AchievementManager: Error serializing achievements");
				return;
				}
			
			String encryptedData = null;
			try
				{
				encryptedData = ProfileManager.Crypto.encrypt(CRYPTO_KEY, serializedData);
				}
			catch(Exception e)
				{
				Log.w("CanabaltEngine", "AchievementManager: Error encrypting achievements");
				return;
				}
			
			SharedPreferences sharedPreferences = Global.context.getSharedPreferences(PREF_ACHIEVEMENTS, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.putString(PREF_ACHIEVEMENTS_KEY, encryptedData);
			// Editor.apply exists only from API level 9, so older devices use the synchronous
			// commit; the NewApi suppression above covers this branch.
			if(Build.VERSION.SDK_INT < 9)
				{
				prefsEditor.commit();
				}
			else
				{
				prefsEditor.apply();
				}
			}
		}
	
	
	/**
	 * Remembers the user element currently open, so that each achievement element is resolved
	 * against that user's states.
	 */
	private static class AchievementsHandler extends DefaultHandler
		{
		User user = null;
		
		
		public AchievementsHandler()
			{
			
			}
		
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
			{
			super.startElement(uri, localName, name, attributes);
			
			// Matching is on localName alone, since the document is written with the empty
			// namespace.
			if(isStringEqual(XML_TAG_USER, localName))
				{
				UUID userID = UUID.fromString(attributes.getValue(XML_TAG_USER_ATTRIB_ID));
				user = AchievementManager.getUser(userID);
				}
			else if(isStringEqual(XML_TAG_ACHIEVEMENT, localName))
				{
				UUID achievementID = UUID.fromString(attributes.getValue(XML_TAG_ACHIEVEMENT_ATTRIB_ID));
				// Ids this user does not hold are logged and skipped, so stored data for removed
				// achievements does no harm.
				AchievementManager.AchievementState achievement = user.achievements.get(achievementID);
				if(achievement == null)
					{
					Log.w("CanabaltEngine", "AchievementManager: Ignoring unknown serialized achievement " + achievementID);
					}
				else
					{
					achievement.deserialize(attributes);
					}
				}
			}
		
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException
			{
			super.endElement(uri, localName, name);
			
			if(isStringEqual(XML_TAG_USER, localName))
				{
				// Clears the current user at its closing tag, so the next user element starts
				// fresh.
				user = null;
				}
			}
		}
	}
