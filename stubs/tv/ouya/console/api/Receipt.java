// Stand-in for the OUYA ODK's Receipt (tv.ouya.console.api). The stand-in store hands one out only
// for a purchase that a test has told it to hold.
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
