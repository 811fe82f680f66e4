// Stand-in for the ScoreLoop SDK's Score (com.scoreloop.client.android.core.model).
package com.scoreloop.client.android.core.model;

import java.util.Date;
import java.util.Map;

/**
 * Drops the constructor's context map, which ScoreLoop's own Score keeps.
 */
public class Score
{
	private final Double result;
	private Integer mode = 0;
	private User user;
	private Date date;

	public Score(Double result, Map<String, Object> context)
	{
		this.result = result;
	}

	public Double getResult()
	{
		return result;
	}

	public Integer getMode()
	{
		return mode;
	}

	public void setMode(Integer mode)
	{
		this.mode = mode;
	}

	public User getUser()
	{
		return user;
	}

	public Date getDate()
	{
		return date;
	}

	public void submitted(User user)
	{
		this.user = user;
		this.date = new Date();
	}
}
