/*
 * Connects the game to the OUYA store and controllers. The constructor passes the developer ID,
 * store credentials, the single product ID and an optional public key to OuyaFacade, and restores
 * a purchase flag cached encrypted in shared preferences. It then asks the store for receipts on a
 * background thread, unless the cache already says purchased, and calls the startup callback when
 * done. The receipt check and purchase both record results through setIsPurchased, which updates
 * isPurchased and saves it again. The key handlers sort buttons into a left group and a right
 * group, or sort by player number when getControllerByPlayer(1) returns a controller.
 */
package valrarix.canabalt.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;
import valrarix.canabalt.ProfileManager;

import java.nio.ByteBuffer;
import java.util.Collection;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.PurchaseResult;
import tv.ouya.console.api.Receipt;

@TargetApi(14)
public class PlatformOuya extends Platform {
	/**
	 * The order matters: cryptoKey is read before the cached flag is decrypted, and facade.init
	 * runs before the background thread calls requestReceipts. onStartupComplete is called from
	 * that background thread, not from the caller's thread.
	 */
	public PlatformOuya(PlatformStartupCallback onSetup) {
		super(null);
		Context ctx = AppContext.getContext();

		// Cache the value used for encryption
		cryptoKey = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Developer ID, public key, and content definitions
		Bundle gameData = new Bundle();
		gameData.putString("tv.ouya.developer_id", DEVELOPER_ID);
		gameData.putString("com.xiaomi.app_id", CONTENT_XIAOMI_APP_ID);
		gameData.putString("com.xiaomi.app_key", CONTENT_XIAOMI_APP_KEY);
		String[] productIdentifiers = {CANABALT_FULL_VERSION_ID};
		gameData.putStringArray("tv.ouya.product_id_list", productIdentifiers);
		// When the asset is missing the public key is left out of gameData, and init still runs
		// with the rest.
		ByteBuffer encryptionKey = AppContext.mapAsset("security/key.der");
		if (encryptionKey != null) {
			// The array is sized from limit() and filled by a relative get, which reads from the
			// buffer's current position.
			byte[] encryptionKeyArray = new byte[encryptionKey.limit()];
			encryptionKey.get(encryptionKeyArray);
			gameData.putByteArray("tv.ouya.developer_public_key", encryptionKeyArray);
		} else {
			SysLog.writeD("PlatformOuya: Unable to load encryption key.");
		}

		// Initialize the OUYA API
		final OuyaFacade facade = OuyaFacade.getInstance();
		facade.init(ctx, gameData);
		OuyaController.init(ctx);

		// Load cached purchase status
		try {
			// An empty value keeps isPurchased false, and so does any exception while reading or
			// decrypting.
			SharedPreferences prefs = getPrefs();
			String cryptedString = prefs.getString(PREF_CANABALT_IS_PURCHASED, "");
			if (!TextUtils.isEmpty(cryptedString)) {
				String clearString = ProfileManager.Crypto.decrypt(cryptoKey, cryptedString);
				// parseBoolean gives true only for "true", ignoring case, so any other decrypted
				// text counts as not purchased.
				isPurchased = Boolean.parseBoolean(clearString);
			}
		} catch (Exception e) {}

		// Switch to background thread to query purchase status
		final PlatformStartupCallback platformStartupCallback = onSetup;
		Thread thread = new Thread() {
			@Override
			public void run() {
				// A cached true skips the store query; otherwise this thread can only turn the
				// flag on, never off.
				if (!isPurchased) {
					Task<Collection<Receipt>> task = new Task<Collection<Receipt>>(5000) {
						@Override
						protected void dispatch(OuyaResponseListener<Collection<Receipt>> listener) {
							facade.requestReceipts(platformStartupCallback.getStartupActivity(), listener);
						}
					};
					task.start();
					// Null when the store cancelled, failed, or gave no answer within 5000 ms.
					Collection<Receipt> receiptlist = task.waitForResult();
					if (receiptlist != null) {
						for (Receipt receipt : receiptlist) {
							// TextUtils.equals accepts a null identifier; the first matching
							// receipt sets and saves the flag and ends the scan.
							if (TextUtils.equals(CANABALT_FULL_VERSION_ID, receipt.getIdentifier())) {
								setIsPurchased(true);
								break;
							}
						}
					}
				}
				// Reached on every path, including a failed or timed-out query.
				platformStartupCallback.onStartupComplete();
			}

			// Turns a callback-based store request into a blocking one. run sends the request,
			// then waits on the task's own monitor for up to timeoutMs for the listener to call
			// finish. waitForResult joins the thread and returns whatever payload was recorded.
			abstract class Task<Type> extends Thread {
				public Task(int timeout) {
					timeoutMs = timeout;
				}

				public Type waitForResult() {
					try {
						join();
					} catch (InterruptedException e) {}
					return result;
				}

				@Override
				public void run() {
					OuyaResponseListener<Type> listener = new OuyaResponseListener<Type>() {
						@Override
						public void onCancel() {
							finish(null);
						}

						@Override
						public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
							finish(null);
						}

						@Override
						public void onSuccess(Type result) {
							finish(result);
						}
					};
					dispatch(listener);
					// wait releases the monitor, so the synchronized finish can run from the
					// callback and wake this thread early.
					synchronized (this) {
						try {
							wait(timeoutMs);
						} catch (InterruptedException e) {}
					}
					// Also set after a timeout, so finish ignores a callback that arrives late.
					finished = true;
				}

				protected abstract void dispatch(OuyaResponseListener<Type> listener);
				/**
				 * Only the first call records a payload and wakes the waiter; any later call
				 * changes nothing.
				 */
				protected synchronized void finish(Type payload) {
					if (!finished) {
						finished = true;
						result = payload;
						notifyAll();
					}
				}

				private final int timeoutMs;
				private Type result = null;
				private boolean finished = false;
			}
		};
		thread.start();
	}

	@Override
	public void shutdown() {
		// Send any necessary shutdown messages to the store
		OuyaFacade facade = OuyaFacade.getInstance();
		facade.shutdown();

		super.shutdown();
	}

	/**
	 * At most one purchase is pending at a time; a call while purchaseInProgress is set, or with a
	 * null callback, does nothing. The outcome arrives later through onPurchaseComplete, and the
	 * method returns false on every path.
	 */
	@Override
	public boolean purchase(final PlatformPurchaseCallback onPurchase) {
		if (!purchaseInProgress && (null != onPurchase)) {
			// Mark additional purchase attempts as invalid while this one is pending
			purchaseInProgress = true;
			// Response handler for the store
			OuyaResponseListener<PurchaseResult> listener = new OuyaResponseListener<PurchaseResult>() {
				@Override
				public void onCancel() {
					Log.e(TAG, "Purchase cancelled");
					finish(false);
				}
				@Override
				public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
					Log.e(TAG, "Purchase failed errorCode=" + errorCode + " errorMessage=" + errorMessage);
					finish(false);
				}
				@Override
				public void onSuccess(PurchaseResult result) {
					// Validate the purchase
					boolean purchaseCompleted = false;
					// A null result leaves the saved flag as it was; a result naming any other
					// product saves false.
					if (null != result) {
						String identifier = result.getProductIdentifier();
						purchaseCompleted = TextUtils.equals(CANABALT_FULL_VERSION_ID, identifier);
						setIsPurchased(purchaseCompleted);
					}
					if (purchaseCompleted) {
						Log.i(TAG, "Purchase success");
					} else {
						Log.e(TAG, "Purchase not found");
					}
					finish(purchaseCompleted);
				}

				// The guard is cleared before the callback runs, so the callback may start another
				// purchase.
				private void finish(boolean purchaseCompleted) {
					purchaseInProgress = false;
					onPurchase.onPurchaseComplete(purchaseCompleted);
				}
			};
			// Start a purchase through the store
			Purchasable purchasable = new Purchasable(CANABALT_FULL_VERSION_ID);
			OuyaFacade facade = OuyaFacade.getInstance();
			facade.requestPurchase(onPurchase.getPurchaseActivity(), purchasable, listener);
		}
		return false;
	}

	@Override
	public boolean isFreeVersion() {
		// Reads the cached or confirmed flag, so the answer can change once the background receipt
		// check finishes.
		return !isPurchased;
	}

	@Override
	public boolean isOnTV() {
		return true;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}

	@Override
	public boolean isPauseKey(KeyEvent event) {
		// B is in neither button group below, so it never counts as a left or right input.
		return KeyEvent.KEYCODE_BUTTON_B == event.getKeyCode();
	}

	/**
	 * When a controller holds player number 1, a known device counts as left only if its player
	 * number is 0, and then any button from either group counts; an unknown device falls back to
	 * the base class. With no such controller, only the left button group counts.
	 */
	@Override
	public boolean isInputKeyLeft(KeyEvent event) {
		// With a second controller connected, decide by player number instead of by button group
		boolean isLeft = false;
		OuyaController player1 = OuyaController.getControllerByPlayer(1);
		if (null != player1) {
			OuyaController controller = OuyaController.getControllerByDeviceId(event.getDeviceId());
			if (null != controller) {
				// The first player (index 0) controls the left side
				if (0 == controller.getPlayerNum()) {
					isLeft = isInputButton(event.getKeyCode());
				}
			} else {
				// Unknown controller, fall back to the default handling
				isLeft = super.isInputKeyLeft(event);
			}
		} else {
			// Single controller, so treat something as left based on common inputs
			isLeft = isInputButtonLeft(event.getKeyCode());
		}
		return isLeft;
	}

	@Override
	public boolean isInputKeyRight(KeyEvent event) {
		// With a second controller connected, decide by player number instead of by button group
		boolean isRight = false;
		OuyaController player1 = OuyaController.getControllerByPlayer(1);
		if (null != player1) {
			OuyaController controller = OuyaController.getControllerByDeviceId(event.getDeviceId());
			if (null != controller) {
				// The second player (index 1) controls the right side, so ignore anything else
				if ((1) == controller.getPlayerNum()) {
					isRight = isInputButton(event.getKeyCode());
				}
			} else {
				// Unknown controller, fall back to the default handling
				isRight = super.isInputKeyRight(event);
			}
		} else {
			// Single controller, so treat something as right based on common inputs
			isRight = isInputButtonRight(event.getKeyCode());
		}
		return isRight;
	}

	@Override
	public boolean isIgnoredKey(KeyEvent event) {
		return KeyEvent.KEYCODE_MENU == event.getKeyCode();
	}

	private static boolean isInputButton(int button) {
		return isInputButtonLeft(button) || isInputButtonRight(button);
	}

	/**
	 * Left group: the D-pad in all four directions, L1, L2 and the left stick click.
	 */
	private static boolean isInputButtonLeft(int button) {
		boolean isTrue;
		switch (button) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				isTrue = true;
				break;
			default:
				isTrue = false;
				break;
		}
		return isTrue;
	}

	/**
	 * Right group: A, X, Y, R1, R2 and the right stick click.
	 */
	private static boolean isInputButtonRight(int button) {
		boolean isTrue;
		switch (button) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				isTrue = true;
				break;
			default:
				isTrue = false;
				break;
		}
		return isTrue;
	}

	/**
	 * Memory is updated first, then the encrypted value is written with a synchronous commit. A
	 * failed save is swallowed and the in-memory flag still stands. Called from the startup thread
	 * and from the purchase listener.
	 */
	private void setIsPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
		// Save the new purchase status to our preferences store (in case we can't get a response to the receipt query)
		try {
			SharedPreferences prefs = getPrefs();
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String clearString = String.valueOf(this.isPurchased);
			String cryptedString = ProfileManager.Crypto.encrypt(cryptoKey, clearString);
			prefsEditor.putString(PREF_CANABALT_IS_PURCHASED, cryptedString);
			prefsEditor.commit();
		} catch (Exception e) {}
	}

	private SharedPreferences getPrefs() {
		return AppContext.getContext().getSharedPreferences("ApplicationPrefs", Context.MODE_MULTI_PROCESS);
	}

	private final String cryptoKey;
	private boolean isPurchased = false;
	private boolean purchaseInProgress = false;

	// OUYA developer ID and Xiaomi content credentials
	private static final String DEVELOPER_ID = "YOUR_OUYA_DEVELOPER_ID";
	private static final String CONTENT_XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
	private static final String CONTENT_XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";
	// The OUYA identifier of the product to purchase
	private static final String CANABALT_FULL_VERSION_ID = "canabalt_full";
	// Where to save the purchase status
	private static final String PREF_CANABALT_IS_PURCHASED = CANABALT_FULL_VERSION_ID;

	private static final String TAG = PlatformOuya.class.getSimpleName();
}
