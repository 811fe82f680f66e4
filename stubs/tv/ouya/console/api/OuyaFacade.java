// Stand-in for the OUYA ODK's OuyaFacade (tv.ouya.console.api): not OUYA hardware unless a test
// says so; the store holds no purchase for this game and completes none, so the game stays unpaid.
// Only a test's own call to setPurchasedProduct (off by default; nothing in the program calls it)
// makes the store hold a purchase of one product: its receipt is then listed and its purchase
// completes. Answers come on the main thread, as the real store's do.
package tv.ouya.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;

public class OuyaFacade
{
	private static boolean runningOnOUYAHardware = false;
	private static final OuyaFacade instance = new OuyaFacade();

	private static String purchasedProduct = null;
	private boolean initialized = false;

	/** For tests only: says whether the device counts as OUYA hardware. */
	public static void setRunningOnOUYASupportedHardware(boolean onOUYA)
	{
		runningOnOUYAHardware = onOUYA;
	}

	/** For tests only: the store holds a purchase of this product; null (the default) holds none. */
	public static void setPurchasedProduct(String productId)
	{
		purchasedProduct = productId;
	}

	public static boolean isRunningOnOUYASupportedHardware(Context context)
	{
		return runningOnOUYAHardware;
	}

	public static OuyaFacade getInstance()
	{
		return instance;
	}

	public void init(Context context, Bundle developerInfo)
	{
		initialized = true;
	}

	public void shutdown()
	{
		initialized = false;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void requestReceipts(Activity activity, final OuyaResponseListener<Collection<Receipt>> listener)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<Receipt> receipts = new ArrayList<Receipt>();
				if (purchasedProduct != null)
					receipts.add(new Receipt(purchasedProduct));
				listener.onSuccess(receipts);
			}
		});
	}

	public void requestPurchase(Activity activity, final Purchasable product, final OuyaResponseListener<PurchaseResult> listener)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (product.getProductId().equals(purchasedProduct))
					listener.onSuccess(new PurchaseResult(product.getProductId()));
				else
					listener.onFailure(-1, "The store cannot complete the purchase of " + product.getProductId(), new Bundle());
			}
		});
	}

	public boolean processActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
