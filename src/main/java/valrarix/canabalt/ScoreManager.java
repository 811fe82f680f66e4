/*
 * Keeps local high-score lists in memory and stores them as one XML string in the private
 * "ApplicationPrefs" shared preferences. loadScores must run first: it records the context and
 * parses the stored XML through ScoreHandler, which rebuilds one list per GameType for one player
 * and for more than one player, then sorts every list. addScore appends to the matching list,
 * re-sorts it, rewrites the whole XML through saveScores and then forwards the score to the remote
 * service that the platform flags select. ScoreComparator sets the order used throughout: longest
 * distance first, and the newest score first on ties.
 */
package valrarix.canabalt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import valrarix.canabalt.engine.Global;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

//@formatter:off
public class ScoreManager
{
	// Constants
	private static final String PREF_SCORE_LIST_DEFAULT = "<scores></scores>";
	public static final String PREF_SCORE_LIST_KEY = "score_list";
	private static final String XML_TAG_SCORES = "scores";
	private static final String XML_TAG_SCORE = "score";
	private static final String XML_ATTRIBUTE_VERSION = "version";
	private static final String XML_ATTRIBUTE_DISTANCE = "distance";
	private static final String XML_ATTRIBUTE_TIMESTAMP = "timestamp";
	private static final String XML_ATTRIBUTE_GAMETYPE = "gametype";
	private static final String XML_ATTRIBUTE_PLAYERS = "players";
	private static final String XML_ATTRIBUTE_AGENT_NAME = "agent_name";

	// Members
	private static Context context;
	/**
	 * Scores by game type for one-player runs; this stays null until ScoreHandler.startDocument
	 * runs during loadScores.
	 */
	private static HashMap<GameType, ArrayList<Score>> scores1p;
	/**
	 * Same layout for any player count above one, as chosen by getScores.
	 */
	private static HashMap<GameType, ArrayList<Score>> scores2p;

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void saveScores()
	{
		// The free version writes nothing; addScore makes the same check.
		if( !Global.platform.isFreeVersion() )
		{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);
				// The root tag carries version 1, which tells ScoreHandler that each score tag has
				// gametype and players attributes.
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", XML_TAG_SCORES);
				serializer.attribute("", XML_ATTRIBUTE_VERSION, "1");

				// Each score tag carries its own player count and type id, so the order of the
				// lists in the file does not matter on reload.
				for( GameType type : GameType.values() )
				{
					saveScores(serializer, type, 1, scores1p.get(type));
					saveScores(serializer, type, 2, scores2p.get(type));
				}

				serializer.endTag("", XML_TAG_SCORES);
				serializer.endDocument();

				// Save string to shared prefs
				SharedPreferences prefs = context.getSharedPreferences(
						"ApplicationPrefs",
						Context.MODE_PRIVATE);

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(PREF_SCORE_LIST_KEY, writer.toString());
				// commit writes before returning and replaces the whole previously stored list.
				edit.commit();
			}
			catch( Exception e )
			{
				// A failure while serializing or saving is only logged, and the previously stored
				// string stays in place.
				Log.e("Canabalt", "Error writing score data to XML");
				e.printStackTrace();
			}
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	private static void saveScores(XmlSerializer serializer,
	                               GameType type, int players,
	                               ArrayList<Score> scores)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Lists are kept sorted, so these are the 100 best; for example, a list of 130 loses its
		// 30 lowest entries on the next load.
		int numScores = scores.size();
		if( numScores > 100 )
			numScores = 100;

		for( int i = 0; i < numScores; ++i )
		{
			serializer.startTag("", XML_TAG_SCORE);
			serializer.attribute("", XML_ATTRIBUTE_AGENT_NAME, scores.get(i).agentName);
			serializer.attribute("", XML_ATTRIBUTE_DISTANCE, String.valueOf(scores.get(i).distance));
			// Epoch milliseconds, which ScoreHandler reads back with Long.parseLong.
			serializer.attribute("", XML_ATTRIBUTE_TIMESTAMP, String.valueOf(scores.get(i).timestamp.getTime()));
			serializer.attribute("", XML_ATTRIBUTE_PLAYERS, String.valueOf(players));
			// The UUID written here is what ScoreHandler passes to GameType.fromUUID when loading.
			serializer.attribute("", XML_ATTRIBUTE_GAMETYPE, type.id.toString());
			serializer.endTag("", XML_TAG_SCORE);
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void loadScores(Context context)
	{
		// saveScores has no context parameter and relies on this one, so loadScores must be called
		// before any save.
		ScoreManager.context = context;

		SharedPreferences prefs = context.getSharedPreferences(
				"ApplicationPrefs",
				Context.MODE_PRIVATE);

		// Retrieve string from shared prefs
		String scoresString = prefs.getString(
				PREF_SCORE_LIST_KEY,
				PREF_SCORE_LIST_DEFAULT);

		// Parse XML string
		try {
			// A missing preference yields the default "<scores></scores>". It has no version
			// attribute, so ScoreHandler treats it as version 0, and it still ends with empty
			// lists for every type.
			Xml.parse(scoresString, new ScoreHandler());
		}
		catch( SAXException e ) {
			// A parse error is only printed and is not rethrown.
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void addScore(	ProfileManager.Profile profile,
	                            int distance,
	                            GameType type,
	                            int players )
	{
		if( !Global.platform.isFreeVersion() )
		{
			Score newScore = new Score();
			newScore.agentName = profile.agentName;
			newScore.distance = distance;
			// Stamped with the current time, so among equal distances this new run sorts ahead of
			// older ones.
			newScore.timestamp = new Date();

			ArrayList<Score> scores = getScores(type, players);
			scores.add(newScore);
			// Re-sorting after the append puts the new score at its ranked place; for example,
			// [900, 500] plus 700 becomes [900, 700, 500].
			Collections.sort(scores, new ScoreComparator());

			// The whole set of lists is rewritten each time; scores past the 100th stay in memory
			// but are not stored.
			saveScores();
			profile.setScore(type, players, distance);

			// Exactly one remote path is used: the isBlackberryVersion flag selects
			// ScoreManagerScoreLoop, and otherwise Google Play Games is used, but only when it is
			// enabled.
			if( CanabaltGlobal.isBlackberryVersion )
			{
				ScoreManagerScoreLoop.addScore(profile, distance, type, players);
			}
			else
			{
				// Google Play Games rules
				if( GooglePlayGamesManager.getGooglePlayGamesEnabled() )
					ScoreManagerGooglePlayGames.addScore(profile, distance, type, players);
			}
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static void resubmitScores(ProfileManager.Profile profile)
	{
		// Same platform choice as addScore, so pending scores go to the service that would have
		// taken them live.
		if( CanabaltGlobal.isBlackberryVersion )
		{
			ScoreManagerScoreLoop.resubmitScores(profile);
		}
		else
		{
			// Google Play Games rules
			if( GooglePlayGamesManager.getGooglePlayGamesEnabled() )
				ScoreManagerGooglePlayGames.resubmitScores(profile);
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static SemiSecretServer.HighScore[] getLocalHighScores(GameType type, int players)
	{
		// The list is sorted, so this returns at most the 100 best name and distance pairs, best
		// first, with the same cap that saveScores uses.
		ArrayList<Score> scores = getScores(type, players);
		int numScores = scores.size();
		if( numScores > 100 )
			numScores = 100;
		SemiSecretServer.HighScore[] highScoreArray = new SemiSecretServer.HighScore[numScores];

		for( int i = 0; i < numScores; i++ )
		{
			highScoreArray[i] = new SemiSecretServer.HighScore(scores.get(i).agentName, scores.get(i).distance);
		}

		return highScoreArray;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	private static ArrayList<Score> getScores(GameType type, int players)
	{
		// Any count above one uses the two-player lists; zero or a negative count falls into the
		// one-player lists.
		if( players > 1 )
			return scores2p.get(type);
		else
			return scores1p.get(type);
	}

	//--------------------------------------------------------------------------
	// This listener can be used to clear out pending scores
	//--------------------------------------------------------------------------
	public static class SubmitHighScoresCompleteListener implements SemiSecretServerListener
	{
		/**
		 * Profile whose pending-score string is cleared on success or extended on failure.
		 */
		ProfileManager.Profile profile;
		/**
		 * Distance of the score just submitted; -1 leaves the pending list unchanged when the
		 * submission fails.
		 */
		int distance;

		public SubmitHighScoresCompleteListener( ProfileManager.Profile profile, int distance )
		{
			this.profile = profile;
			this.distance = distance;
		}

		/**
		 * Only the high-score submission result is acted on; this and the other agent callbacks do
		 * nothing.
		 */
		@Override
		public void onFindAgentComplete(int status, boolean userFound,
		                                long userID)
		{
		}

		@Override
		public void onCreateAgentComplete(int status, boolean newUserCreated,
		                                  long userID)
		{
		}

		@Override
		public void onUpdateAgentComplete(int status, boolean agentUpdated,
		                                  long userID)
		{
		}

		@Override
		public void onUniqueSecretComplete(int status, boolean isUnique)
		{
		}

		@Override
		public void onLostSecretComplete(int status, boolean userFound)
		{
		}

		@Override
		public void onSubmitHighScoresComplete(int status,
		                                       boolean allScoresSaved,
		                                       GameType type, int players)
		{
			// Status 0 with every score saved empties the pending list for this type and player
			// count and persists the profiles.
			if( (status == 0) && allScoresSaved )
			{
				profile.setPendingScores(type, players, "");
				ProfileManager.saveProfiles();
			}
			else
			{
				if( distance != -1 )
				{
					// Add the score to the list
					String scores = profile.getPendingScores(type, players);
					// Pending scores form a comma-terminated string; for example, "1200,850," plus
					// 900 gives "1200,850,900,".
					scores += distance + ",";

					// Trim the oldest scores until the list is at most 100 characters
					while( scores.length() > 100 )
						scores = scores.substring(scores.indexOf(",") + 1);

					// Trimming removes whole leading entries, so the string still ends with a
					// comma, the form that ScoreManagerGooglePlayGames.resubmitScores splits on.
					profile.setPendingScores(type, players, scores);
					ProfileManager.saveProfiles();
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// This handler reads score data from an XML file and saves it into local
	// score lists.
	//--------------------------------------------------------------------------
	private static class ScoreHandler extends DefaultHandler
	{
		// Members
		private int version = 1;
		/**
		 * Score being built for the current score tag; it is replaced at each tag.
		 */
		private Score currentScore;

		//----------------------------------------------------------------------
		// Create all of the lists to store the scores
		//----------------------------------------------------------------------
		@Override
		public void startDocument() throws SAXException
		{
			// Both maps are replaced before any tag is read, so a reload discards the scores held
			// in memory and every later get(type) finds a list.
			scores1p = new HashMap<GameType, ArrayList<Score>>();
			scores2p = new HashMap<GameType, ArrayList<Score>>();
			for( GameType type : GameType.values() )
			{
				scores1p.put(type, new ArrayList<Score>());
				scores2p.put(type, new ArrayList<Score>());
			}
		}

		//----------------------------------------------------------------------
		// Sort all score lists after document loads
		//----------------------------------------------------------------------
		@Override
		public void endDocument() throws SAXException
		{
			// Entries are appended in file order, so each list is sorted once after parsing so
			// that later code can take the first entries as the best.
			ScoreComparator comparator = new ScoreComparator();
			for( GameType type : GameType.values() )
			{
				ArrayList<Score> scores;
				scores = scores1p.get(type);
				Collections.sort(scores, comparator);
				scores = scores2p.get(type);
				Collections.sort(scores, comparator);
			}
		}

		//----------------------------------------------------------------------
		// Called when opening a new tag
		//----------------------------------------------------------------------
		@Override
		public void startElement(	String uri,
		                         	String localName,
		                         	String qName,
		                         	Attributes atts ) throws SAXException
		{
	        super.startElement(uri, localName, qName, atts);

	        // Document tag
	        if( localName.equals(XML_TAG_SCORES) )
	        {
	        	try {
	        		// The root tag's version decides how score tags are routed; a missing or
	        		// non-numeric value throws NumberFormatException and becomes 0.
	        		version = Integer.parseInt(atts.getValue(XML_ATTRIBUTE_VERSION));
	        	} catch( NumberFormatException e ) {
	        		version = 0;
	        	}
	        }

	        // Score tag
	        else if( localName.equals(XML_TAG_SCORE) )
	        {
	        	try
	        	{
	        		currentScore = new Score();
	        		currentScore.agentName = atts.getValue(XML_ATTRIBUTE_AGENT_NAME);
	        		currentScore.distance = Integer.parseInt(atts.getValue(XML_ATTRIBUTE_DISTANCE));
	        		long timestampMs = Long.parseLong(atts.getValue(XML_ATTRIBUTE_TIMESTAMP));
	        		currentScore.timestamp = new Date(timestampMs);

	        		ArrayList<Score> scores;
	        		// Version 1 and above read the type UUID and player count from each tag;
	        		// version 0 tags have neither and are all filed under one-player ORIGIN.
	        		if( version > 0 )
	        		{
		     			UUID typeId = UUID.fromString(atts.getValue(XML_ATTRIBUTE_GAMETYPE));
		     			GameType type = GameType.fromUUID(typeId);
		    			int players = Integer.parseInt(atts.getValue(XML_ATTRIBUTE_PLAYERS));
		    			// Goes through getScores, so player counts above one land in the
		    			// two-player map.
		    			scores = ScoreManager.getScores(type, players);
	        		}
	        		else
	        		{
	        			scores = scores1p.get(GameType.ORIGIN);
	        		}

	        		// Adding is the last step, so a tag with a missing or unparsable attribute
	        		// throws before this line and the empty catch skips only that tag.
	        		scores.add(currentScore);
	        	}
	        	catch( Exception e )
	        	{
	        	}
	        }
		}

		//----------------------------------------------------------------------
		// Called when ending a tag
		//----------------------------------------------------------------------
		@Override
		public void endElement(	String namespaceURI,
		                        String localName,
		                        String qName ) throws SAXException
		{
		}

		//----------------------------------------------------------------------
		// Called when reading characters between tags
		//----------------------------------------------------------------------
		@Override
		public void characters(char[] ch, int start, int length)
		{
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public static class Score
	{
		public String agentName;
		public int distance;
		public Date timestamp;

		//----------------------------------------------------------------------
		// Constructor
		//----------------------------------------------------------------------
		public Score()
		{
			// Defaults are an empty name and zero distance; timestamp is left unset here and is
			// filled in by addScore or ScoreHandler.
			agentName = "";
			distance = 0;
		}

		//----------------------------------------------------------------------
		// For script printing and debug purposes
		//----------------------------------------------------------------------
		@Override
		public String toString()
		{
			return "{ Agent Name: " + agentName  +
					", Distance: " + distance +
					", Timestamp: " + timestamp.toString() +
					" }";
		}
	}

	//--------------------------------------------------------------------------
	// Comparator class to sort scores
	//--------------------------------------------------------------------------
	public static class ScoreComparator implements Comparator<Score>
	{
		@Override
		public int compare( Score lhs, Score rhs )
		{
			// Larger distance sorts first; for example, 900 against 700 returns 700 - 900 = -200,
			// so 900 comes first.
			if( lhs.distance != rhs.distance )
			{
				return rhs.distance - lhs.distance;
			}
			else
			{
				// On equal distance the later timestamp sorts first; equal times return 0, and
				// because Collections.sort is stable those keep their existing order.
				if( lhs.timestamp.getTime() < rhs.timestamp.getTime() )
				{
					return 1;
				}
				else if( lhs.timestamp.getTime() > rhs.timestamp.getTime() )
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
		}
	}
}
//@formatter:on
