/*
 * Holds game-wide static state: two fixed player slots plus how many are active, the chosen game
 * type, the current music track, and a daily-refilled stock of free credits kept in shared
 * preferences. The player helpers only look at the first playersActive entries of the two-element
 * array. Every credit read restocks first, so get, use and add all see the daily refill before
 * changing the count. Preferences are reached through Global.context, so credit calls need the
 * application to have started.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.SharedPreferences;

import valrarix.canabalt.engine.Global;

import java.util.Calendar;

public class CanabaltGlobal
{
	// Game play
	public static int				epitaphTextId	= 0;
	public static boolean			deviceHasRingtones		= true;
	public static boolean			isBlackberryVersion		= false;
	public static int				playersActive	= 1;
	/**
	 * playersActive must stay at 1 or 2 for the loops below to stay inside this array.
	 */
	public static final Player[]	players			= { new Player(), new Player() };
	public static final PlayerProxy	playerProxy		= new PlayerProxy();
	public static boolean			prefTimeSmooth	= true;
	public static GameType 			gameType		= GameType.ORIGIN;
	
	// Result codes
	public static final int			RESULT_QUIT		= 1;
	public static final int			RESULT_RETRY	= 2;
	
	// Music
	public static final int			MUSIC_MACH_RUNNER = 0;
	public static final int			MUSIC_RUN = 1;
	public static final int			MUSIC_DARING_ESCAPE = 2;
	public static int				currentMusic	= MUSIC_RUN;
	private static final String[]	musicNames		= new String[] { "machrunner", "run", "daringescape" };
	
	/**
	 * Starts from player 0 and switches only on a strictly larger x, so ties go to the lower
	 * index.
	 */
	public static Player playerInLead()
	{
		Player out = players[0];
		for (int ii = 1; ii < CanabaltGlobal.playersActive; ++ii)
		{
			Player p = players[ii];
			if (p.position.x > out.position.x)
			{
				out = p;
			}
		}
		return out;
	}
	
	
	public static int getPlayersDistance()
	{
		int out = 0;
		for (int ii = 0; ii < playersActive; ++ii)
		{
			out += CanabaltGlobal.players[ii].getDistance();
		}
		
		return out;
	}
	
	
	/**
	 * True only when every active player is dead; once a live player is seen the result stays
	 * false. With playersActive of 0 it returns true.
	 */
	public static boolean arePlayersDead()
	{
		boolean out = true;
		for ( int ii = 0; ii < playersActive; ++ii )
		{
			if ( false == out || false == CanabaltGlobal.players[ii].dead )
			{
				out = false;
			}
		}
		return out;
	}
	
	
	/**
	 * Any single death counts; with more than one active player only the first two slots are
	 * checked.
	 */
	public static boolean isAPlayerDead()
	{
		boolean out = false;
		if (1 == playersActive)
		{
			out = players[0].dead;
		}
		else
		{
			if (players[0].dead || players[1].dead)
			{
				out = true;
			}
		}
		return out;
	}
	
	
	public static void playMusic(int index)
	{
		// Indices at or past the name table are ignored, leaving currentMusic unchanged.
		if (index < musicNames.length)
		{
			currentMusic = index;
			
			String name = musicNames[currentMusic];
			// While the gameplay fragment exists the plain name is played, otherwise its "_title"
			// variant, e.g. index 1 plays "run" in game and "run_title" elsewhere.
			Global.musicPlayer.play(name	+ 
									(GamePlayFragment.exists()	? "" :
																"_title"));
		}
	}
	
	// Free credits
	
	public static int getFreeCredits()
	{
		restockFreeCredits();	
		// The stored count is capped on read, so a stock raised to 6 by addFreeCredit still reads
		// back as 5.
		return Math.min(getCreditPrefs().getInt("credits", 0), 5);
	}
	
	public static void useFreeCredit()
	{
		// At zero credits this stores -1; the cap in getFreeCredits limits only the top.
		saveFreeCredits(getFreeCredits() - 1);	
	}
	
	public static void addFreeCredit()
	{
		saveFreeCredits(getFreeCredits() + 1);	
	}
	
	private static void saveFreeCredits(int credits)
	{
		SharedPreferences.Editor editor = getCreditPrefs().edit();
		editor.putInt("credits", credits);
		editor.commit();
	}
	
	private static void restockFreeCredits()
	{
		SharedPreferences prefs = getCreditPrefs();
		
		// With no stored date the default 0 makes the first call restock.
		if (System.currentTimeMillis() > prefs.getLong("date", 0))
		{
			// Builds the coming local midnight as the next refill time, e.g. a call at 15:30
			// stores tomorrow at 00:00:00.000.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1); // Set to tomorrow
			cal.set(Calendar.AM_PM, Calendar.AM);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			SharedPreferences.Editor editor = getCreditPrefs().edit();
			editor.putLong("date", cal.getTimeInMillis());
			editor.commit();
			
			// The refill overwrites the count with 5 rather than adding to it.
			saveFreeCredits(5);
		}
	}
	
	private static SharedPreferences getCreditPrefs()
	{
		return Global.context.getSharedPreferences("credits", Activity.MODE_PRIVATE);
	}


}
