package valrarix._engine30;

import android.opengl.GLES20;

/**
 * A renderer that a RendererThread drives on the thread owning its GL context. rm exists from
 * construction on, so subclasses may use it in their field initializers.
 */
public abstract class BaseRenderer
{
	protected final RenderManager rm = new RenderManager();

	private int width, height;

	/**
	 * Draws one frame. The thread swaps buffers afterwards when isBufferSwapNeeded says so.
	 */
	public abstract void onDrawFrame();

	/**
	 * Runs after a context has been created or re-created and made current. The shaders and
	 * textures of an earlier context are gone, so rm starts out empty.
	 */
	public void onContextChanged()
	{
		this.rm.onContextChanged();
	}

	/**
	 * Runs after the surface size changed, and once after each new surface; the viewport covers the
	 * whole surface.
	 */
	public void onSizeChanged()
	{
		GLES20.glViewport(0, 0, this.width, this.height);
	}

	/**
	 * False when the last onDrawFrame drew nothing, so the previous frame stays on screen.
	 */
	public boolean isBufferSwapNeeded()
	{
		return true;
	}

	void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
