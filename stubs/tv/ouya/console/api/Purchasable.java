// Stand-in for the OUYA ODK's Purchasable (tv.ouya.console.api): a product to buy.
package tv.ouya.console.api;

public class Purchasable
{
	private final String productId;

	public Purchasable(String productId)
	{
		this.productId = productId;
	}

	public String getProductId()
	{
		return productId;
	}
}
