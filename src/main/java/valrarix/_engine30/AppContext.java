package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The application Context for engine code, with resource and asset access by name.
 */
public final class AppContext
{
	private static Context context;

	public static void setContext(Context c)
	{
		context = c;
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Id of the resource name of the given type ("raw", "drawable"...) in the app package; 0 if none.
	 */
	public static int getResourceID(String name, String type)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Opens raw resource name; throws Resources.NotFoundException when there is none.
	 */
	public static InputStream openResourceRaw(String name) throws Resources.NotFoundException
	{
		return context.getResources().openRawResource(getResourceID(name, "raw"));
	}

	public static InputStream openAsset(String name) throws IOException
	{
		return context.getAssets().open(name);
	}

	/**
	 * The whole asset in a buffer, or null when it cannot be read.
	 */
	public static ByteBuffer mapAsset(String name)
	{
		try
		{
			InputStream in = openAsset(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return ByteBuffer.wrap(out.toByteArray());
		}
		catch (IOException e)
		{
			SysLog.writeD("mapAsset " + name + ": " + e);
			return null;
		}
	}
}
