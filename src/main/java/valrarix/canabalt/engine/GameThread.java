package valrarix.canabalt.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Game thread that runs the update/draw cycle, submitting drawing to the renderer through a
 * swapped queue. Supports pausing and optional smoothing of time deltas.
 */
public abstract class GameThread extends Thread {
	private final static int timeDeltaHistoryLength = 5;

	private final RendererFrontend renderer;

	volatile boolean finished = false;
	volatile boolean paused = false;

	private final float[] timeDeltaHistory = new float[timeDeltaHistoryLength]; 

	private boolean timeDeltaSmoothed = true;

	public GameThread(RendererFrontend renderer) {
		super("GameThread");

		this.renderer = renderer;

		// The history is seeded with 60 fps deltas, so the first averages are not pulled toward
		// zero.
		for (int i = 0; i < timeDeltaHistory.length; ++i) {
			timeDeltaHistory[i] = 1f / 60f;
		}
	}

	public void onCreate(Bundle savedState, Context context) {
	}

	public void onDestroy() {
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		// paused is cleared before notify, so the woken loop leaves its wait.
		paused = false;

		synchronized (this) {
			notify();
		}
	}

	/**
	 * finished is set and paused is cleared before the interrupt, so a waiting loop returns. join
	 * blocks the caller until run exits, unless the caller itself is interrupted.
	 */
	public void finish() {
		finished = true;
		paused = false;

		try {
			interrupt();
			join();
		} catch (InterruptedException ex) {}
	}

	/**
	 * Runs the update/draw loop until finished.
	 */
	@SuppressLint("WrongCall")
	@Override
	public final void run() {
		long timePrevNS = System.nanoTime();

		while (!finished) {
			// paused / resume logic
			while (paused) {
				try {
					synchronized (this) {
						if (paused) {
							wait();
						}
					}
				} catch (InterruptedException e) {
					Log.e(Global.TAG, "GameThread interrupted!");
					if (finished) {
						return;
					}
				}
			}

			// easy place to maintain renderer queues in parallel
			renderer.swapQueues();

			// update time deltas
			final long timeCurrentNS = System.nanoTime();
			final long timeDeltaNS = timeCurrentNS - timePrevNS;
			timePrevNS = timeCurrentNS;

			// smooth the variance between time deltas from frame to frame
			float timeDeltaS = timeDeltaNS * 1E-9f;

			float timeDeltaSmoothedS = timeDeltaS;
			// The average covers the current delta plus the four newest stored ones, and the
			// history shifts left with the newest stored last. For example, with history all 1/60
			// and a 0.05 s frame: (0.05 + 4 × 0.0167) / 5 ≈ 0.0233 s is used.
			for (int i = 1; i < timeDeltaHistoryLength; ++i) {
				timeDeltaSmoothedS += timeDeltaHistory[i];
				timeDeltaHistory[i - 1] = timeDeltaHistory[i];
			}
			timeDeltaHistory[timeDeltaHistoryLength - 1] = timeDeltaS;

			timeDeltaSmoothedS /= timeDeltaHistoryLength;

			// use the smaller of the raw and smoothed delta
			float timeDeltaUsedS = Math.min(timeDeltaS, timeDeltaSmoothedS);

			// When smoothing is off, the raw delta is still recorded in the history.
			if (!timeDeltaSmoothed)
				timeDeltaUsedS = timeDeltaS;

			// update the game
			onUpdate(timeDeltaUsedS);

			// draw the game
			onDraw(renderer.getSubmitQueue());

			// debounce inputs after all update is completed
			Global.inputLDebounced = false;
			// The flags are cleared after update and draw, so a press stays visible for the frame
			// it arrives in and is not repeated in the next.
			Global.inputRDebounced = false;
		}
	}

	/**
	 * Derived class should override onUpdate and use deltaSeconds to advance the game.
	 */
	protected abstract void onUpdate(float deltaS);

	/**
	 * Derived class should override onDraw and submit rendering to the given queue.
	 * 
	 * Note: This queue is swapped with a mirror queue each frame, so after this call returns
	 * the state of this queue is not guaranteed to be the same as the state given here.
	 */
	protected abstract void onDraw(RendererQueue queue);

	/**
	 * Enable or disable smoothing of time delta between frames.
	 */
	public void setSmoothTimeDelta(boolean isTimeDeltaSmoothed) {
		timeDeltaSmoothed = isTimeDeltaSmoothed;
	}
}
