// Stand-in for the OUYA ODK's PurchaseResult (tv.ouya.console.api). The stand-in store makes one
// only for a purchase that a test has told it to hold.
package tv.ouya.console.api;

public class PurchaseResult
{
	private final String productIdentifier;

	public PurchaseResult(String productIdentifier)
	{
		this.productIdentifier = productIdentifier;
	}

	public String getProductIdentifier()
	{
		return productIdentifier;
	}
}
