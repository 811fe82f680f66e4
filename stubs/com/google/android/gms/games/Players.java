// Stand-in for Play Games' Players API (com.google.android.gms.games).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players
{
	Player getCurrentPlayer(GoogleApiClient client);
}
