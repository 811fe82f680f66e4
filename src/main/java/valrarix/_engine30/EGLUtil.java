package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.view.SurfaceHolder;

/**
 * EGL setup for the render thread, and the holder through which a view hands that thread its
 * surface.
 */
public final class EGLUtil
{
	/**
	 * The view's surface and its size, written on the UI thread and read on the render thread.
	 */
	public static class EGLSurfaceHolder
	{
		private SurfaceHolder surface;
		private int width, height;

		public synchronized void setSurface(SurfaceHolder surface)
		{
			this.surface = surface;
		}

		public synchronized void onSurfaceResized(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		synchronized SurfaceHolder getSurface()
		{
			return this.surface;
		}

		synchronized int getWidth()
		{
			return this.width;
		}

		synchronized int getHeight()
		{
			return this.height;
		}
	}

	/**
	 * The first window config that renders OpenGL ES 2.0 with at least RGB 565 and a 16-bit depth
	 * buffer.
	 */
	static EGLConfig chooseConfig(EGLDisplay display)
	{
		int[] attribs = {
			EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5, EGL14.EGL_DEPTH_SIZE, 16,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
			EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1)
			throw new RuntimeException("EGLUtil: no config, error 0x" + Integer.toHexString(EGL14.eglGetError()));
		return configs[0];
	}

	static EGLContext createContext(EGLDisplay display, EGLConfig config)
	{
		int[] attribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attribs, 0);
		if (context == EGL14.EGL_NO_CONTEXT)
			throw new RuntimeException("EGLUtil: no context, error 0x" + Integer.toHexString(EGL14.eglGetError()));
		return context;
	}
}
