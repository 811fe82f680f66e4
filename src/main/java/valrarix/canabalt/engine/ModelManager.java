/*
 * Turns atlas entries reported through AtlasParser.Callbacks into named Model objects kept for
 * lookup. Each variant gets a loaded mesh, or a textured quad cut from the atlas when no mesh
 * resource exists, and an HD mesh that falls back to the normal one. Meshes go into one of two
 * libraries by the interpolated flag, and reload rebuilds both. fixupBuildingTiles regroups row
 * meshes added by parsing, so it must run afterwards.
 */
package valrarix.canabalt.engine;

import android.content.res.Resources;

import valrarix._engine30.Mesh;
import valrarix._engine30.RenderManager;
import valrarix._engine30.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class ModelManager implements AtlasParser.Callbacks
{
	private final HashMap<String,Model> models = new HashMap<String,Model>();
	private final MeshLibrary meshLib = new MeshLibrary();
	private final MeshLibrary meshLibInterpolated = new MeshLibrary();



	public Model get(String name)
	{
		return models.get(name);
	}

	public Collection<Model> getModels()
	{
		return models.values();
	}

	public void reload(RenderManager rm)
	{
		meshLib.invalidate();
		meshLib.reload(rm);
		
		meshLibInterpolated.invalidate();
		meshLibInterpolated.reload(rm);
	}

	/**
	 * Splits the entry into equal-width variant frames, stores one Model under the entry name and
	 * gives it a normal and an HD material; zero variants makes the width division throw.
	 */
	@Override
	public void parsedEntry(String name, String texture, int x, int y, int width, int height, int variants, int opacity, boolean interpolated)
	{
		MeshLibrary.Mesh mesh[] = new MeshLibrary.Mesh[variants];
		MeshLibrary.Mesh meshHD[] = new MeshLibrary.Mesh[variants];
		int variantWidth = width / variants;
		boolean isPlayer = name.startsWith("player");
		int atlasOriginalWidth = isPlayer ? 256 : 512;
		// Widest multiple of variantWidth that fits the row, e.g. 512 / 100 * 100 = 500, so
		// wrapped frames keep the same column grid.
		int atlasStride = atlasOriginalWidth / variantWidth * variantWidth;
		int depth = 0;
		
		for(int i = 0; i < variants; ++i)
		{
			String currentName = (variants > 1) ? (name + '_' + i) : (name);
			String currentNameHD = (variants > 1) ? (name + '_' + i + "_hd") : (name + "_hd");
			
			int mx = x + variantWidth * i;
			int my = y;
			// Frames overrunning the row edge wrap down a row. Example: width 384, 3 variants, x
			// 384 gives variantWidth 128 and stride 512, so frame 1 moves from mx 512 to mx 0 and
			// my + height.
			while(mx + variantWidth > atlasOriginalWidth)
			{
				mx -= atlasStride;
				my += height;
			}
			
			Mesh.Data meshData = load(currentName);
			Mesh.Data meshDataHD = load(currentNameHD);
			
			depth = Math.max(Math.max(getDepth(meshData), getDepth(meshDataHD)), depth);
			
			// Without a model resource the frame becomes a flat quad in the non-interpolated
			// library; without an HD resource the HD slot reuses the normal mesh.
			mesh[i] = (meshData != null) ? addMesh(meshData, interpolated) : createQuad(currentName, mx, my, variantWidth, height);
			meshHD[i] = (meshDataHD != null) ? addMesh(meshDataHD, interpolated) : mesh[i];
		}

		Model model = new Model(mesh, meshHD, variantWidth, height, depth);

		models.put(name, model);

		// Opacity 1 makes the normal material blended and names it texture_trans; opacity 2 keeps
		// it opaque but puts a blended texture_trans material in the HD slot; any other value
		// pairs an opaque material with texture_hd.
		boolean blended = (1 == opacity);

		Material material = Global.materialManager.newMaterial(blended ? (texture + "_trans") : (texture));
		material.setDiffuseTexture(texture);
		material.setBlended(blended);
		model.setMaterial(false, material);

		if(2 == opacity)
		{
			Material materialAlpha = Global.materialManager.newMaterial(texture + "_trans");
			materialAlpha.setDiffuseTexture(texture);
			materialAlpha.setBlended(true);
			model.setMaterial(true, materialAlpha);
		}
		else
		{
			Material materialHD = Global.materialManager.newMaterial(texture + "_hd");
			materialHD.setDiffuseTexture(materialHD.getName());
			model.setMaterial(true, materialHD);
		}
	}

	/**
	 * Each call throws a RuntimeException naming the row mesh if parsedEntry has not registered
	 * it.
	 */
	public void fixupBuildingTiles()
	{
		fixTileSet("roof", "_left_cracked", 6, 4, 1);
		fixTileSet("roof", "_middle_cracked", 6, 12, 1);
		fixTileSet("roof", "_right_cracked", 6, 4, 1);

		fixTileSet("wall", "_left_cracked", 4, 4, 1);
		fixTileSet("wall", "_middle_cracked", 4, 12, 1);
		fixTileSet("wall", "_right_cracked", 4, 4, 1);
		
		fixTileSet("window", "", 4, 12, 0);
	}
	
	public Model addQuadModel(String name, int w, int h, float uma, float vma, float umb, float vmb)
	{
		MeshLibrary.Mesh mesh = addQuadMesh(name, w, h, uma, vma, umb, vmb);
		Model model = new Model(mesh, mesh, w, h, 0);
		
		models.put(name, model);
		
		return model;
	}
	
	/**
	 * Builds typeCount models named prefix + index + postfix from offset upward, each stacking
	 * height row meshes. Example: roof, _left_cracked, 6, 4, 1 builds roof1_left_cracked to
	 * roof6_left_cracked from rows _0 to _3.
	 */
	private void fixTileSet(String prefix, String postfix, int typeCount, int height, int offset)
	{
		Material material = Global.materialManager.find("tiles");
		Material materialHD = Global.materialManager.find("tiles_hd");

		for(int i = offset; i < typeCount + offset; ++i)
		{
			String name = prefix + i + postfix;

			// Each model keeps the arrays it is given, so every tile type gets its own.
			MeshLibrary.Mesh meshes[] = new MeshLibrary.Mesh[height];
			MeshLibrary.Mesh meshesHD[] = new MeshLibrary.Mesh[height];

			for(int j = 0; j < height; ++j)
			{
				meshes[j] = getMesh(name + '_' + j);
				meshesHD[j] = getMesh(name + '_' + j + "_hd");
				
				if(null == meshesHD[j]) meshesHD[j] = meshes[j];

				if(null == meshes[j]) throw new RuntimeException(name + '_' + j);
			}

			Model model = new Model(meshes, meshesHD, 32, 16, 0);
			model.setMaterial(false, material);
			model.setMaterial(true, materialHD);
			models.put(name, model);
		}
	}

	/**
	 * Picks the texture size by name and converts pixels to UVs: mx 0, my 64, 128 by 32 on 512 by
	 * 512 gives u 0 to 0.25, v 0.125 to 0.1875.
	 */
	private MeshLibrary.Mesh createQuad(String name, int mx, int my, int width, int height)
	{
		float texturewidth, textureheight;

		if(name.startsWith("player"))
		{
			texturewidth = textureheight = 256.0f;
		}
		else if(name.startsWith("walker"))
		{
			texturewidth = 512.0f;
			textureheight = 256.0f;
		}
		else if(name.equals("dome_city") || name.equals("volcano_base") || name.equals("drill_fortress"))
		{
			texturewidth = 256.0f;
			textureheight = 128.0f;
		}	
		else
		{
			texturewidth = textureheight = 512.0f;
		}

		float uma = (mx) / texturewidth;
		float umb = (mx + width) / texturewidth;
		float vmb = (my + height) / textureheight;
		float vma = (my) / textureheight;
		
		return addQuadMesh(name, width, height, uma, vma, umb, vmb);
	}
	
	/**
	 * Quad is static state rewritten by every set call, so its vertices are copied before the mesh
	 * is added.
	 */
	private MeshLibrary.Mesh addQuadMesh(String name, int w, int h, float uma, float vma, float umb, float vmb)
	{
		MeshLibrary.Quad.set(w, h, uma, vma, umb, vmb);
		
		float data[] = new float[MeshLibrary.Quad.vertices.length];
		System.arraycopy(MeshLibrary.Quad.vertices, 0, data, 0, data.length);
		
		return meshLib.add(name, data, MeshLibrary.Quad.indices);
	}
	
	private MeshLibrary.Mesh addMesh(Mesh.Data data, boolean interpolated)
	{
		return interpolated ? meshLibInterpolated.add(data, interpolated) : meshLib.add(data, interpolated);
	}
	
	private MeshLibrary.Mesh getMesh(String name)
	{
		MeshLibrary.Mesh mesh = meshLib.get(name);
		if(mesh == null) mesh = meshLibInterpolated.get(name);
		return mesh;
	}
	
	/**
	 * Rounds the z of tag_xyz_max to the nearest integer, e.g. 7.6 gives 8; a null mesh gives 0.
	 */
	private static int getDepth(Mesh.Data mesh)
	{
		int depth = 0;
		
		if(mesh != null)
		{
			Mesh.Tag tag = mesh.tags.get("tag_xyz_max");
			depth = (int)(0.5f + tag.getPosition().z);
		}
		return depth;
	}
	
	/**
	 * Tries a raw resource, then the asset name.model; returns null when neither exists.
	 */
	private static Mesh.Data load(String name)
	{
		Resources res = Global.context.getResources();
	    int resID = res.getIdentifier(name, "raw", Global.context.getPackageName());
	    
	    InputStream is = null;
	    
	    if(resID != 0) 
	    {
	    	is = res.openRawResource(resID);
	    }
	    else
	    {
	    	try { is = res.getAssets().open(name + ".model"); } catch (IOException e) { }
	    }
	    
	    Mesh.Data data = null;
	    
	    if(null != is)
	    {
	    	data = Mesh.load(name, is);
	    	try
			{
				is.close();
			}
			catch (IOException e){}
	    }
	    
	    if(null != data)
	    {
	    	// HD ground meshes have triangle pairs compared on axis index 2 and swapped whenever
	    	// compareTriangleOnAxis returns true.
	    	if(name.contains("ground") && name.contains("_hd"))
	    	{
	    		for(int f = 0; f < data.getTriangleCount(); ++f)
	    		{
	    			for(int s = 0; s < f; ++s)
	    			{
	    				if(Utility.compareTriangleOnAxis(data, 2, s, f))
	    				{
	    					data.swapTriangleIndices(f, s);
	    				}
	    			}
	    		}
	    	}
	    	
	    	data.interleave(false);
	    }
	    
	    return data;
	}
}
