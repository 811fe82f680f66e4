package valrarix._engine30;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Engine helpers: native-order direct buffers for GL, float conversion, triangle sorting and
 * ringtone installation.
 */
public final class Utility
{
	public static ByteBuffer newByteBuffer(int bytes)
	{
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer newFloatBuffer(int count)
	{
		return newByteBuffer(count * 4).asFloatBuffer();
	}

	public static IntBuffer newIntBuffer(int count)
	{
		return newByteBuffer(count * 4).asIntBuffer();
	}

	public static ShortBuffer newShortBuffer(int count)
	{
		return newByteBuffer(count * 2).asShortBuffer();
	}

	/**
	 * Relative put of count values from src[srcOffset]; the caller rewinds dst.
	 */
	public static void putArrayToBuffer(float[] src, int srcOffset, FloatBuffer dst, int count)
	{
		dst.put(src, srcOffset, count);
	}

	public static void putArrayToBuffer(short[] src, int srcOffset, ShortBuffer dst, int count)
	{
		dst.put(src, srcOffset, count);
	}

	public static float clamp(float value, float min, float max)
	{
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * True when triangle a lies lower than triangle b on the axis (0 x, 1 y, 2 z), judged by the
	 * centroid in frame 0; sorting by swapping on true puts high values first.
	 */
	public static boolean compareTriangleOnAxis(Mesh.Data data, int axis, int a, int b)
	{
		return triangleCenter(data, axis, a) < triangleCenter(data, axis, b);
	}

	private static float triangleCenter(Mesh.Data data, int axis, int triangle)
	{
		float sum = 0;
		for (int i = 0; i < 3; i++)
			sum += data.positions[data.indices[triangle * 3 + i] * 3 + axis];
		return sum / 3;
	}

	/**
	 * IEEE half float bits of value: rounded to nearest, overflow to infinity, tiny values to
	 * subnormals or zero.
	 */
	public static short convertFloat32toFloat16(float value)
	{
		int bits = Float.floatToIntBits(value);
		int sign = (bits >>> 16) & 0x8000;
		int exp = ((bits >>> 23) & 0xff) - 127 + 15;
		int mant = bits & 0x7fffff;
		if (exp >= 31)
			return (short) (sign | 0x7c00 | ((((bits >>> 23) & 0xff) == 0xff && mant != 0) ? 0x200 : 0));
		if (exp <= 0)
		{
			if (exp < -10)
				return (short) sign;
			mant |= 0x800000;
			int shift = 14 - exp;
			return (short) (sign | ((mant + (1 << (shift - 1))) >> shift));
		}
		return (short) (sign + (exp << 10) + ((mant + 0x1000) >> 13));
	}

	/**
	 * Copies the raw resource to fileName in the public ringtones folder and adds it to the media
	 * store as a ringtone titled with the displayName string. Null on failure. From Android 10 the
	 * media store refuses _data, so the entry is made by name and path and the copy written to it.
	 */
	public static Uri installRingtone(Context context, String fileName, int rawResId, int displayNameResId)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, context.getString(displayNameResId));
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
				uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = context.getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
				dir.mkdirs();
				String path = new File(dir, fileName).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				uri = context.getContentResolver().insert(table, values);
				out = new FileOutputStream(path);
			}
			InputStream in = context.getResources().openRawResource(rawResId);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			finally
			{
				in.close();
				out.close();
			}
			return uri;
		}
		catch (Exception e)
		{
			SysLog.writeD("installRingtone failed: " + e);
			return null;
		}
	}

	/**
	 * Makes uri the default ringtone and toasts okMessage, or errorMessage when that fails.
	 */
	public static void setRingtone(Context context, Uri uri, String okMessage, String errorMessage)
	{
		String message = okMessage;
		try
		{
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
		}
		catch (Exception e)
		{
			SysLog.writeD("setRingtone failed: " + e);
			message = errorMessage;
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
