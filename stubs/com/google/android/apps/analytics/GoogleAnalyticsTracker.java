// Stand-in for the old analytics tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker):
// the one tracker; nothing is sent anywhere.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return instance;
	}
}
