/*
 * Reports a TV screen without touch; its scan-code translation lives in
 * Platform.translateKeyEvent.
 */
package valrarix.canabalt.engine;

public class PlatformGameStick extends Platform
{
	public PlatformGameStick(Platform.PlatformStartupCallback callback)
	{
		super(callback);
	}
	
	@Override
	public boolean isOnTV()
	{
		return true;
	}
	
	@Override
	public boolean isTouchable()
	{
		return false;
	}
}
