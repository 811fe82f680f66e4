// Stand-in for the OUYA ODK's Receipt (tv.ouya.console.api). The stand-in store holds no
// purchases, so it never hands one out.
package tv.ouya.console.api;

public class Receipt
{
	private final String identifier;

	public Receipt(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}
}
