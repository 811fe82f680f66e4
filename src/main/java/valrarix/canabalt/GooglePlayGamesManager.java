package valrarix.canabalt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import valrarix.canabalt.engine.AchievementManager;
import valrarix.canabalt.engine.AchievementManagerGooglePlayGames;
import valrarix.canabalt.engine.Global;

/**
 * Single static manager for the Google Play Games connection. The loadInProgress,
 * signInInProgress, startInProgress and settingsInProgress flags mark which operation owns the
 * current connect attempt; the connection callbacks and the finish methods clear them.
 */
public class GooglePlayGamesManager
{
	public static interface OnLoadCompleteListener
	{
		public void onLoadComplete();
	}

	public static interface OnSignInCompleteListener
	{
		public void onSignInComplete();
	}

	// Intent request codes:
	// This is the request code passed to the ActivityResult and used when we start an intent to resolve connection results.
	private static final int REQUESTCODE_RESOLVE = 9001;

	/**
	 * Used by doShowSettings; handled in the settings branch of onActivityResult.
	 */
	private static final int REQUESTCODE_SETTINGS = 9002;

	/**
	 * Results with this code are only logged.
	 */
	private static final int REQUESTCODE_UNUSED = 9003;

	// thread used to save preferences
	// in classes created once and used forever, we can defer saving preferences to another thread to avoid delays in the main thread
	private static class SaveThread extends Thread
	{
		public SaveThread()
		{
			this.setName(this.getClass().getName());
			this.setPriority(MIN_PRIORITY);
		}

		private final Object saveRequestEvent = new Object();
		private boolean saveRequested = false;

		/**
		 * Wakes the thread only. The value written is whatever signedIn holds when saveInternal
		 * runs, not its value at the time of this call.
		 */
		public void save()
		{
			// the event object is used as the signal for requesting a save
			synchronized (saveRequestEvent)
			{
				saveRequested = true;
				saveRequestEvent.notifyAll();
			}
		}

		@Override
		public void run()
		{
			// The thread never exits. An interrupt is swallowed and still leads to a save.
			while (true)
			{
				// wait for a save request
				synchronized (saveRequestEvent)
				{
					if (!saveRequested)
					{
						try
						{
							saveRequestEvent.wait();
						}
						catch (InterruptedException exception)
						{
							// no-op
						}
					}
					saveRequested = false;
				}

				// do the actual saving
				saveInternal();
			}
		}

		@SuppressLint("NewApi")
		private static void saveInternal()
		{
			SharedPreferences prefs;
			prefs = Global.context.getSharedPreferences(PREF_GOOGLEPLAYGAMES, Context.MODE_PRIVATE);

			SharedPreferences.Editor prefsEditor;
			prefsEditor = prefs.edit();

			prefsEditor.putBoolean(PREF_GOOGLEPLAYGAMES_SIGNED_IN_KEY, signedIn);

			// use whichever apply function the platform supports
			if (android.os.Build.VERSION.SDK_INT < 9)
			{
				// platforms before android 2.3 (api level 9) will use the synchronous edit function
				prefsEditor.commit();
			}
			else
			{
				// platforms after android 2.3 (api level 9) will use the options including the asynchronous edit function
				prefsEditor.apply();
			}
		}
	}

	// thread used to save the sign in state to local storage
	private static final SaveThread saveThread = new SaveThread();
	/**
	 * Started when the class loads, so save() is always backed by a running thread.
	 */
	static
	{
		saveThread.start();
	}

	// Preference/key names for storing local values
	private static final String PREF_GOOGLEPLAYGAMES = "googleplaygames";
	private static final String PREF_GOOGLEPLAYGAMES_SIGNED_IN_KEY = "googleplaygames_signedin";

	private static boolean googlePlayGamesEnabled = false;
	private static boolean signedIn = false;
	private static GoogleApiClient gamesClient = null;
	private static ConnectionResult signInConnectionResult = null;

	// the gameActivity provides the context necessary for google to sign in/out
	private static Activity gameActivity = null;
	private static final Object gameActivityLock = new Object();

	public static boolean getGooglePlayGamesEnabled()
	{
		return googlePlayGamesEnabled;
	}

	public static boolean isSignedIn()
	{
		return signedIn;
	}

	public static com.google.android.gms.games.Player getCurrentPlayer()
	{
		if (googlePlayGamesEnabled)
		{
			if (signedIn)
			{
				// Returns null unless services are enabled and signedIn is set.
				return Games.Players.getCurrentPlayer(gamesClient);
			}
		}

		return null;
	}

	// attempts to load Google Games and restores the last sign in state if possible
	// can be called multiple times BUT will not trigger multiple load operations
	private static boolean loadInProgress = false;
	private static OnLoadCompleteListener onLoadCompleteListener = null;

	/**
	 * If a load is already running, the new listener is called at once and dropped; the running
	 * load keeps its original listener. With no saved sign-in, the load finishes before this
	 * method returns, so the listener runs synchronously.
	 */
	public static void load(Activity activity, OnLoadCompleteListener listener)
	{
		// if a load is already in progress, don't start another one
		if (loadInProgress)
		{
			// just invoke the listener right away
			if (listener != null)
			{
				listener.onLoadComplete();
			}
		}
		else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(Global.context) != ConnectionResult.SUCCESS)
		{
			// if google play doesn't exist/doesn't work on this device, don't do anything
			googlePlayGamesEnabled = false;
			Log.d("CanabaltEngine", "Google Games not supported on this device");

			// invoke listener right away
			if (listener != null)
			{
				listener.onLoadComplete();
			}
		}
		else
		{
			// disconnect from any existing client
			if (gamesClient != null)
			{
				if (gamesClient.isConnected())
				{
					gamesClient.disconnect();
				}

				gamesClient = null;
			}

			Log.d("CanabaltEngine", "Loading Google Games. Supported on this device");

			// at this point services are available, so we do our initial load process. this might require us to connect though
			googlePlayGamesEnabled = true;
			// Cleared until onConnected proves the restored sign-in, so other calls treat the
			// player as signed out meanwhile.
			signedIn = false;

			// Set before connect() so the connection callbacks see the load as the operation in
			// progress.
			loadInProgress = true;
			onLoadCompleteListener = listener;

			// set the game activity reference - needed to connect the client
			synchronized (gameActivityLock)
			{
				gameActivity = activity;
			}

			// build the client and attempt to connect to restore the previous signed-in state
			signInConnectionResult = null;
			gamesClient = createGamesClient(activity);

			// read the persisted flags...
			boolean prefSignedIn;
			SharedPreferences prefs;
			prefs = Global.context.getSharedPreferences(PREF_GOOGLEPLAYGAMES, Context.MODE_PRIVATE);
			prefSignedIn = prefs.getBoolean(PREF_GOOGLEPLAYGAMES_SIGNED_IN_KEY, false);

			// Only reconnects automatically if the player was signed in last time; otherwise
			// sign-in waits for an explicit doSignIn.
			if (prefSignedIn)
			{
				// we were signed in before, so this is a valid approach. otherwise, let's leave sign in until the user actually asks to do it
				Log.d("CanabaltEngine", "Preferences say Google Games was signed in previously");
				gamesClient.connect();
			}
			else
			{
				// there's no point in trying to reconnect so let's finish here
				Log.d("CanabaltEngine", "Successfully loaded Google Games, did not connect");
				finishLoading();
			}
		}
	}

	// signals the manager to connect!
	private static boolean startInProgress = false;

	public static void onStart(Activity activity)
	{
		if (googlePlayGamesEnabled)
		{
			// @formatter:off
			// we should connect if:
			//		we know we are signed in already.
			//		load, sign in, start and settings are not in progress.
			//		we aren't already connected.
			// @formatter:on

			// check if we should set our internal activity reference
			// non-reentrant synchronized block - minimize time holding lock
			boolean activityUpdated = false;
			// Compares and swaps under the lock so resolve and dialog code reading gameActivity
			// sees either the old or the new activity.
			synchronized (gameActivityLock)
			{
				if (gameActivity != activity)
				{
					gameActivity = activity;
					activityUpdated = true;
				}
			}

			// recreate the client for the new activity
			if (activityUpdated)
			{
				if ((gamesClient != null) && gamesClient.isConnected())
				{
					gamesClient.disconnect();
				}
				gamesClient = createGamesClient(activity);
			}

			// Reconnects only a player who was signed in and is not connected, and only when no
			// other operation owns the connection.
			if (signedIn)
			{
				if ((!startInProgress) && (!loadInProgress) && (!signInInProgress) && (!settingsInProgress))
				{
					if (!gamesClient.isConnected())
					{
						Log.d("CanabaltEngine", "Activity start, trying to sign in to Google Games");

						startInProgress = true;
						gamesClient.connect();
					}
				}
			}
		}
	}

	public static void onStop(Activity activity)
	{
		// An older activity stopping after a newer one has started leaves the newer one's client
		// connected.
		if (googlePlayGamesEnabled && (gameActivity == activity))
		{
			// Leaves signedIn untouched, so the next onStart reconnects the same player.
			if ((!loadInProgress) && (!signInInProgress) && (!startInProgress))
			{
				Log.d("CanabaltEngine", "Activity stop, sign out of Google Games");

				// we don't stop in these conditions:
				//		load is in progress.
				//		sign in is in progress.
				//		start is in progress.

				if (gamesClient.isConnected())
				{
					gamesClient.disconnect();
				}
			}
		}
	}

	public static void onDestroy(Activity activity)
	{
		// disconnect when the current activity is destroyed; an older one leaves the newer one's
		// reference and client alone
		synchronized (gameActivityLock)
		{
			if (gameActivity != activity)
			{
				return;
			}
			gameActivity = null;
		}

		if (gamesClient != null)
		{
			if (gamesClient.isConnected())
			{
				gamesClient.disconnect();
			}
		}
	}

	// flag used to track whether a sign in is in progress
	private static boolean signInInProgress = false;
	private static OnSignInCompleteListener onSignInCompleteListener = null;

	// dialog that can be used to keep the user busy with a loading image
	// it is shown while signing in and resolving connection results
	private static Dialog signingInDialog = null;

	// starts a sign in; the listener is called once it is done
	public static void doSignIn(Activity signInActivity, OnSignInCompleteListener listener)
	{
		if (signedIn)
		{
			if (listener != null)
			{
				listener.onSignInComplete();
			}
		}
		else if (!signInInProgress)
		{
			// be sure to clear this first
			if (signingInDialog != null)
			{
				signingInDialog.dismiss();
				signingInDialog = null;
			}

			signInInProgress = true;
			onSignInCompleteListener = listener;

			// With services unavailable, the listener still runs, but signedIn stays false.
			if (!googlePlayGamesEnabled)
			{
				// if google games is not available, we should just finish here
				finishSigningIn();
			}
			else
			{
				// if we have an unresolved connection result, try to resolve it
				if (signInConnectionResult != null)
				{
					Log.d("CanabaltEngine", "New sign in attempt, existing connection result unresolved");

					Activity activity = gameActivity;
					if (activity != null)
					{
						signingInDialog = ProgressDialog.show(activity, "", Global.context.getString(R.string.googleplaygames_signingin), true);
					}

					resolveConnectionResult();
				}
				else
				{
					// since load is not in the progress, let's try this call to first initiate and then maybe onConnected..onConnectionFailed will fire
					gamesClient.connect();
				}
			}
		}
	}

	// finished loading, so we should signal it to the callback
	// the callback is removed and does not trigger repeat runs
	private static void finishLoading()
	{
		if (loadInProgress)
		{
			loadInProgress = false;

			if (onLoadCompleteListener != null)
			{
				onLoadCompleteListener.onLoadComplete();
				onLoadCompleteListener = null;
			}

			if (signingInDialog != null)
			{
				signingInDialog.dismiss();
				signingInDialog = null;
			}
		}
	}

	private static void finishSigningIn()
	{
		if (signInInProgress)
		{
			signInInProgress = false;

			if (onSignInCompleteListener != null)
			{
				onSignInCompleteListener.onSignInComplete();
				onSignInCompleteListener = null;
			}

			if (signingInDialog != null)
			{
				signingInDialog.dismiss();
				signingInDialog = null;
			}
		}
	}

	private static void finishStarting()
	{
		if (startInProgress)
		{
			startInProgress = false;

			if (signingInDialog != null)
			{
				signingInDialog.dismiss();
				signingInDialog = null;
			}
		}
	}

	// load, sign in, and start use the same connection points, so we wrap common functions for them
	// ENSURE THESE ARE ONLY CALLED BY THE GOOGLE PLAY GAMES CONNECTION CALLBACKS!!!
	private static class GooglePlayGamesConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
	{
		@Override
		public void onConnected(Bundle connectionHint)
		{
			if (loadInProgress)
			{
				Log.d("CanabaltEngine", "Successfully loaded and connected to Google Games");
			}

			// Any successful connect counts as signed in and is persisted, whichever operation
			// started it.
			signedIn = true;
			saveThread.save();

			if (signInInProgress)
			{
				Log.d("CanabaltEngine", "Sign in successful!");

				// The dialog stays up until the achievements have loaded, because finishSigningIn
				// is deferred until then.
				if (signingInDialog == null)
				{
					Activity activity = gameActivity;
					if (activity != null)
					{
						signingInDialog = ProgressDialog.show(activity, "", Global.context.getString(R.string.googleplaygames_signingin), true);
					}
				}

				// switch to the google play games profile
				ProfileManager.activateGooglePlayGamesProfile();

				AchievementManagerGooglePlayGames.load(new AchievementManager.LoadCompleteListener()
				{
					@Override
					public void onLoadComplete()
					{
						finishSigningIn();
					}
				});
			}

			// finish whatever is left from load and launching
			finishLoading();
			finishStarting();

			settingsSignOutInProgress = false;
		}

		@Override
		public void onConnectionSuspended(int cause)
		{
			// no resolving here, whatever was in progress just reports back

			if (loadInProgress)
			{
				Log.d("CanabaltEngine", "Disconnected while loading Google Games");
			}

			if (signInInProgress)
			{
				Log.d("CanabaltEngine", "Disconnected while signing in");
			}

			// A suspension during normal play or an onStart reconnect keeps signedIn, so the next
			// onStart tries again.
			if (loadInProgress || signInInProgress || settingsSignOutInProgress)
			{
				// disconnected while loading, signing in or signing out from the settings, so we're not signed in
				signedIn = false;
				saveThread.save();
			}

			// cancel any pending achievement and score loads
			AchievementManagerGooglePlayGames.cancel();
			ScoreManagerGooglePlayGames.cancel();

			// finish whatever is left from load and starting
			finishLoading();
			finishSigningIn();
			finishStarting();

			settingsSignOutInProgress = false;
		}
	}

	// ENSURE THESE ARE ONLY CALLED BY THE GOOGLE PLAY GAMES CONNECTION CALLBACKS!!!
	private static class GooglePlayGamesConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
	{
		@Override
		public void onConnectionFailed(ConnectionResult result)
		{
			// Cached even when nothing is in progress, so a later doSignIn can resolve it.
			signInConnectionResult = result;

			if (signInInProgress)
			{
				if (signInConnectionResult != null)
				{
					Log.d("CanabaltEngine", "Sign in connection failed, got result [" + signInConnectionResult.getErrorCode() + "]");
				}
				else
				{
					Log.d("CanabaltEngine", "Sign in connection failed, no result given");
				}
			}

			// do automatic resolve actions for these conditions
			if (loadInProgress || signInInProgress || startInProgress)
			{
				if (signingInDialog == null)
				{
					Activity activity = gameActivity;
					if (activity != null)
					{
						signingInDialog = ProgressDialog.show(activity, "", Global.context.getString(R.string.googleplaygames_signingin), true);
					}
				}

				resolveConnectionResult();
			}

			// if we failed, we cannot be signed in
			if ((!loadInProgress) && (!signInInProgress) && (!startInProgress))
			{
				signedIn = false;
				saveThread.save();
			}

			// cancel this, all conditions are done with it trying to resolve
			settingsSignOutInProgress = false;
		}
	}

	public static boolean doUnlockAchievement(String achievementID)
	{
		boolean okay = false;

		// Requires both the flag and a live connection; returns false otherwise.
		if (signedIn)
		{
			if (gamesClient.isConnected())
			{
				Games.Achievements.unlock(gamesClient, achievementID);
				okay = true;
			}
		}

		return okay;
	}

	public static void doLoadAchievements(ResultCallback<Achievements.LoadAchievementsResult> listener)
	{
		// Checks only signedIn, not isConnected.
		if (signedIn)
		{
			Log.d("CanabaltEngine", "Attempting to load achievements");

			PendingResult<Achievements.LoadAchievementsResult> pendingResult;
			pendingResult = Games.Achievements.load(gamesClient, false);
			pendingResult.setResultCallback(listener);
		}
		else
		{
			// not signed in, so report a failed result
			Log.d("CanabaltEngine", "Can't load achievements, not signed in");

			// create a result object that is failed, and return it
			Achievements.LoadAchievementsResult result;
			result = new Achievements.LoadAchievementsResult()
			{
				@Override
				public Status getStatus()
				{
					return new Status(1);
				}

				@Override
				public void release()
				{

				}

				@Override
				public AchievementBuffer getAchievements()
				{
					return null;
				}
			};

			listener.onResult(result);
		}
	}

	public static boolean doSubmitScore(String leaderboardID, int distance)
	{
		// Returns false when signed out or disconnected.
		if (signedIn)
		{
			if (gamesClient.isConnected())
			{
				Games.Leaderboards.submitScore(gamesClient, leaderboardID, distance);
				return true;
			}
		}

		return false;
	}

	public static void doLoadLeaderboard(String leaderboardID, int timeSpan, int leaderboardCollection, ResultCallback<Leaderboards.LoadScoresResult> listener)
	{
		if (signedIn)
		{
			Log.d("CanabaltEngine", "Attempting to load leaderboard [" + leaderboardID + "], time period [" + timeSpan + "], collection [" + leaderboardCollection + "]");

			PendingResult<Leaderboards.LoadScoresResult> pendingResult;
			// Loads at most 25 top scores.
			pendingResult = Games.Leaderboards.loadTopScores(gamesClient, leaderboardID, timeSpan, leaderboardCollection, 25);
			pendingResult.setResultCallback(listener);
		}
		else
		{
			Log.d("CanabaltEngine", "Failed to load leaderboard, not signed in.");

			// create a result object that is failed, and return it
			Leaderboards.LoadScoresResult result;
			result = new Leaderboards.LoadScoresResult()
			{
				@Override
				public Status getStatus()
				{
					return new Status(1);
				}

				@Override
				public void release()
				{

				}

				@Override
				public Leaderboard getLeaderboard()
				{
					return null;
				}

				@Override
				public LeaderboardScoreBuffer getScores()
				{
					return null;
				}
			};

			listener.onResult(result);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (REQUESTCODE_RESOLVE == requestCode)
		{
			// resolve requests prioritize result codes!!! they can be triggered from load, sign in, and start though.

			// result codes:
			// -1 = RESULT_OK			resolved passed
			// 0 = RESULT_CANCELED		user could not resolve it + gave up

			if (Activity.RESULT_OK == resultCode)
			{
				// the user successfully addressed in the request.
				// try to connect again...
				Log.d("CanabaltEngine", "Resolved issue, connecting again!");

				gamesClient.connect();
			}
			else if (Activity.RESULT_CANCELED == resultCode)
			{
				// the user refused the action that we asked them for. you cannot force this action to work then.

				signInConnectionResult = null;
				Log.d("CanabaltEngine", "User canceled resolution, so we're done");

				finishLoading();
				finishSigningIn();
				finishStarting();
			}
			else
			{
				// we definitely did not get what we wanted.

				if (signInConnectionResult != null)
				{
					Log.d("CanabaltEngine", "Unknown resolve response [" + resultCode + "], connection result [" + signInConnectionResult.getErrorCode() + "] still exists");
				}
				else
				{
					Log.d("CanabaltEngine", "Unknown resolve response [" + resultCode + "], no connection result either, done");
				}

				finishLoading();
				finishSigningIn();
				finishStarting();
			}
		}
		else if (REQUESTCODE_SETTINGS == requestCode)
		{
			// plugin returns control with this result:
			// GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED			we HAVE to sign back in>>usually occurs when you signed out of your google account
			// but all this code needs to do is update our boolean flags to reflect the result of the settings

			Log.d("CanabaltEngine", "Returned from settings, result [" + resultCode + "]");

			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
				// user signed out, just disconnect and we're good
				settingsInProgress = false;
				// Cleared and persisted before disconnecting. The flag marks the disconnect as a
				// sign-out for onConnectionSuspended.
				signedIn = false;

				saveThread.save();

				if (gamesClient.isConnected())
				{
					settingsSignOutInProgress = true;
					gamesClient.disconnect();
				}
			}
			else if (settingsInProgress)
			{
				// restart the connection for the activity that launched the settings
				settingsInProgress = false;
				// Hands control back to onStart so the client is rebuilt or reconnected for the
				// activity that opened the settings.
				onStart(settingsActivity);
			}
			else
			{
				settingsInProgress = false;
			}

			// The launching activity is only needed until the settings result is handled.
			settingsActivity = null;
		}
		else if (REQUESTCODE_UNUSED == requestCode)
		{
			// log the result with as much data as possible
			String message = "Activity result, request code [ " + requestCode + "], result code [" + resultCode + "]";
			if (data == null)
			{
				message += ", no intent data";
			}
			else
			{
				message += ", intent data [" + data.toString() + "]";

				Bundle bundle = data.getExtras();
				if (bundle == null)
				{
					// no additional data
				}
				else
				{
					message += ", extras ";

					for (String keyName : bundle.keySet())
					{
						String keyValue = bundle.get(keyName).toString();

						message += "key [" + keyName + "], value [" + keyValue + "], ";
					}
				}
			}

			Log.d("CanabaltEngine", message);
		}
	}

	private static boolean settingsInProgress = false;
	private static Activity settingsActivity = null;

	// set while a sign out from the settings screen disconnects the client
	private static boolean settingsSignOutInProgress = false;

	// when we ask for this, we use a launch intent, and the result
	// is provided via onActivityResult...not going to overcomplicate this with a listener here
	public static void doShowSettings(Activity settingsLaunchActivity)
	{
		if (!settingsInProgress)
		{
			settingsInProgress = true;
			settingsActivity = settingsLaunchActivity;

			settingsLaunchActivity.startActivityForResult(Games.getSettingsIntent(gamesClient), REQUESTCODE_SETTINGS);
		}
	}

	public static void doShowLeaderboards(Activity leaderboardsLaunchActivity)
	{
		// shows the list of all leaderboards
		leaderboardsLaunchActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gamesClient), REQUESTCODE_UNUSED);
	}

	private static GoogleApiClient createGamesClient(Activity activity)
	{
		GoogleApiClient.Builder builder;
		// Each client gets fresh callback objects, but they all act on the shared static flags. A
		// callback from an older client therefore affects whichever operation is currently in
		// progress.
		builder = new GoogleApiClient.Builder(activity, new GooglePlayGamesConnectionCallbacks(), new GooglePlayGamesConnectionFailedListener());
		builder.addApi(Games.API);
		builder.addScope(Games.SCOPE_GAMES);

		// popups appear at the top center of the screen
		builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		return builder.build();
	}

	// tries to resolve the cached connection result, or gives up and finishes whatever is in progress
	private static void resolveConnectionResult()
	{
		Activity activity;
		activity = gameActivity;

		Log.d("CanabaltEngine", "GooglePlayGamesManager.resolveConnectionResult: trying to resolve result: " + signInConnectionResult);

		// A resolution needs an activity to start from. Without one, or without a resolution, the
		// pending operations are finished as they stand.
		if (signInConnectionResult.hasResolution() && (activity != null))
		{
			// try to start a resolution activity. this usually takes care of failed connections. the contract is onActivityResult.
			Log.d("CanabaltEngine", "GooglePlayGamesManager: result has resolution. Starting it.");

			try
			{
				// we call this to get a chance to resolve the connection
				signInConnectionResult.startResolutionForResult(activity, REQUESTCODE_RESOLVE);
			}
			catch (IntentSender.SendIntentException exception)
			{
				// at least log it
				Log.d("CanabaltEngine", "GooglePlayGamesManager: SendIntentException.");

				// exception data is not interpretable or specific, so the action always would be reconnecting the gamesClient
				gamesClient.connect();
			}
		}
		else
		{
			// we can't resolve. we'll have to leave this in an error state and ignore the problem
			Log.d("CanabaltEngine", "GooglePlayGamesManager: resolveConnectionResult: result has no resolution. Giving up.");

			if (signInConnectionResult != null)
			{
				Log.d("CanabaltEngine", "Connection result error code is [" + signInConnectionResult.getErrorCode() + "]");
			}

			// finish whatever is left from load and launching
			finishLoading();
			finishSigningIn();
			finishStarting();
		}
	}
}
