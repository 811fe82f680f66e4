package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Owns EGL for one renderer on its own thread: makes a context current on the view's surface, then
 * draws and swaps frames until paused or finished. The context lives as long as the thread (or
 * until EGL reports it lost); only the window surface follows the view's surface.
 */
public class RendererThread extends Thread
{
	private final BaseRenderer renderer;

	// Requests from the UI thread, guarded by this.
	private EGLUtil.EGLSurfaceHolder surfaceNew;
	private boolean surfaceLost;
	private boolean paused;
	private boolean finished;

	public RendererThread(BaseRenderer renderer)
	{
		super("RendererThread");
		this.renderer = renderer;
	}

	public synchronized void onSurfaceCurrent(EGLUtil.EGLSurfaceHolder holder)
	{
		this.surfaceNew = holder;
		notifyAll();
	}

	/**
	 * Returns once the thread no longer draws to the surface, which the view is about to destroy.
	 */
	public synchronized void onSurfaceDestroyed(EGLUtil.EGLSurfaceHolder holder)
	{
		this.surfaceNew = null;
		this.surfaceLost = true;
		notifyAll();
		while (this.surfaceLost && isAlive() && !this.finished)
		{
			try { wait(); } catch (InterruptedException e) { return; }
		}
	}

	public synchronized void onPause()
	{
		this.paused = true;
	}

	public synchronized void onResume()
	{
		this.paused = false;
		notifyAll();
	}

	/**
	 * Ends the thread, which releases EGL, and waits for it.
	 */
	public void finish()
	{
		synchronized (this)
		{
			this.finished = true;
			notifyAll();
		}
		try { join(); } catch (InterruptedException e) {}
	}

	@Override
	public void run()
	{
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		EGLConfig config = EGLUtil.chooseConfig(display);
		EGLContext context = EGL14.EGL_NO_CONTEXT;
		EGLSurface surface = EGL14.EGL_NO_SURFACE;
		EGLUtil.EGLSurfaceHolder holder = null;
		int width = -1, height = -1;

		try
		{
			while (true)
			{
				EGLUtil.EGLSurfaceHolder attach = null;
				synchronized (this)
				{
					while (true)
					{
						if (this.finished)
							return;
						if (this.surfaceLost)
						{
							surface = releaseSurface(display, surface);
							holder = null;
							this.surfaceLost = false;
							notifyAll();
						}
						attach = this.surfaceNew;
						this.surfaceNew = null;
						if (attach != null || (!this.paused && holder != null))
							break;
						try { wait(); } catch (InterruptedException e) {}
					}
				}

				if (attach != null)
				{
					surface = releaseSurface(display, surface);
					surface = EGL14.eglCreateWindowSurface(display, config, attach.getSurface(), new int[] { EGL14.EGL_NONE }, 0);
					if (surface == EGL14.EGL_NO_SURFACE)
						throw new RuntimeException("RendererThread: no window surface, error 0x" + Integer.toHexString(EGL14.eglGetError()));
					holder = attach;
					width = height = -1;
					boolean created = (context == EGL14.EGL_NO_CONTEXT);
					if (created)
						context = EGLUtil.createContext(display, config);
					EGL14.eglMakeCurrent(display, surface, surface, context);
					if (created)
					{
						if (GL20.gl == null)
							GL20.gl = new GL20();
						this.renderer.onContextChanged();
					}
					continue;
				}

				if (holder.getWidth() != width || holder.getHeight() != height)
				{
					width = holder.getWidth();
					height = holder.getHeight();
					this.renderer.setSize(width, height);
					this.renderer.onSizeChanged();
				}

				this.renderer.onDrawFrame();

				if (!this.renderer.isBufferSwapNeeded())
				{
					// Nothing new was drawn; wait a moment rather than spin.
					try { sleep(1); } catch (InterruptedException e) {}
				}
				else if (!EGL14.eglSwapBuffers(display, surface) && EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST)
				{
					// The context and everything in it are gone: attach the surface again to a new one.
					surface = releaseSurface(display, surface);
					EGL14.eglDestroyContext(display, context);
					context = EGL14.EGL_NO_CONTEXT;
					synchronized (this)
					{
						if (this.surfaceNew == null && !this.surfaceLost)
							this.surfaceNew = holder;
					}
				}
			}
		}
		finally
		{
			releaseSurface(display, surface);
			if (context != EGL14.EGL_NO_CONTEXT)
				EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
			synchronized (this)
			{
				this.finished = true;
				notifyAll();
			}
		}
	}

	private static EGLSurface releaseSurface(EGLDisplay display, EGLSurface surface)
	{
		if (surface != EGL14.EGL_NO_SURFACE)
		{
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
		}
		return EGL14.EGL_NO_SURFACE;
	}
}
