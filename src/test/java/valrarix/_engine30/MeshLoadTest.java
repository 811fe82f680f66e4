package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mesh.load on a text model of the kind the model manager asks for: one frame, a quad, the tag_xyz_max tag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshLoadTest {
	private static final String QUAD = "TMDL 8\nnumframes 1\nvertex 4\nv 0 0 0\nv 16 0 0\nv 0 16 0\nv 16 16 0\n"
			+ "tc 4\nt 0 0\nt 1 0\nt 0 1\nt 1 1\nnormal 4\nn 0 0 -1\nn 0 0 -1\nn 0 0 -1\nn 0 0 -1\n"
			+ "winding 2\nf 0 2 1\nf 1 2 3\nTAG TAG_XYZ_MAX\np 16 16 8 0 0 1 1 0 0\n";

	private static Mesh.Data load(String text) {
		return Mesh.load("quad", new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void loadsATextModel() {
		Mesh.Data data = load(QUAD);
		assertEquals("quad", data.name);
		assertEquals(4, data.getVertexCount());
		assertArrayEquals(new short[] { 0, 2, 1, 1, 2, 3 }, data.indices);
		assertArrayEquals(new byte[] { 0, 0, -127 }, Arrays.copyOfRange(data.normals, 9, 12));
		// Names are read lowercased; the model manager takes the depth from this tag.
		Mesh.Tag max = data.tags.get("tag_xyz_max");
		assertEquals(8, max.getPosition().z, 0);
		assertEquals(16, max.getPosition().x, 0);
		// Position and texture coordinate per vertex, as the mesh library stores them.
		float[] vertices = data.getInterleavedVertices(false);
		assertEquals(20, vertices.length);
		assertArrayEquals(new float[] { 16, 16, 0, 1, 1 }, Arrays.copyOfRange(vertices, 15, 20), 0);
	}

	@Test
	public void aModelWithoutTagsListsNone() {
		Mesh.Data data = load(QUAD.substring(0, QUAD.indexOf("TAG")));
		assertEquals(0, Mesh.getTagList(data.tags, "", false).length);
	}

	@Test
	public void unreadableModelsGiveNull() {
		assertNull(load("OBJ 1\nvertex 1\nv 0 0 0\n"));
		assertNull(load(QUAD.replace("t 1 1", "t 1 x")));
		// An FBX triangle whose UV layer is indexed: two UVs for three corners.
		String fbx = "Objects: {\nModel: \"Model::Tri\", \"Mesh\" {\nVertices: 0,0,0,1,0,0,0,1,0\nPolygonVertexIndex: 0,1,-3\n"
				+ "LayerElementNormal: 0 {\nNormals: 0,0,1,0,0,1,0,0,1\n}\nLayerElementUV: 0 {\nUV: 0,0,1,0\nUVIndex: 0,1,0\n}\n}\n}\n";
		assertNull(MeshFBX.loadFBX(new ByteArrayInputStream(fbx.getBytes(StandardCharsets.US_ASCII))));
	}
}
