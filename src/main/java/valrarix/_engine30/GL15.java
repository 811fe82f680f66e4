package valrarix._engine30;

/**
 * The buffer-object constants introduced with OpenGL 1.5.
 */
public final class GL15
{
	public static final int GL_ARRAY_BUFFER = 34962;
	public static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	public static final int GL_STATIC_DRAW = 35044;
}
