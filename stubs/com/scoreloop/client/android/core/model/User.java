// Stand-in for the ScoreLoop SDK's User (com.scoreloop.client.android.core.model).
package com.scoreloop.client.android.core.model;

public class User
{
	private final String identifier;
	private final String displayName;

	User(String identifier, String displayName)
	{
		this.identifier = identifier;
		this.displayName = displayName;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
