// Stand-in for the OUYA ODK's PurchaseResult (tv.ouya.console.api). The stand-in store completes
// no purchase, so it never makes one.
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
