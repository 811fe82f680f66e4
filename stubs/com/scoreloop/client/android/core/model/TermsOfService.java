// Stand-in for the ScoreLoop SDK's TermsOfService (com.scoreloop.client.android.core.model).
package com.scoreloop.client.android.core.model;

public class TermsOfService
{
	public enum Status { PENDING, OUTDATED, ACCEPTED, REJECTED }

	private Status status = Status.PENDING;

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}
}
