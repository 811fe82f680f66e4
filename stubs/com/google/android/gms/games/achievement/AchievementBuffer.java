// Stand-in for Play Games' AchievementBuffer (com.google.android.gms.games.achievement).
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement>
{
	private final List<Achievement> achievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		this.achievements = new ArrayList<Achievement>(achievements);
	}

	@Override
	public Iterator<Achievement> iterator()
	{
		return achievements.iterator();
	}

	/**
	 * Frees nothing, so the buffer stays readable after release, unlike Play Games buffers, which
	 * are closed by it.
	 */
	public void release()
	{
	}
}
