/*
 * A pooled record for drawing one mesh: an optional morph target with its blend amount, a mirror
 * flag and a 16-float transform buffer. draw uploads the transform, sends the morph amount only
 * when a morph mesh is set, picks the face to cull, and renders with the currently bound program.
 */
package valrarix.canabalt.engine;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.Matrix4;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;

import java.nio.FloatBuffer;

public class RendererDrawable extends ObjectPool.Poolable {
	public static class Pool extends ObjectPool<RendererDrawable> {
		public Pool(int size) {
			super(size);
		}

		@Override
		protected RendererDrawable createObject() {
			return new RendererDrawable();
		}

		@Override public synchronized RendererDrawable reserve() {
			RendererDrawable d = super.reserve();
			d.reset();
			return d;
		}
	}

	public RendererDrawable() {
		transform = Utility.newFloatBuffer(16);
	}

	public void draw(RenderManager rm, RendererState state) {
		ShaderProgram program = rm.program();
		program.setUniform(27, transform);
		if (null != morphMesh) {
			program.setUniform(31, morphAmount);
		}
		// Mirrored draws cull front faces instead of back faces.
		state.setCullFace(mirrored ? GL10.GL_FRONT : GL10.GL_BACK);
		mesh.render(rm, morphMesh);
	}

	/**
	 * The transform buffer is not cleared, so each user must write it before drawing.
	 */
	public void reset() {
		mesh = null;
		morphMesh = null;
		morphAmount = 0.0f;
		mirrored = false;
	}

	public MeshLibrary.Mesh mesh;
	public MeshLibrary.Mesh morphMesh;
	public float morphAmount;
	public boolean mirrored;
	public final FloatBuffer transform;
	/**
	 * Static scratch objects shared by every instance; their contents last only until the next
	 * user overwrites them.
	 */
	public static final Matrix4 transformScratch = new Matrix4();
	public static final Vector3 translationScratch = new Vector3();
}
