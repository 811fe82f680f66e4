package valrarix.canabalt;

import valrarix._engine30.RenderManager;
import valrarix._engine30.Utility;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.MeshLibrary;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

// --------------------------------------------------------------------------------
// A mesh library that manages vertices and indices for rectangular components for
// building addons.
// --------------------------------------------------------------------------------
class BuildingMeshLibrary extends MeshLibrary
	{
	// All rectangles use the same group - no sub-batches are required.
	private final MeshGroup		mesh;

	// --------------------------------------------------------------------------------
	// Creates a new instance of the tile library.
	// --------------------------------------------------------------------------------
	public BuildingMeshLibrary(int maxVertices, int maxIndices)
		{
		mesh = add("Mesh", maxVertices, maxIndices);
		}

	// --------------------------------------------------------------------------------
	// Returns the mesh built by this library.
	// --------------------------------------------------------------------------------
	public MeshGroup getMesh()
		{
		return mesh;
		}

	// --------------------------------------------------------------------------------
	// Uploads geometry to the card so it can be rendered.
	// --------------------------------------------------------------------------------
	@Override
	protected void uploadGeometry(RenderManager renderManager)
		{
		// Indices are 16-bit, so each takes 2 bytes.
		int sizeIBO = mesh.getIndexCount() * 2;
		int sizeVBO = mesh.getVertexCount() * (3+2) * 4; // 5 floats per vertex, 4 bytes each
		// One scratch buffer serves both uploads, so it is sized for the larger of the two. For
		// example, 400 vertices need 8000 bytes and 600 indices need 1200, so 8000 bytes are used.
		int size = Math.max(sizeIBO, sizeVBO);

		// Push the vertices and indices to the card for this library.
		ByteBuffer byteBuffer = Global.getScratchBuffer(size);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		// Vertices are written and uploaded first because the index view below overwrites the same
		// scratch bytes.
		Utility.putArrayToBuffer(mesh.getVertices(), 0, floatBuffer, mesh.getVertexCount()*(3+2)); // 5 floats per vertex
		((Buffer) floatBuffer).position(0);
		uploadVertices(floatBuffer, sizeVBO);

		// Upload the indices.
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		Utility.putArrayToBuffer(mesh.getIndices(), 0, shortBuffer, mesh.getIndexCount());
		((Buffer) shortBuffer).position(0);
		uploadIndices(shortBuffer, sizeIBO);
        }
	}
