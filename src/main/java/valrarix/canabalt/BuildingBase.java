package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Matrix4;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector4;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.MeshLibrary;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererDrawable;
import valrarix.canabalt.engine.RendererQueue;

import java.nio.Buffer;

// --------------------------------------------------------------------------------
// Building Base.  Provides a set of routines that make building sprite meshes easier.
// --------------------------------------------------------------------------------
public class BuildingBase extends Entity
	{
	// --------------------------------------------------------------------------------
	// Constants.
	// --------------------------------------------------------------------------------
	static public enum Type
		{
		ROOF,
		HALLWAY,
		COLLAPSE,
		BOMB,
		CRANE,
		BILLBOARD,
		LEG,
		IBEAM
		}

	// --------------------------------------------------------------------------------
	// Member Variables
	// --------------------------------------------------------------------------------
	private final BuildingMeshLibrary[]	meshLibOpaque		= new BuildingMeshLibrary[2];
	private final BuildingMeshLibrary[]	meshLibBlended		= new BuildingMeshLibrary[2];
	private int							rand[]				= new int[randLength];
	private int							randIndex;
	private int							randStart;
	private int							meshIndex;
	protected boolean					modelIsHD;

	// Construction performance measurements, in nanoseconds.
	public long							timeMergeFuncNS; // Time to merge, as measured in the merge function.
	public long							timeMergeNS; // Time spent in the individual mesh merge calls.

	// Current meshes and the materials used to render them.
	protected MeshLibrary.MeshGroup		meshOpaque;
	protected MeshLibrary.MeshGroup		meshBlended;
	protected final Material			materialOpaqueSD;
	protected final Material			materialBlended;	// Semi-transparent.
	protected final Material			materialOpaqueHD;

	// --------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------
	public static final int				tileSize				= 16;
	private static final int			randLength				= 512;
	private static final int			randMax					= 4096;

	/**
	 * Each of these UVs stores the same s,t pair twice, converted from pixels on a 512-pixel
	 * texture, so the quad maps to a single texel position. For example, 454/512 = 0.8867 and
	 * 191/512 = 0.3730.
	 */
	protected static final Vector4		wallLeftUVs				= pixelUV(454.0f, 191.0f);
	protected static final Vector4		wallRightUVs			= pixelUV(454.0f, 191.0f);
	protected static final Vector4		uvsFront				= new Vector4(0.76f, 0.24f, 0.76f, 0.24f);
	protected static final Vector4		uvsRight				= pixelUV(464.0f, 184.0f);
	protected static final Vector4		uvsLeft					= pixelUV(454.0f, 184.0f);
	protected static final Vector4		uvsTop					= pixelUV(454.0f, 174.0f);
	protected static final Vector4		uvsBtm					= pixelUV(464.0f, 174.0f);

	// --------------------------------------------------------------------------------
	// Constructs a new BuildingBase instance.
	//
	//		target		=	The maximum number of tiles (quads) the opaque mesh can hold.
	// --------------------------------------------------------------------------------
	public BuildingBase(int target)
		{
		// Bases use two mesh libraries for each type of quad and alternate between
		// them each time the mesh is rebuilt.
		meshLibOpaque[0] = new BuildingMeshLibrary((target * 4) + 0, (target * 6) + 0);
		meshLibOpaque[1] = new BuildingMeshLibrary((target * 4) + 0, (target * 6) + 0);
		// This is integer division, so any fraction is dropped. For example, target 100 gives 400
		// vertices and 600 indices for each opaque mesh, and 10 blended tiles (40 vertices, 60
		// indices). A target below 10 leaves no room for blended tiles.
		target /= 10; // Blended tiles are limited to a tenth of the opaque ones.
		meshLibBlended[0] = new BuildingMeshLibrary((target * 4) + 0, (target * 6) + 0);
		meshLibBlended[1] = new BuildingMeshLibrary((target * 4) + 0, (target * 6) + 0);

		// Materials used for drawing the opaque and blended portions of these models.
		materialOpaqueSD = Global.materialManager.find("tiles");
		materialBlended = Global.materialManager.find("tiles_trans");
		materialOpaqueHD = Global.materialManager.find("tiles_hd");

		// Create the randoms.
		for (int i = 0; i < randLength; i++)
			rand[i] = GlobalRand.intRange(0, randMax);
		}

	// --------------------------------------------------------------------------------
	// All bases can be drawn with basic functionality.
	// --------------------------------------------------------------------------------
	@Override
	public void render(RendererQueue renderQueue)
		{
		// Rebuild in order to switch between HD and normal.
		if (Global.isHD() != modelIsHD)
			create();

		// Compute the transform and translation.
		RendererDrawable.transformScratch.setIdentity();
		RendererDrawable.transformScratch.translate(position);
		Matrix4.matrixMultiply(RendererDrawable.transformScratch, Global.cameraMatrix, RendererDrawable.transformScratch);
		RendererDrawable.translationScratch.z = position.z - -694.69f;

		// Mesh rendering.
		RendererDrawable drawable;
		drawable = renderQueue.reserveDrawable();
		drawable.mesh = meshOpaque;
		Utility.putArrayToBuffer(RendererDrawable.transformScratch._m, 0, drawable.transform, 16);
		((Buffer) drawable.transform).position(0);
		boolean hd = Global.isHD();
		// The opaque mesh is submitted even when it is empty. The blended one is skipped when it
		// has no indices.
		renderQueue.submit(drawable, hd ? materialOpaqueHD : materialOpaqueSD, RendererDrawable.translationScratch.z);

		// Blended mesh rendering.
		if (meshBlended.getIndexCount() > 0)
			{
			drawable = renderQueue.reserveDrawable();
			drawable.mesh = meshBlended;
			Utility.putArrayToBuffer(RendererDrawable.transformScratch._m, 0, drawable.transform, 16);
			((Buffer) drawable.transform).position(0);
			// The blended drawable shares the opaque transform. It is submitted with a sort value
			// 24 above the opaque one.
			renderQueue.submit(drawable, materialBlended, RendererDrawable.translationScratch.z + 24.0f);
			}
		}

	// --------------------------------------------------------------------------------
	// Randomizes the building rand indices.
	// --------------------------------------------------------------------------------
	protected void randomize()
		{
		// Keep the random values, but start reading them at a random index.
		randStart = GlobalRand.intRange(0, rand.length);
		}

	// --------------------------------------------------------------------------------
	// Resets the mesh and the random sequence.  This must be invoked BEFORE the first
	// mesh merge call, and again whenever the mesh has to be rebuilt.
	// --------------------------------------------------------------------------------
	protected void create()
		{
		// Switch to the other mesh.
		modelIsHD = Global.isHD();
		// The mesh handed to the render queue last time is left untouched. Only the other one is
		// cleared and refilled.
		meshIndex = 1 - meshIndex;
		meshOpaque = meshLibOpaque[meshIndex].getMesh();
		meshBlended = meshLibBlended[meshIndex].getMesh();
		meshOpaque.clear();
		meshBlended.clear();

		// Reset debugging performance data.
		timeMergeNS = 0;
		timeMergeFuncNS = 0;

		// Reset the rand indices, keeping the values the same from creation to creation.
		// This is done so that creating a new mesh when a new part is added will not
		// alter the existing parts of the mesh.
		randIndex = randStart;
		}

	// --------------------------------------------------------------------------------
	// Same as the single model merge, however the models are cycled through, starting
	// on a random one.
	// --------------------------------------------------------------------------------
	protected void merge(Model[] models, int rows, int cols, int x, int y, float z)
		{
		Model model = models[0];
		int modelWidth = model.width;
		int modelHeight = model.height;
		int modelAltCount = models.length;
		// Exactly one value is consumed per call, even when rows or cols is 0, so later draws stay
		// aligned across rebuilds. All models are spaced by the size of models[0], and models[0]
		// alone picks the destination mesh. An empty array throws.
		int modelAlt = rand[randIndex++ % randLength]; // Start on a random model.
		// In HD everything goes into the opaque mesh. In SD, models whose material is blended go
		// into the blended mesh.
		boolean opaque = modelIsHD ? true : (model.getMaterial(modelIsHD).isBlended() == false);
		MeshLibrary.MeshGroup meshDest = opaque ? meshOpaque : meshBlended;

		long timeStartFuncNS = System.nanoTime();
		int posY = y;
		for (int row = 0; row < rows; row++)
			{
			int posX = x;
			for (int col = 0; col < cols; col++)
				{
				model = models[modelAlt % modelAltCount];
				modelAlt++;

				MeshLibrary.Mesh mesh = model.getMesh(modelIsHD, 0);
				long timeStartNS = System.nanoTime();
				meshDest.merge(mesh, posX, posY, z);
				timeMergeNS += System.nanoTime() - timeStartNS;
				posX += modelWidth;
				}
			posY += modelHeight;
			}
		// This total includes loop overhead. It keeps adding up across merges until create()
		// resets it.
		timeMergeFuncNS += System.nanoTime() - timeStartFuncNS;
		}

	// --------------------------------------------------------------------------------
	// Draws the model in a grid of rows by cols copies starting at < x, y >, cycling
	// through its variants.
	// --------------------------------------------------------------------------------
	protected void merge(Model model, int rows, int cols, int x, int y, float z)
		{
		int modelWidth = model.width;
		int modelHeight = model.height;
		MeshLibrary.Mesh mesh;

		// Count of variant meshes.
		int variantCount = model.getVariantsCount();

		// Select the destination mesh and the starting variant.
		int variant = rand[randIndex++ % randLength] % variantCount; // Start on a random variant.
		boolean opaque = modelIsHD ? true : (model.getMaterial(modelIsHD).isBlended() == false);
		MeshLibrary.MeshGroup meshDest = opaque ? meshOpaque : meshBlended;

		long timeStartFuncNS = System.nanoTime();
		int posY = y;
		for (int row = 0; row < rows; row++)
			{
			int posX = x;
			for (int col = 0; col < cols; col++)
				{
				// Merge the mesh at the appropriate location.
				mesh = model.getMesh(modelIsHD, variant % variantCount);
				variant++;

				long timeStartNS = System.nanoTime();
				meshDest.merge(mesh, posX, posY, z);
				timeMergeNS += System.nanoTime() - timeStartNS;
				posX += modelWidth;
				}
			posY += modelHeight;
			}
		timeMergeFuncNS += System.nanoTime() - timeStartFuncNS;
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque quad.
	// --------------------------------------------------------------------------------
	protected void mergeQuad(float width, float height, Vector4 uv, float x, float y, float z)
		{
		MeshLibrary.Quad.set(width, height, uv.x, uv.y, uv.z, uv.a);
		// The Quad helpers always write to the opaque mesh, whatever the HD mode.
		MeshLibrary.Quad.merge(meshOpaque, x, y, z);
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque quad.
	// --------------------------------------------------------------------------------
	protected void mergeQuadTop(float width, float depth, Vector4 uv, float x, float y, float z)
		{
		MeshLibrary.Quad.setTop(width, depth, uv.x, uv.y, uv.z, uv.a);
		MeshLibrary.Quad.merge(meshOpaque, x, y, z);
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque quad.
	// --------------------------------------------------------------------------------
	protected void mergeQuadBtm(float width, float depth, Vector4 uv, float x, float y, float z)
		{
		MeshLibrary.Quad.setBottom(width, depth, uv.x, uv.y, uv.z, uv.a);
		MeshLibrary.Quad.merge(meshOpaque, x, y, z);
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque quad.
	// --------------------------------------------------------------------------------
	protected void mergeQuadLeft(float height, float depth, Vector4 uv, float x, float y, float z)
		{
		MeshLibrary.Quad.setLeft(height, depth, uv.x, uv.y, uv.z, uv.a);
		MeshLibrary.Quad.merge(meshOpaque, x, y, z);
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque quad.
	// --------------------------------------------------------------------------------
	protected void mergeQuadRight(float height, float depth, Vector4 uv, float x, float y, float z)
		{
		MeshLibrary.Quad.setRight(height, depth, uv.x, uv.y, uv.z, uv.a);
		MeshLibrary.Quad.merge(meshOpaque, x, y, z);
		}

	// --------------------------------------------------------------------------------
	// Builds an opaque box from front, side, top and optional bottom quads.
	// --------------------------------------------------------------------------------
	protected void mergeBox(float width, float height, float depth, float x, float y, float z, boolean bottom)
		{
		mergeQuad(width, height, uvsFront, x, y, z);
		mergeQuadLeft(height, depth, uvsLeft, x, y, z);
		// The right face is placed at x + width, on the far edge of the front quad.
		mergeQuadRight(height, depth, uvsRight, x + width, y, z);
		mergeQuadTop(width, depth, uvsTop, x, y, z);
		// The bottom face sits at y + height, so y grows toward the bottom. For example, y 10 and
		// height 32 put the top face at 10 and the bottom face at 42.
		if (bottom)
			mergeQuadBtm(width, depth, uvsBtm, x, y + height, z);
		}

	// --------------------------------------------------------------------------------
	// Returns a random boolean.
	// --------------------------------------------------------------------------------
	protected boolean randBool()
		{
		// Odd values give true.
		return rand[randIndex++ % randLength] % 2 > 0;
		}

	// --------------------------------------------------------------------------------
	// Returns a random integer.
	// --------------------------------------------------------------------------------
	protected int randInt(int max)
		{
		// max must be non-zero, or the modulo throws.
		return rand[randIndex++ % randLength] % max;
		}

	// --------------------------------------------------------------------------------
	// Returns a random float.
	// --------------------------------------------------------------------------------
	protected float randFloat(float max)
		{
		// The stored value is divided by 4096 and then scaled. For example, 1024 with max 8 gives
		// 2.0.
		float positive = (float) rand[randIndex++ % randLength] / randMax;
		return positive * max;
		}

	// --------------------------------------------------------------------------------
	// UV Utilities.
	// --------------------------------------------------------------------------------
	private static Vector4 pixelUV(float s, float t)
		{
		return new Vector4(s / 512f, t / 512f, s / 512f, t / 512f);
		}
	}
