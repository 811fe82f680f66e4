/*
 * Double-buffers draw queues: callers fill the submit queue, and swapQueues exchanges the two
 * queues. It then sorts the new render queue, hands it to the backend (blocking until the backend
 * is ready), and clears the other queue for reuse.
 */
package valrarix.canabalt.engine;

public class RendererFrontend {
	public RendererFrontend(RendererBackend renderer) {
		// Create queues
		queueSubmit = new RendererQueue(queueSize);
		queueRender = new RendererQueue(queueSize);

		this.renderer = renderer;
	}

	public RendererQueue getSubmitQueue() {
		return queueSubmit;
	}

	public void swapQueues() {
		RendererQueue tmp = queueRender;
		queueRender = queueSubmit;
		queueSubmit = tmp;
		queueRender.sort();
		renderer.setDrawQueue(queueRender);
		queueSubmit.clear();
	}

	private RendererQueue queueSubmit;
	private RendererQueue queueRender;

	private final RendererBackend renderer;
	private static final int queueSize = 200;
}
