/*
 * Draws up to 100 meshes with one shared transform. Each instance sets its own position, size and
 * angle uniforms, then renders its mesh with no morph target.
 */
package valrarix.canabalt.engine;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Vector3;

public class RendererDrawableInstanced extends RendererDrawable {
	public static class Pool extends ObjectPool<RendererDrawableInstanced> {
		public Pool(int size) {
			super(size);
		}

		@Override
		protected RendererDrawableInstanced createObject() {
			return new RendererDrawableInstanced();
		}
	}

	public static class InstanceData {
		public final Vector3 position = new Vector3();
		public float size;
		public float angle;
		public MeshLibrary.Mesh mesh;
	}

	/**
	 * All 100 records are allocated up front, so drawing allocates nothing.
	 */
	public RendererDrawableInstanced() {
		// Create instance records
		for (int i = 0; i < instanceCountMax; ++i) {
			instances[i] = new InstanceData();
		}
	}

	@Override public void draw(RenderManager rm, RendererState state) {
		ShaderProgram program = rm.program();
		program.setUniform(27, transform);
		// Only the first instanceCount records are drawn, so instanceCount must stay at or below
		// 100.
		for (int i = 0; i < instanceCount; ++i) {
			InstanceData inst = instances[i];
			program.setUniform(32, inst.position);
			program.setUniform(37, inst.size);
			program.setUniform(35, inst.angle);
			// A negative size switches culling to front faces.
			state.setCullFace(inst.size < 0.0f ? GL10.GL_FRONT : GL10.GL_BACK);
			inst.mesh.render(rm, null);
		}
	}

	public int instanceCount = 0;
	public final InstanceData[] instances = new InstanceData[instanceCountMax];
	public static final int instanceCountMax = 100;
}
