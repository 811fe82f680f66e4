// Stand-in for the ScoreLoop SDK's Award (com.scoreloop.client.android.core.model).
package com.scoreloop.client.android.core.model;

public class Award
{
	private final String identifier;

	public Award(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}
}
