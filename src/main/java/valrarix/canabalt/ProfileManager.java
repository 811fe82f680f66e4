/*
 * Keeps the player profiles in one static list guarded by a single lock, reads them from shared
 * preferences as XML, writes them back, and tracks which profile is active. loadProfiles must run
 * first: until it sets the context, saveProfiles writes nothing, and the list holds only a guest
 * built at class load. Activating a profile, either directly or through an online sign-in, ends in
 * saveProfiles, which rewrites the whole document. Each Profile keeps its best distances and
 * pending score strings keyed by game type and player count. Crypto encrypts and decrypts strings
 * for other stored data.
 */
package valrarix.canabalt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.games.Player;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The player profiles, kept as XML in "ApplicationPrefs" under "profile_list". The list always
 * ends with the guest (id -1): the active profile while none is chosen, and the picker's "create
 * profile" row. Indexes passed in and out refer to this list.
 */
public class ProfileManager
{
	private static final String TAG = ProfileManager.class.getSimpleName();
	public static final String PREF_PROFILE_LIST_KEY = "profile_list";
	private static final String GUEST_NAME = "Guest";
	private static final String XML_TAG_PROFILES = "profiles";
	private static final String XML_TAG_PROFILE = "profile";
	private static final String XML_TAG_SCORE = "score";
	private static final String XML_ATTRIBUTE_VERSION = "version";
	private static final String XML_ATTRIBUTE_ACTIVE = "active";
	private static final String XML_ATTRIBUTE_ID = "id";
	private static final String XML_ATTRIBUTE_AGENT_NAME = "agent_name";
	private static final String XML_ATTRIBUTE_ONLINE = "online";
	private static final String XML_ATTRIBUTE_LAST_PLAYED = "last_played";
	private static final String XML_ATTRIBUTE_LOCAL_ID = "local_id";
	private static final String XML_ATTRIBUTE_GOOGLEPLAYGAMES_ID = "googleplaygames_id";
	private static final String XML_ATTRIBUTE_SCORELOOP_ID = "scoreloop_id";
	private static final String XML_ATTRIBUTE_OBSTACLES_HIT = "obstacles_hit";
	private static final String XML_ATTRIBUTE_GAMETYPE = "gametype";
	private static final String XML_ATTRIBUTE_PLAYERS = "players";
	private static final String XML_ATTRIBUTE_DISTANCE = "distance";
	private static final String XML_ATTRIBUTE_PENDING = "pending";

	/**
	 * Guards profiles, context and every write to active. active is volatile so that
	 * getActiveProfile can read it without taking the lock.
	 */
	private static final Object lock = new Object();
	/** The application whose preferences were loaded; null until loadProfiles runs. */
	private static Context context = null;
	/**
	 * Before loadProfiles runs, the list holds just the guest added below, so the guest-last rule
	 * and a non-null active profile hold from class load on.
	 */
	private static final ArrayList<Profile> profiles = new ArrayList<Profile>();
	private static volatile Profile active = newGuest();
	static
	{
		profiles.add(active);
	}

	//--------------------------------------------------------------------------
	// Reads the stored profiles once per application. Later calls keep the Profile objects in use
	// and only put the most recently played first again.
	//--------------------------------------------------------------------------
	public static void loadProfiles(Context context)
	{
		// The once-per-application check is keyed on the application context, so loading from
		// several activities of one process reads the preferences only once.
		Context app = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		synchronized (lock)
		{
			// Compared by identity: only a different application object triggers a full reload.
			if (ProfileManager.context != app)
			{
				ProfileManager.context = app;
				String xml = app.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE).getString(PREF_PROFILE_LIST_KEY, null);
				String activeID = null;
				Profile guest = null;
				// Cleared before parsing so that a reload never duplicates entries. The guest is
				// held apart and appended last.
				profiles.clear();
				if (xml != null)
				{
					try
					{
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(new StringReader(xml));
						Profile current = null;
						// A score element is attached to the most recent profile element. After a
						// profile that failed to read, current is null, so that profile's scores
						// are skipped as well.
						for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
						{
							if (event != XmlPullParser.START_TAG)
								continue;
							if (parser.getName().equals(XML_TAG_PROFILES))
							{
								activeID = parser.getAttributeValue(null, XML_ATTRIBUTE_ACTIVE);
							}
							else if (parser.getName().equals(XML_TAG_PROFILE))
							{
								current = readProfile(parser);
								// A stored guest (id -1) is kept aside instead of added, so only
								// one guest ends the list, wherever the XML placed it.
								if (current != null && current.id == -1)
									guest = current;
								else if (current != null)
									profiles.add(current);
							}
							else if (parser.getName().equals(XML_TAG_SCORE) && current != null)
							{
								readScore(parser, current);
							}
						}
					}
					catch (Exception e)
					{
						// A parse error keeps the profiles read so far, and the guest is still
						// appended below.
						Log.e(TAG, "Error reading profile data from XML");
					}
				}
				profiles.add(guest != null ? guest : newGuest());
				// The guest is the fallback active profile. The loop replaces it with the profile
				// whose localID matches the stored active attribute, and the guest stays active if
				// none matches.
				active = profiles.get(profiles.size() - 1);
				for (Profile profile : profiles)
				{
					if (profile.localID.toString().equals(activeID))
						active = profile;
				}
				// The first run stores the guest at once, so its localID, the key of its
				// achievements, stays the same from then on.
				if (xml == null)
					saveProfiles();
			}
			// Runs on every call, not only on a reload, so indexes taken before this call may
			// point at other profiles afterwards. Example: profiles last played at times 5 and 9,
			// plus the guest, sort to [9, 5, guest].
			Collections.sort(profiles, new Comparator<Profile>()
			{
				@Override
				public int compare(Profile lhs, Profile rhs)
				{
					if (lhs.id == -1 || rhs.id == -1)
						return (lhs.id == -1 ? 1 : 0) - (rhs.id == -1 ? 1 : 0);
					// The operands are reversed so that the newest date comes first.
					return rhs.lastPlayed.compareTo(lhs.lastPlayed);
				}
			});
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void saveProfiles()
	{
		synchronized (lock)
		{
			// Nothing is written before the stored profiles have been read.
			if (context == null)
				return;
			try
			{
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", XML_TAG_PROFILES);
				serializer.attribute("", XML_ATTRIBUTE_VERSION, "1");
				// The active profile is written by its localID, the value loadProfiles matches to
				// restore it.
				serializer.attribute("", XML_ATTRIBUTE_ACTIVE, active.localID.toString());
				for (Profile profile : profiles)
					profile.serialize(serializer);
				serializer.endTag("", XML_TAG_PROFILES);
				serializer.endDocument();

				SharedPreferences.Editor edit = context.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE).edit();
				edit.putString(PREF_PROFILE_LIST_KEY, writer.toString());
				// commit writes synchronously while the lock is held, so one save finishes before
				// another save or a load can start.
				edit.commit();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error writing profile data to XML");
				e.printStackTrace();
			}
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static ArrayList<Profile> getProfileList()
	{
		synchronized (lock)
		{
			// Returns a copy of the list, so callers can iterate while other threads add profiles.
			// The Profile objects inside are the same ones the manager holds.
			return new ArrayList<Profile>(profiles);
		}
	}

	public static Profile getProfile(int index)
	{
		synchronized (lock)
		{
			// Out-of-range indexes, including -1, return null instead of throwing.
			return (index >= 0 && index < profiles.size()) ? profiles.get(index) : null;
		}
	}

	public static int getProfileCount()
	{
		synchronized (lock)
		{
			return profiles.size();
		}
	}

	/**
	 * Gives the new profile its id and puts it just before the guest. Returns its index.
	 */
	public static int addProfile(Profile profile)
	{
		synchronized (lock)
		{
			// The new id is one more than the largest id, starting from 0, so the guest's -1 never
			// counts and the first real profile gets 1. Example: ids 1, 4 and -1 give 5.
			long id = 0;
			for (Profile p : profiles)
				id = Math.max(id, p.id);
			profile.id = id + 1;
			// size - 1 is the guest's slot, so inserting there pushes the guest down and keeps it
			// last. Nothing is saved here.
			int index = profiles.size() - 1;
			profiles.add(index, profile);
			return index;
		}
	}

	/**
	 * Makes the profile at index the active one and stores the choice.
	 */
	public static void setActiveProfile(int index)
	{
		synchronized (lock)
		{
			if (index >= 0 && index < profiles.size())
			{
				active = profiles.get(index);
				// Stamping lastPlayed makes this profile sort first on the next loadProfiles call.
				active.lastPlayed = new Date();
				// saveProfiles takes the same lock again, which synchronized allows for the thread
				// that already owns it.
				saveProfiles();
			}
		}
	}

	public static Profile getActiveProfile()
	{
		return active;
	}

	//--------------------------------------------------------------------------
	// Switches to the profile of the signed-in online player, creating it on first sign-in.
	//--------------------------------------------------------------------------
	public static void activateGooglePlayGamesProfile()
	{
		Player player = GooglePlayGamesManager.getCurrentPlayer();
		// Nothing happens when no player is signed in.
		if (player != null)
			activateOnlineProfile(player.getPlayerId(), player.getDisplayName(), true);
	}

	public static void activateScoreLoopProfile()
	{
		User user = Session.getCurrentSession().getUser();
		if (user != null)
			activateOnlineProfile(user.getIdentifier(), user.getDisplayName(), false);
	}

	private static void activateOnlineProfile(String onlineID, String name, boolean googlePlayGames)
	{
		synchronized (lock)
		{
			int index = -1;
			// Stops at the first profile linked to this online id. The guest and offline profiles
			// hold null ids, which equals never matches.
			for (int i = 0; i < profiles.size() && index < 0; i++)
			{
				Profile profile = profiles.get(i);
				if (onlineID.equals(googlePlayGames ? profile.googlePlayGamesID : profile.scoreLoopID))
					index = i;
			}
			if (index < 0)
			{
				Profile profile = new Profile();
				profile.agentName = name;
				profile.online = true;
				if (googlePlayGames)
					profile.googlePlayGamesID = onlineID;
				else
					profile.scoreLoopID = onlineID;
				// First sign-in with this account: a new online profile, named after the account,
				// is placed just before the guest.
				index = addProfile(profile);
			}
			// Both branches end here, so the found or new profile becomes active, gets a fresh
			// lastPlayed and is saved.
			setActiveProfile(index);
		}
	}

	private static Profile newGuest()
	{
		Profile guest = new Profile();
		guest.id = -1;
		guest.agentName = GUEST_NAME;
		return guest;
	}

	/**
	 * A null value writes no attribute. readProfile then reads null back, which for the two online
	 * ids means the profile is not linked.
	 */
	private static void attribute(XmlSerializer serializer, String name, String value) throws IOException
	{
		if (value != null)
			serializer.attribute("", name, value);
	}

	//--------------------------------------------------------------------------
	// One profile: its name, online links, lifetime stats, and per GameType and player count its
	// best distance and the scores still waiting to go online.
	//--------------------------------------------------------------------------
	public static class Profile
	{
		/**
		 * 0 until addProfile assigns one; -1 marks the guest.
		 */
		public long id = 0;
		public String agentName = "";
		public boolean online = false;
		public Date lastPlayed = new Date();
		/**
		 * Random for each new profile and written to the XML, so it stays fixed once saved. It
		 * names the active profile in the stored document.
		 */
		public UUID localID = UUID.randomUUID();
		public String googlePlayGamesID = null;
		public String scoreLoopID = null;
		public int statsObstaclesHit = 0;

		/**
		 * Best distance per key from key(). pendingScores holds a string per key that is stored
		 * and written back unchanged.
		 */
		private final HashMap<String, Integer> scores = new HashMap<String, Integer>();
		private final HashMap<String, String> pendingScores = new HashMap<String, String>();

		// Like ScoreManager, any player count above 1 means the two-player lists.
		private static String key(GameType type, int players)
		{
			// Example: a type whose id is U, played with 3 players, gives U followed by "/2".
			return type.id + ((players > 1) ? "/2" : "/1");
		}

		public synchronized int getScore(GameType type, int players)
		{
			Integer score = scores.get(key(type, players));
			// Modes never played read as 0, which setScore treats as having no record.
			return (score != null) ? score : 0;
		}

		/**
		 * Keeps the best distance: a shorter run leaves it as it is.
		 */
		public synchronized void setScore(GameType type, int players, int distance)
		{
			// Only a strictly longer run replaces the stored value, so zero or negative distances
			// are never stored.
			if (distance > getScore(type, players))
				scores.put(key(type, players), distance);
		}

		public synchronized String getPendingScores(GameType type, int players)
		{
			String pending = pendingScores.get(key(type, players));
			// A missing entry, or a stored null, reads as an empty string, so serialize can test
			// the length instead of checking for null.
			return (pending != null) ? pending : "";
		}

		public synchronized void setPendingScores(GameType type, int players, String scores)
		{
			pendingScores.put(key(type, players), scores);
		}

		private synchronized void serialize(XmlSerializer serializer) throws IOException
		{
			serializer.startTag("", XML_TAG_PROFILE);
			attribute(serializer, XML_ATTRIBUTE_ID, String.valueOf(id));
			attribute(serializer, XML_ATTRIBUTE_AGENT_NAME, agentName);
			attribute(serializer, XML_ATTRIBUTE_ONLINE, String.valueOf(online));
			attribute(serializer, XML_ATTRIBUTE_LAST_PLAYED, String.valueOf(lastPlayed.getTime()));
			attribute(serializer, XML_ATTRIBUTE_LOCAL_ID, localID.toString());
			attribute(serializer, XML_ATTRIBUTE_GOOGLEPLAYGAMES_ID, googlePlayGamesID);
			attribute(serializer, XML_ATTRIBUTE_SCORELOOP_ID, scoreLoopID);
			attribute(serializer, XML_ATTRIBUTE_OBSTACLES_HIT, String.valueOf(statsObstaclesHit));
			// Walks both player counts for every game type and skips pairs with no distance and no
			// pending text. Reading goes back through setScore and setPendingScores with the same
			// keys.
			for (GameType type : GameType.values())
			{
				for (int players = 1; players <= 2; players++)
				{
					int distance = getScore(type, players);
					String pending = getPendingScores(type, players);
					if (distance > 0 || pending.length() > 0)
					{
						serializer.startTag("", XML_TAG_SCORE);
						attribute(serializer, XML_ATTRIBUTE_GAMETYPE, type.id.toString());
						attribute(serializer, XML_ATTRIBUTE_PLAYERS, String.valueOf(players));
						attribute(serializer, XML_ATTRIBUTE_DISTANCE, String.valueOf(distance));
						attribute(serializer, XML_ATTRIBUTE_PENDING, pending);
						serializer.endTag("", XML_TAG_SCORE);
					}
				}
			}
			serializer.endTag("", XML_TAG_PROFILE);
		}
	}

	//--------------------------------------------------------------------------
	// A profile or score that cannot be read is skipped.
	//--------------------------------------------------------------------------
	private static Profile readProfile(XmlPullParser parser)
	{
		try
		{
			Profile profile = new Profile();
			// Any missing or malformed numeric, boolean or UUID attribute throws (parseLong(null)
			// gives NumberFormatException), and the whole profile is dropped.
			profile.id = Long.parseLong(parser.getAttributeValue(null, XML_ATTRIBUTE_ID));
			// The name and the online ids are not parsed, so a missing one simply reads as null.
			profile.agentName = parser.getAttributeValue(null, XML_ATTRIBUTE_AGENT_NAME);
			profile.online = Boolean.parseBoolean(parser.getAttributeValue(null, XML_ATTRIBUTE_ONLINE));
			profile.lastPlayed = new Date(Long.parseLong(parser.getAttributeValue(null, XML_ATTRIBUTE_LAST_PLAYED)));
			profile.localID = UUID.fromString(parser.getAttributeValue(null, XML_ATTRIBUTE_LOCAL_ID));
			profile.googlePlayGamesID = parser.getAttributeValue(null, XML_ATTRIBUTE_GOOGLEPLAYGAMES_ID);
			profile.scoreLoopID = parser.getAttributeValue(null, XML_ATTRIBUTE_SCORELOOP_ID);
			profile.statsObstaclesHit = Integer.parseInt(parser.getAttributeValue(null, XML_ATTRIBUTE_OBSTACLES_HIT));
			return profile;
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "Skipping unreadable profile: " + e);
			return null;
		}
	}

	private static void readScore(XmlPullParser parser, Profile profile)
	{
		try
		{
			// A malformed game type, player count or distance throws, and only this score element
			// is lost.
			GameType type = GameType.fromUUID(UUID.fromString(parser.getAttributeValue(null, XML_ATTRIBUTE_GAMETYPE)));
			int players = Integer.parseInt(parser.getAttributeValue(null, XML_ATTRIBUTE_PLAYERS));
			profile.setScore(type, players, Integer.parseInt(parser.getAttributeValue(null, XML_ATTRIBUTE_DISTANCE)));
			profile.setPendingScores(type, players, parser.getAttributeValue(null, XML_ATTRIBUTE_PENDING));
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "Skipping unreadable score: " + e);
		}
	}

	//--------------------------------------------------------------------------
	// Symmetric encryption for stored data: AES with a key made from the key string by SHA-256. The
	// result is Base64 text holding a random IV followed by the cipher text.
	//--------------------------------------------------------------------------
	public static class Crypto
	{
		public static String encrypt(String key, String clear) throws Exception
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			// A fresh random 16-byte IV on every call makes equal inputs encrypt differently.
			// Example: 5 bytes of UTF-8 pad to one 16-byte block, giving 32 bytes together with
			// the IV.
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear.getBytes("UTF-8"));
			byte[] out = Arrays.copyOf(iv, iv.length + data.length);
			// The IV is placed in front, unencrypted, so that decrypt can recover it.
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}

		public static String decrypt(String key, String crypted) throws Exception
		{
			byte[] in = Base64.decode(crypted, Base64.NO_WRAP);
			// Input too short to hold the IV is rejected before the cipher sees it. A wrong key or
			// corrupt data fails later, inside doFinal.
			if (in.length < 16)
				throw new IllegalArgumentException("not encrypted data");
			// The first 16 bytes are the IV and the rest is cipher text, matching the layout
			// encrypt writes.
			byte[] clear = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
			return new String(clear, "UTF-8");
		}

		private static Cipher cipher(int mode, String key, byte[] iv) throws Exception
		{
			// A device without an ANDROID_ID passes a null key, which counts as the empty one.
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(((key != null) ? key : "").getBytes("UTF-8"));
			// SHA-256 yields 32 key bytes, so the cipher is AES-256 in CBC mode with the caller's
			// 16-byte IV.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			return cipher;
		}
	}
}
