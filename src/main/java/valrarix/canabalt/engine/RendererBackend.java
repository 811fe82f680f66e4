/*
 * Runs one sorted RendererQueue per frame. Draw entries bind their material only when its ID
 * changes; command entries set clear, clear color, depth-write or dither state; every entry is
 * recycled afterwards. setDrawQueue blocks its caller until onDrawFrame has drained the previous
 * queue, using drawQueueNeeded and two locks. onContextChanged rebuilds shader programs and GL
 * state and reloads models and materials.
 */
package valrarix.canabalt.engine;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.GL20;

public class RendererBackend extends BaseRenderer {
	@Override
	public void onDrawFrame() {
		bufferSwapNeeded = false;

		// Free up the submit thread to work on the next frame while we process rendering
		if (drawQueueNeeded) {
			// The last queue was drained and no new one has been installed yet, so wait for the
			// GPU, then wake one blocked setDrawQueue.
			GL20.gl.glFinish();
			synchronized (drawQueueSwapLock) {
				drawQueueSwapLock.notify();
			}
		}

		synchronized (drawQueueLock) {
			RendererInput input;
			// drawQueue is null until the first setDrawQueue; next returns null once the queue is
			// used up.
			while (drawQueue != null && null != (input = drawQueue.next())) {
				// The hooks wrap only frames with at least one entry; an empty frame leaves
				// bufferSwapNeeded false.
				if (!bufferSwapNeeded) renderStart();
				bufferSwapNeeded = true;

				switch (input.getCommand()) {
					case RendererInput.CMD_DRAW: {
						int material = input.getMaterial();
						// Consecutive draws with the same ID skip rebinding, and blended materials
						// turn depth writes off. materialIDCurrent is reset to 0 on context change
						// so the next draw rebinds.
						if (material != materialIDCurrent) {
							materialIDCurrent = material;
							Material mat = Global.materialManager.find(materialIDCurrent);
							state.setBlending(mat.isBlended());
							state.setDepthWrites(!mat.isBlended());
							mat.bind(rm);
						}
						input.drawable.draw(rm, state);
						break;
					}

					case RendererInput.CMD_GL_CLEAR:
						GL20.gl.glClear(input.data);
						break;

					case RendererInput.CMD_GL_CLEARCOLOR:
						int clearColor = input.data;
						// Each 0–255 channel gets a half-step offset: 0 becomes 0.5/255 ≈ 0.002,
						// and 255 becomes 255.5/255 ≈ 1.002, which GL clamps to 1.
						float red = ((float)Color.red(clearColor) + 0.5f) / 255.0f;
						float green = ((float)Color.green(clearColor) + 0.5f) / 255.0f;
						float blue = ((float)Color.blue(clearColor) + 0.5f) / 255.0f;
						float alpha = ((float)Color.alpha(clearColor) + 0.5f) / 255.0f;
						GL20.gl.glClearColor(red, green, blue, alpha);
						break;

					case RendererInput.CMD_GL_DEPTHWRITE: {
						// Only a data value of 1 enables; any other value disables.
						boolean enabled = input.data == 1;
						state.setDepthWrites(enabled);
						break;
					}

					case RendererInput.CMD_GL_DITHER: {
						boolean enabled = input.data == 1;
						state.setDither(enabled);
						break;
					}
				}

				drawQueue.recycle(input);
			}
			if (bufferSwapNeeded) renderStop();
			// Marks the queue as drained so a waiting setDrawQueue can install the next one.
			drawQueueNeeded = true;

			// Unblock the submit thread waiting for the next queue
			synchronized (drawQueueSwapLock) {
				drawQueueSwapLock.notifyAll();
			}
		}
	}

	@Override
	public void onContextChanged() {
		super.onContextChanged();
		rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		rm.shaderManager.createProgram("morph", "morph_vs", "simple_ps");
		rm.shaderManager.createProgram("instance", "instance_vs", "simple_ps");
		rm.shaderManager.createProgram("window", "envmap_vs", "simple_ps");

		// Set some common state
		materialIDCurrent = 0;
		GL20.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		GL20.gl.glDepthFunc(GL10.GL_LEQUAL);
		GL20.gl.glEnable(GL10.GL_DEPTH_TEST);
		GL20.gl.glEnable(GL10.GL_CULL_FACE);
		state.reset();

		// Reload data objects
		Global.modelManager.reload(rm);
		Global.materialManager.reload(rm);
	}

	/**
	 * Blocks until the current queue is drained and checks the flag again after each wakeup; an
	 * interrupt returns without installing the queue.
	 */
	public void setDrawQueue(RendererQueue queue) {
		// Wait for the new frame context to be necessary
		while (!drawQueueNeeded) {
			synchronized (drawQueueSwapLock) {
				try {
					drawQueueSwapLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		synchronized (drawQueueLock) {
			drawQueue = queue;
			drawQueueNeeded = false;
		}
	}

	public boolean isBufferSwapNeeded() {
		return bufferSwapNeeded;
	}

	@Override
	public void onSizeChanged() {
		super.onSizeChanged();
	}

	protected void renderStart() {
		;
	}

	protected void renderStop() {
		;
	}

	private boolean bufferSwapNeeded = false;
	/**
	 * Starts true so the first setDrawQueue does not block.
	 */
	private boolean drawQueueNeeded = true;
	private RendererQueue drawQueue;

	protected int materialIDCurrent;
	private final RendererState state = new RendererState(rm);
	private final Object drawQueueLock = new Object();
	private final Object drawQueueSwapLock = new Object();
}
