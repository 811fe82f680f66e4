// Stand-in for the ScoreLoop SDK's Achievement (com.scoreloop.client.android.core.model): an award
// and whether the user has it.
package com.scoreloop.client.android.core.model;

import java.util.Date;

public class Achievement
{
	private final Award award;
	private Date date;
	private boolean needsSubmit = false;

	public Achievement(Award award)
	{
		this.award = award;
	}

	public Award getAward()
	{
		return award;
	}

	public String getIdentifier()
	{
		return award.getIdentifier();
	}

	public void setAchieved()
	{
		if (date == null)
		{
			date = new Date();
			needsSubmit = true;
		}
	}

	public boolean isAchieved()
	{
		return date != null;
	}

	public Date getDate()
	{
		return date;
	}

	public boolean needsSubmit()
	{
		return needsSubmit;
	}

	public void submitted()
	{
		needsSubmit = false;
	}
}
