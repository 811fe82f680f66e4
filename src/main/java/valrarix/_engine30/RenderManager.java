package valrarix._engine30;

import android.opengl.GLES20;

/**
 * Render state of one GL context: its shaders, its textures and the program in use. Reached by the
 * renderer and everything it draws as rm.
 */
public class RenderManager
{
	public ShaderManager shaderManager = new ShaderManager();
	public TextureManager texManager = new TextureManager();

	private ShaderProgram current;

	/**
	 * The program bound last, or null before the first bind of this context.
	 */
	public ShaderProgram program()
	{
		return this.current;
	}

	/**
	 * Rebinding the program in use does nothing, so its enabled attributes stay as they are. A new
	 * program first disables the attributes of the previous one.
	 */
	public void bind(ShaderProgram prog)
	{
		if (prog == this.current)
			return;
		if (this.current != null)
			this.current.unbind();
		this.current = prog;
		GLES20.glUseProgram(prog.getID());
	}

	/**
	 * A new context owns none of the old shaders and textures, so they are forgotten, not deleted.
	 */
	void onContextChanged()
	{
		this.shaderManager = new ShaderManager();
		this.texManager = new TextureManager();
		this.current = null;
	}
}
