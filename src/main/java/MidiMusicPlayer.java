/*
 * Plays looping MIDI tracks loaded from bundled resources, keeping at most one Player open. play
 * resumes the loaded track or builds a new one, stop releases it, and setMode clamps the mode and
 * stops playback for silent modes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiMusicPlayer extends AppMain
{
	/**
	 * Only true acts; false changes nothing.
	 */
	public final void setPaused(boolean b)
	{
		if (b)
			stop();
	}

	private void stop()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
			}
			player.deallocate();
			player.close();
			player = null;
			volumeControl = null;
			// -1 forces the next play call to reload even the same track.
			currentTrack = -1;
		}
	}

	private Player createPlayer(String path)
	{
		InputStream inputstream = getClass().getResourceAsStream(path);
		Player player = null;
		if (inputstream != null)
			try
			{
				player = Manager.createPlayer(inputstream, "audio/midi");
			}
			catch (Exception e)
			{
				// Failure text is drawn at (40, 40) and flushed; callers just get null.
				AppMain.displayHolder.graphics.drawString(String.valueOf(e.getMessage()), 40, 40, 0);
				AppMain.displayHolder.flushGraphics();
				player = null;
			}
		return player;
	}

	public final void play(int track, int j)
	{
		if (volume <= 0)
			return;
		// Plays only in modes 1, 3 or 5 with positive volume; the second argument is unused.
		if (mode != 1 && mode != 3 && mode != 5)
			return;
		try
		{
			if (player != null)
			{
				if (currentTrack == track)
				{
					if (player.getState() != Player.STARTED)
						player.start();
					return;
				}
			}
			stop();
			player = createPlayer(midiPaths[track]);
			if (player != null)
			{
				currentTrack = track;
				player.realize();
				player.setLoopCount(-1);
				player.prefetch();
				volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel((volume * volumeScale) / 100);
				player.start();
			}
		}
		catch (Exception exception)
		{
			currentTrack = -1;
			player = null;
		}
	}

	public final void setMode(int newMode)
	{
		// For example 3 becomes 0 and -2 becomes 1, while 0, 1 and 5 pass through.
		if (newMode > 1 && newMode != 5)
			newMode = 0;
		if (newMode < 0)
			newMode = 1;
		if (mode != newMode)
		{
			mode = (byte)newMode;
			if (mode == 1)
				setPaused(false);
			else
			if (mode == 0 || mode == 2)
				setPaused(true);
			else
			if ((mode & 1) != 0)
				stop();
		}
	}

	public final int getMode()
	{
		return mode;
	}

	public MidiMusicPlayer()
	{
		volumeScale = 100;
		volume = 50;
		mode = 1;
		currentTrack = -1;
	}

	private Player player;
	private VolumeControl volumeControl;
	private String midiPaths[] =
	{
		"/0.mid", "/1.mid", "/01.mid", "/02.mid"
	};
	private int volumeScale;
	private int volume;
	public byte mode;
	public int currentTrack;
}
