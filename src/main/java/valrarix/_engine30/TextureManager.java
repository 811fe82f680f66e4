package valrarix._engine30;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * GL textures of one context by name, so every material naming a texture shares one copy. A name
 * is the drawable of that name, else the raw resource name + "_ktx" holding a KTX file.
 */
public class TextureManager
{
	private final HashMap<String, Integer> textures = new HashMap<String, Integer>();

	/**
	 * Binds the texture to the active unit. A name that is not loaded binds no texture.
	 */
	public void bindTextureID(String name)
	{
		Integer id = this.textures.get(name);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id == null ? 0 : id);
	}

	/**
	 * Loads the texture once; later calls with a loaded name do nothing, whatever their flags. A
	 * name with no resource throws Resources.NotFoundException.
	 */
	public void loadTextureFromPath(String name, boolean mipmaps, boolean clampToEdge)
	{
		if (this.textures.containsKey(name))
			return;

		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		int wrap = clampToEdge ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		int drawable = AppContext.getResourceID(name, "drawable");
		if (drawable != 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), drawable, options);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
		else
		{
			try
			{
				loadKTX(AppContext.openResourceRaw(name + "_ktx"));
			}
			catch (IOException e)
			{
				throw new RuntimeException("TextureManager: error reading " + name + "_ktx", e);
			}
		}
		if (mipmaps)
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

		this.textures.put(name, id[0]);
	}

	/**
	 * Uploads each mip level of a 2D KTX file to the bound texture: glType 0 marks compressed data,
	 * anything else pixels of glFormat and glType.
	 */
	private static void loadKTX(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
			out.write(chunk, 0, n);
		in.close();

		ByteBuffer ktx = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		if (ktx.getInt(12) != 0x04030201)
			ktx.order(ByteOrder.BIG_ENDIAN);
		int type = ktx.getInt(16), format = ktx.getInt(24), internalFormat = ktx.getInt(28);
		int width = ktx.getInt(36), height = ktx.getInt(40), levels = Math.max(1, ktx.getInt(56));
		int pos = 64 + ktx.getInt(60);

		for (int level = 0; level < levels; level++)
		{
			int size = ktx.getInt(pos);
			ByteBuffer image = Utility.newByteBuffer(size);
			image.put(ktx.array(), pos + 4, size);
			((Buffer) image).position(0);
			if (type == 0)
				GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, internalFormat, width, height, 0, size, image);
			else
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, level, format, width, height, 0, format, type, image);
			// Image data is padded to 4 bytes.
			pos += 4 + ((size + 3) & ~3);
			width = Math.max(1, width / 2);
			height = Math.max(1, height / 2);
		}
	}
}
