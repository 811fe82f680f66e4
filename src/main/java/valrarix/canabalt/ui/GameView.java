/*
 * A SurfaceView that holds the game's drawing surface: it takes the full width offered and sets
 * its height from the camera's aspect ratio. It creates one RendererBackend and a RendererThread
 * bound to it, then forwards the host's lifecycle calls to that thread. SurfaceHolder callbacks
 * pass one EGL surface holder, shared for the view's lifetime, to the thread as the surface is
 * created, resized and destroyed. onCreate is the only place the thread is started.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import valrarix._engine30.EGLUtil;
import valrarix._engine30.RendererThread;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererBackend;

public class GameView extends SurfaceView {
	/**
	 * Wraps the Android surface for EGL. The same instance is handed to the thread on every create
	 * and destroy, and it is pointed at each new SurfaceHolder as that holder arrives.
	 */
	private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
	
	private final RendererBackend renderer;
	private final RendererThread rendererThread;
	
	public GameView(Context context) {
		super(context);
		this.renderer = createRendererBackend();
		this.rendererThread = new RendererThread(this.renderer);
		
		this.initialize();
	}
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.renderer = createRendererBackend();
		this.rendererThread = new RendererThread(this.renderer);
		
		this.initialize();
	}
	
	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.renderer = createRendererBackend();
		this.rendererThread = new RendererThread(this.renderer);
		
		this.initialize();
	}
	
	public RendererBackend getRenderer() { return this.renderer; }
	/**
	 * These four calls forward the host's lifecycle to the thread, and the host must make them.
	 */
	public void onCreate() { this.rendererThread.start(); }
	public void onDestroy() { this.rendererThread.finish(); }
	public void onPause() { this.rendererThread.onPause(); }
	public void onResume() { this.rendererThread.onResume(); }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the offered width and ignores the height spec. Height is the width divided by the
		// aspect ratio, rounded by adding 0.5 before truncating: 800 / 1.5 = 533.33, and 533.83
		// truncates to 533.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (width / Global.camera.getAspectRatio() + 0.5F);
		this.setMeasuredDimension(width, height);
	}

	
	private void initialize() {
		// The width comes from the parent, and onMeasure derives the height from it.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		
		SurfaceHolder.Callback callbacks = new SurfaceHolder.Callback() {
			@Override public void surfaceDestroyed(SurfaceHolder holder) { rendererThread.onSurfaceDestroyed(eglSurfaceHolder); }
			// The holder is given the new surface first, so the thread receives a holder that
			// already refers to this surface.
			@Override public void surfaceCreated(SurfaceHolder holder) { eglSurfaceHolder.setSurface(holder); rendererThread.onSurfaceCurrent(eglSurfaceHolder); }
			@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { eglSurfaceHolder.onSurfaceResized(width, height); }
		};
		
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(callbacks);
	}
	
	private RendererBackend createRendererBackend() {
		return new RendererBackend();
	}
}
