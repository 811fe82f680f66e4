/*
 * Plays one looping music track from a raw resource through a lazily created MediaPlayer, resuming
 * a paused track or loading a new one. Preparation is asynchronous: onPrepared sets looping and
 * volume, then either seeks to musicOffset and starts in onSeekComplete, or starts at once.
 */
package valrarix.canabalt.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;

public class MusicPlayer
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener
{
	private MediaPlayer player;
	private boolean paused = false;
	private String musicName = "";
	private int musicOffset = 0;
	private float volume = 1.0f;
	
	
	
	
	public void play(String name)
	{
		if(player == null)
		{
			player = new MediaPlayer();
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
			player.setOnSeekCompleteListener(this);
		}
		
		// For the same track nothing happens while it plays and a paused track resumes in place;
		// in every other case the track is reloaded from musicOffset.
		if(name.equals(musicName))
		{
			if(player.isPlaying()) 
			{
				return;
			}
			else if(paused)
			{
				player.start();
				return;
			}
		}
		else
		{
			musicName = name;
			musicOffset = 0;
		}
		
		player.reset();
		
		Resources res = Global.context.getResources();
	    int resID = res.getIdentifier(name, "raw", Global.context.getPackageName());
	    AssetFileDescriptor afd = res.openRawResourceFd(resID);
	    
	    try
		{
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	    catch(Exception e)
		{
			// A failure setting the data source releases the player entirely through stop.
			try { afd.close(); } catch(Exception ignored) {}
			stop();
			return;
		}
	    
		player.prepareAsync();
	}

	public void pause()
	{
		if(player != null)
		{
			player.pause();
			paused = true;
		}
	}

	public void stop()
	{
		paused = false;
		
		if(player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
		
		musicOffset = 0;
		musicName = "";
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		player.setLooping(true);
		player.setVolume(volume, volume);
		
		if(player.getCurrentPosition() != musicOffset)
		{
			player.seekTo(musicOffset);
		}
		else
		{
			player.start();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		player.start();
	}

	/**
	 * Gain is the fourth power of the fraction, e.g. 50 gives 0.0625; it is stored so a later
	 * prepare applies it too.
	 */
	public void setVolume(int percent)
	{
		float logCurve = (float)Math.pow((float)percent/100.0f, 4.0);
		volume = logCurve;
		
		if(player != null) player.setVolume(logCurve, logCurve);
	}
}
