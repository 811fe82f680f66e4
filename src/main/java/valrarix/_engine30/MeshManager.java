package valrarix._engine30;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MeshManager
{
	public static final String MODEL_EXTENSION = ".model";
	
	private HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();		
	/**
	 * The last-lookup cache compares names with ==, so only the same String instance hits it.
	 */
	private String lastName = null;
	private Mesh lastMesh = null;
	
	
	public MeshManager()
	{
	}


	public boolean isLoaded(String meshName)
	{
		return meshes.containsKey(meshName);		
	}
	
	
	public boolean fileExistsOrIsLoaded(String meshName)
	{
		boolean result = false;
		
		// A resource ID of 0 means no raw resource has that name.
		if (AppContext.getResourceID(meshName, "raw") != 0) result = true;
		else result = isLoaded(meshName);
		
		return result;		
	}
	
	
	// releases all memory held in VBOs / IBOs and tears down the meshes
	public synchronized void unload()
	{
		SysLog.writeV("MeshManager unloading all meshes");
		// The keys are copied first because unload(String) removes entries from the map while the
		// loop runs.
		Object[] rawKeys = meshes.keySet().toArray();

		for (int i = 0; i < rawKeys.length; i++)
		{
			unload((String)rawKeys[i]);
		}
	}
	
	public synchronized void unload(String meshName)
	{
		Mesh m = meshes.get(meshName);
		if (m != null)
		{
			SysLog.writeV("MeshManager unloading " + meshName);
			m.unload();
			meshes.remove(meshName);
			
			// clear the cache
			if (lastMesh == m)
			{
				lastName = null;
				lastMesh = null;
			}			
		}
	}
	
	

    public synchronized Mesh createMeshFromFile(String meshName)	
    {
    	return createMeshFromFile(meshName, false, null);
    }


    public synchronized Mesh createMeshFromFile(String meshName, boolean generateTangents)	
    {
    	return createMeshFromFile(meshName, generateTangents, null);
    }
    
    
    // loads the mesh from file; if reading fails, a placeholder mesh is created instead
    // returns the actual mesh
    public synchronized Mesh createMeshFromFile(String meshName, boolean generateTangents, Mesh existingObject)
    {
		Mesh returnMe = null;

		if (this.isLoaded(meshName))
		{
			SysLog.writeV("MeshManager: Already loaded " + meshName);
			returnMe = this.getMeshByName(meshName);
		}
		else
		{
			Mesh.Data meshData = null;
			try 
			{
				// Any exception while reading yields a placeholder mesh instead of failing.
				meshData = readMeshData(meshName);
			}
			catch (Exception e)
			{
				SysLog.writeD("MeshManager: ERROR opening " + meshName);
				meshData = createPlaceholderData();
				// the placeholder data has no name, so it is registered under the requested one
				meshData.name = meshName;
			}

			returnMe = createMeshFromData(meshData, generateTangents, existingObject);
		}
    	
	   return returnMe;    
    }
    
    
    public synchronized Mesh createMeshFromData(Mesh.Data meshData, boolean generateTangents, Mesh existingObject)
    {
    	Mesh returnMe;
    	
		// An already-loaded name returns the cached mesh, and existingObject is ignored.
		if (this.isLoaded(meshData.name))
		{
			returnMe = this.getMeshByName(meshData.name);
		}
		else
		{
			if (existingObject == null)
			{
				// Single-frame data uses the interleaved mesh; multi-frame data uses the base
				// Mesh.
				if (meshData.framesCount == 1)
				{
					returnMe = new MeshInterleaved();
				}
				else
				{
					returnMe = new Mesh();
				}
			}
			else
			{
				returnMe = existingObject;
			}

			returnMe.createFromData(meshData, generateTangents);
			// The mesh is registered under meshData.name, not under the requested name.
			meshes.put(meshData.name, returnMe);
		}
    	
		return returnMe;
    }
    

    // generates a single placeholder triangle in the xz plane
    private synchronized Mesh.Data createPlaceholderData()
    {
    	float[] verts = {-1.0f, 0, -1.0f,  0, 0, 1.0f,  1.0f, 0, -1.0f};	    	
    	byte[] norms = {0,127,0,  0,127,0,  0,127,0};    	
    	float[] uv = {-1, -1,  0, 1,  1, -1};    	
    	// The same triangle is listed with both windings so it shows from either side.
    	short indexes[] = {0, 1, 2, 1, 0, 2};
    	
    	return new Mesh.Data(verts, norms, null, null, null, uv, null, indexes, 1);
    }


	public Mesh getMeshByName(String name)
	{
		Mesh result = null;
		
		// Starting from null, a null name hits the cache and returns the cached null mesh.
		if (name == lastName)
		{
			result = this.lastMesh;
		}
		else
		{
			result = meshes.get(name);
			
			if (result == null)
			{
				SysLog.writeV("MeshManager: Couldn't find " + name + ", attempting to load...");
				// On a miss the mesh is loaded, then looked up again. The result is cached even
				// when it is null.
				createMeshFromFile(name);
				result = meshes.get(name);
			}			
			
			this.lastName = name;
			this.lastMesh = result;
		}
		
		return result;
	}
	
	
	// reads mesh data from a raw resource, falling back to an asset with the model extension
	public static Mesh.Data readMeshData(String meshName) throws IOException
	{
		InputStream s;

		try
		{
			s = AppContext.openResourceRaw(meshName);
		}
		catch (Resources.NotFoundException e)
		{
			// not found in raw resources, try the asset file instead
			String extension = MODEL_EXTENSION;
			// The asset name is the mesh name plus ".model".
			s = AppContext.openAsset(meshName + extension);
		}

		SysLog.writeV("MeshManager reading " + meshName);

		Mesh.Data meshData;
		try
		{
			meshData = Mesh.load(meshName, s);
		}
		finally
		{
			// close the stream, but only worry if that fails
			try { s.close(); } catch (IOException ex) { }
		}

		return meshData;
	}
}
