/*
 * Uploads a mesh's vertex attributes into one interleaved GPU vertex buffer plus a 16-bit index
 * buffer, then points shader attributes into that buffer at draw time. createFromData must run
 * first, because it fills in the buffer handles, the stride, the per-attribute byte offsets and
 * the frame count that renderFrame_setup reads. Vertices are stored as half floats when the device
 * reports OES half-float support and as 32-bit floats otherwise, and floatType records which.
 * renderFrame_skinSetup passes bone rotations and positions as uniform arrays.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class MeshInterleaved extends Mesh
{
	private int vertexBuffer;		// gpu handle 
		
	private int frameCount;

	private int vertexStride = 0;
	private int positionOffset = -1;
	private int normalOffset = -1;
	private int texcoordOffset = -1;
	private int colorOffset = -1;
	private int skinWeightOffset = -1;
	private int skinIndexOffset = -1;
	private int tangentOffset = -1;
	
	
	@Override
	public synchronized void createFromData(Mesh.Data meshData, boolean generateTangents)
	{
		meshName = (meshData.name != null) ? meshData.name : "CreatedFromData";
    	tags = meshData.tags;
    	numElements = meshData.getVertexCount();

    	if (generateTangents && meshData.tangents == null)
    	{
    		SysLog.writeV("  - No tangents in data, generating");
    		meshData.createTangents();
    	}
    	
		IntBuffer ibt = Utility.newIntBuffer(2);
		GL20.gl.glGenBuffers(2, ibt);
		bufIndexHandle = ibt.get(0);
		vertexBuffer = ibt.get(1);
		
		// calculate vertex stride, etc. 
		boolean useHalf = GL20.gl.isOESHalfFloatSupported();
		floatType = (useHalf) ? 36193 /* GL_HALF_FLOAT_OES */ : GL20.GL_FLOAT;
		int bytesPerFloat = (useHalf) ? 2 : 4;
		
		// Reset every offset to -1, meaning the attribute is absent, so rebuilding from new data
		// never keeps an offset from an earlier layout.
		vertexStride = 0;
		positionOffset = normalOffset = texcoordOffset = colorOffset = skinWeightOffset = skinIndexOffset = tangentOffset = -1;
		// Each present attribute starts at the running stride, in the order position, normal,
		// texcoord, color, skin index, skin weight, tangent. With 4-byte floats, positions plus
		// normals plus texcoords give offsets 0, 12 and 24 and a stride of 32. With half floats
		// they give 0, 6 and 12 and a stride of 16.
		if (meshData.positions != null) { positionOffset = vertexStride;  vertexStride += 3*bytesPerFloat; }
		if (meshData.normals != null) { normalOffset = vertexStride;      vertexStride += 3*bytesPerFloat; }
		if (meshData.texcoords != null) { texcoordOffset = vertexStride;  vertexStride += 2*bytesPerFloat; }
		if (meshData.colors != null) { colorOffset = vertexStride;        vertexStride += 4*bytesPerFloat; }
		if (meshData.skinIndexes != null) { skinIndexOffset = vertexStride;   vertexStride += 4*bytesPerFloat; }
		if (meshData.skinWeights != null) { skinWeightOffset = vertexStride;  vertexStride += 4*bytesPerFloat; }
		if (meshData.tangents != null) { tangentOffset = vertexStride;        vertexStride += 4*bytesPerFloat; }
				
		float[] vertexArray = meshData.getInterleavedVertices(true);
		
		// The byte size is the element count times 2 for half floats or 4 for full floats.
		int numBytes = vertexArray.length * ((useHalf == false) ? 4 : 2);

		Buffer vertexBufferData;
		
		if(useHalf == true)
		{
			ShortBuffer shortBuffer = Utility.newShortBuffer(vertexArray.length);	
			vertexBufferData = shortBuffer;
			
	    	for(float value : vertexArray)
	    	{
				shortBuffer.put(Utility.convertFloat32toFloat16(value));
	    	}	
		}
		else
		{			
			FloatBuffer floatBuffer = Utility.newFloatBuffer(vertexArray.length);
			vertexBufferData = floatBuffer;		
			Utility.putArrayToBuffer(vertexArray, 0, floatBuffer, vertexArray.length);
		}

		// Rewind so that glBufferData reads from the start, because the writes above may leave the
		// position at the end.
		vertexBufferData.position(0);
		
		GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vertexBuffer);
		GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, numBytes, vertexBufferData, GL20.GL_STATIC_DRAW);
    	GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
    	     	
    	// setup the index buffer
    	ShortBuffer indexBuffer = Utility.newShortBuffer(meshData.indices.length);  	
    	indexBuffer.put(meshData.indices);
    	((Buffer) indexBuffer).position(0);
    	// Each index is a 2-byte short, so shifting left by one doubles the count.
    	numBytes = meshData.indices.length << 1;
    	GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
    	GL20.gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, numBytes, indexBuffer, GL20.GL_STATIC_DRAW);
    	GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
    	frameCount = meshData.framesCount;
    	numIndices = indexBuffer.capacity();
	}


	@Override
	public void renderFrame_setup(ShaderProgram prog, int frameNum, int frameNum2, float blendAmt)
	{		
		// An out-of-range frame falls back to frame 0 instead of pointing past the uploaded data.
		if (frameNum >= frameCount || frameNum < 0)
		{
			SysLog.writeD("ERROR: InterleavedMeshMesh.renderFrame ("+meshName+") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}

		// Frames are treated as consecutive blocks of numElements vertices. For example, frame 2
		// with 100 vertices and stride 32 starts at 2*100*32 = 6400 bytes.
		int offset = (frameNum * numElements * vertexStride);
		prog.setAttribute(0, vertexBuffer, floatType, false, vertexStride, positionOffset+offset);
		prog.setAttribute(1, vertexBuffer, floatType, false, vertexStride, normalOffset+offset);
		prog.setAttribute(4, vertexBuffer, floatType, false, vertexStride, texcoordOffset+offset);
		// Attributes 0, 1 and 4 are bound unconditionally, while the rest are bound only when
		// their offset is positive, so an absent attribute (-1) is skipped.
		if (colorOffset > 0)
			prog.setAttribute(2, vertexBuffer, floatType, false, vertexStride, colorOffset+offset);
		if (skinIndexOffset > 0)
			prog.setAttribute(13, vertexBuffer, floatType, false, vertexStride, skinIndexOffset+offset);
		if (skinWeightOffset > 0)
			prog.setAttribute(14, vertexBuffer, floatType, false, vertexStride, skinWeightOffset+offset);
		if (tangentOffset > 0)
			prog.setAttribute(3, vertexBuffer, floatType, false, vertexStride, tangentOffset+offset);
		
		// The index buffer is left bound for the indexed draw that follows.
		GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}

	
	@Override
	public void renderFrame_skinSetup(ShaderProgram prog, AnimPlayer aPlayer)
	{
		int numBones = aPlayer.getBufferNumBones();
		// Meshes or players without bones skip the skinning uniforms entirely.
		if (numBones > 0)
		{			
			// pass skinning data to shader		
			prog.setUniformArray(50, aPlayer.getCurrentQuatBuffer(), numBones);
			prog.setUniformArray(51, aPlayer.getCurrentPosBuffer(), numBones);
		}		
		
	}
		

	@Override
	public int getLastFrame()
	{
		return frameCount - 1;
	}
}
