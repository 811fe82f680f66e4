/*
 * Renders each non-empty frame into an offscreen frame buffer 720 pixels high, then draws its
 * color texture to the screen through the passthrough program on the plane_rendertarget mesh.
 */
package valrarix.canabalt.engine;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.FrameBuffer;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.Mesh;
import valrarix._engine30.ShaderProgram;

public class RendererBackendFixedRes extends RendererBackend {
	public void onDrawFrame() {
		super.onDrawFrame();
	}

	public void onContextChanged() {
		super.onContextChanged();
		progPass = rm.shaderManager.createProgram("passthrough", "post_pass_vs", "simple_ps");
		mesh = rm.meshManager.getMeshByName("plane_rendertarget");

		// Create a render target
		int targetHeight = 720;
		// Width keeps the surface aspect ratio, rounded: at 16:9, 1.7778 × 720 + 0.5 = 1280.5,
		// which truncates to 1280.
		int targetWidth = (int)(surfaceAspectRatio() * (float)targetHeight + 0.5f);
		rt = new FrameBuffer(targetWidth, targetHeight, GL10.GL_TEXTURE_2D, GL10.GL_RGBA, GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 0);
	}

	@Override protected GL20ConfigChooser createConfigChooser() {
		return new GL20ConfigChooser(false);
	}

	@Override
	protected void renderStart() {
		rm.bindFrameBuffer(rt, 0, false);
		// Cleared so the first draw into the new target binds its material again.
		materialIDCurrent = 0;
		MeshLibrary.resetState();
	}

	@Override
	protected void renderStop() {
		rm.bindFrameBuffer(null, 0, true);

		rm.bind(progPass);
		progPass.setSample(15, 0);
		rt.bindColorTexture();
		mesh.render(progPass);
	}

	private FrameBuffer rt;
	private Mesh mesh;
	private ShaderProgram progPass;
}
