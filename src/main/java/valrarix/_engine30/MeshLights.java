package valrarix._engine30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups vertices by color into point buckets. Each bucket gets its own GPU buffer of positions.
 */
public class MeshLights extends Mesh
{
	private HashMap<String, Bucket> buckets 		= new HashMap<String, Bucket>();		// lights by bucket handle -- anything matched to this bucket will be catalogued
	private HashMap<String, short[]> bucketColors 	= new HashMap<String, short[]>();

	/**
	 * The first color registered for a handle wins; later calls with the same handle are ignored.
	 */
	public void addBucket(String handle, int colorR, int colorG, int colorB)
	{
		if (bucketColors.containsKey(handle) == false)
		{
			short[] colorBucket = new short[3];
			colorBucket[0] = (short) colorR;
			colorBucket[1] = (short) colorG;
			colorBucket[2] = (short) colorB;
			bucketColors.put(handle, colorBucket);
		}
	}


	/**
	 * A bucket with no matching vertices gets no entry, so renderPoints draws nothing for it.
	 */
	@Override
	public synchronized void createFromData(Mesh.Data meshData, boolean generateTangents) 
	{
		// for each bucket in bucketColors, collect the points which match
		// the points are collected in two passes: one to count, one to fill
		for (String bucketHandle : bucketColors.keySet())
		{
			final short[] tolerance = bucketColors.get( bucketHandle );
			// The first pass passes a null array, so it only counts matches.
			int totalLightsAdded = collectNearbyPoints(null, meshData.positions, meshData.colors, meshData.getVertexCount(), tolerance);
			
			// only add if we have matching points
			if (totalLightsAdded > 0)
			{
				float[] positions = new float[ totalLightsAdded * 3 ];
				
				// The second pass runs on the same inputs, so it fills exactly totalLightsAdded
				// points.
				collectNearbyPoints(positions, meshData.positions, meshData.colors, meshData.getVertexCount(), tolerance);
				
				// add the data to the GPU
				
				int dataSize = (totalLightsAdded*3) << 2;
				
				ByteBuffer buffer = ByteBuffer.allocateDirect(dataSize);
				// Native byte order is required because GL reads the raw bytes.
				buffer.order(ByteOrder.nativeOrder());
				FloatBuffer vertexBufferData = buffer.asFloatBuffer();
				((Buffer) vertexBufferData).position(0);
				// put advances the position, so it is reset before the upload.
				vertexBufferData.put(positions);
				((Buffer) vertexBufferData).position(0);
				
		    	IntBuffer ibt;
		    	// A direct buffer receives the generated buffer name.
		    	ByteBuffer vByteBuffer = ByteBuffer.allocateDirect(4); //one int to get the name/handle 
		    	vByteBuffer.order(ByteOrder.nativeOrder());
		    	ibt = vByteBuffer.asIntBuffer();
		    	
		    	GL20.gl.glGenBuffers(1, ibt);
				int vertMem = ibt.get(0);

		    	GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vertMem);
		    	GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, dataSize, vertexBufferData, GL20.GL_STATIC_DRAW);
		    	GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

		    	// add to the buckets set
				Bucket b = new Bucket();
				
				b.handle = vertMem;
				b.pointCount = (positions.length/3);
				
				// Running this again replaces any earlier bucket stored under the same handle.
				buckets.put(bucketHandle, b);
				
			}
			
			SysLog.writeV("MeshLights bucket " + bucketHandle + " found " + totalLightsAdded + " matches");
		}

	}



	// returns number of lights pushed into result array
	private int collectNearbyPoints(float[] resultArray, float[] positions, byte[] colors, int vertexCount, short[] tolerance)
	{
		int resultArrayPointer = 0;
		short vertColor[] = new short[3];
		
		for(int i = 0; i < vertexCount; i++)
		{
			int normPointer = i * 3;
			// Colors take 4 bytes per vertex and positions take 3 floats per vertex.
			int colPointer = i << 2;
			
			// copy red, green, blue
			vertColor[0] = (short) (colors[colPointer]);
			// Java bytes are signed, so the mask maps -56 back to 200 and keeps each channel in
			// 0..255.
			vertColor[0] &= 0xff;
			vertColor[1] = (short) (colors[colPointer+1]);
			vertColor[1] &= 0xff;
			vertColor[2] = (short) (colors[colPointer+2]);
			vertColor[2] &= 0xff;
			
			// do we match this vertex?
			boolean match = true;
			for(int j = 0; j < 3; j++)
			{
				// A channel matches when it is within 15 of the bucket color. For a value of 200,
				// channels 185..215 match and 184 or 216 do not.
				if (tolerance[j] + 16 <= vertColor[j] || tolerance[j] - 16 >= vertColor[j]) match = false;
			}
			
			// match.  push to the result array
			if (match)
			{
				if (resultArray != null)
				{
					int arrayElement = (resultArrayPointer * 3);
					
					resultArray[arrayElement]   = positions[normPointer];
					resultArray[arrayElement+1] = positions[normPointer+1];
					resultArray[arrayElement+2] = positions[normPointer+2];
				}
				
				// The counter advances whether or not an array is given, so both passes return the
				// same count.
				resultArrayPointer++;
			}
			
		}
		
		return resultArrayPointer;
	}

	
	// draw POINTS to the screen for the bucket matching the handle string
	public void renderPoints(String bucketHandle, ShaderProgram sp)
	{
		// get bucket from handle
		Bucket b = buckets.get(bucketHandle);
		
		// if we have any data, render!
		if (b != null)
		{
			sp.setAttribute(0, b.handle);
			
			GL20.gl.glDrawArrays(GL20.GL_POINTS, 0, b.pointCount);
	    	GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		}
	}
	
	
	// animates light buckets: add sequences, then update and render them.
	// each sequence steps through its buckets using an array of delays.
	public static class LightController
	{
		// an animated set of lights, stepping through names and colors by delay
		public class Sequence
		{
			private int currentIndex = 0;
			private float elapsed = 0;
			
			/**
			 * delays, colors and names are read by the same index. The index wraps at
			 * delays.length, so colors and names need at least that many entries.
			 */
			private float[] delays;
			private Vector4[] colors;
			private String[] names;
			
			public Sequence(float[] delays, Vector4[] colors, String[] names)
			{
				this.delays = delays;
				this.colors = colors;
				this.names = names;
			}
			
			public void render(ShaderProgram sp, MeshLights m, float globalColorMultiplier, float globalSize)
			{
				// draw my buckets
				sp.setUniform(37, globalSize);
				
				// set the color to draw with
				Vector4 v1 = colors[currentIndex];
				sp.setUniform(42, v1.x * globalColorMultiplier, v1.y * globalColorMultiplier, v1.z * globalColorMultiplier, v1.a);
				m.renderPoints(names[currentIndex], sp);
			}
			
			public void update(float delta)
			{
				elapsed += delta;
				
				// The index advances at most one step per update, and the leftover time carries
				// over. Example: delay 0.5, elapsed 0.4 plus delta 0.3 gives 0.7, so the index
				// steps and elapsed becomes 0.2.
				if (elapsed > delays[currentIndex])
				{
					elapsed -= delays[currentIndex];
					
					currentIndex++;
					
					if (currentIndex >= delays.length)
					{
						currentIndex = 0;
					}
				}
			}
			
			public String getCurrentName()
			{
				return names[currentIndex];
			}
			
			public Vector4 getCurrentColor()
			{
				return colors[currentIndex];
			}
		}
		
		// draws all lights except for those in the active set, essentially causing that set to "blink"
		public class SequenceInverse extends Sequence
		{
			/**
			 * This class keeps its own copies of the state and overrides every method that reads
			 * them.
			 */
			private int currentIndex = 0;
			private float elapsed = 0;
			
			private float[] delays;
			private Vector4[] colors;
			private String[] names;
			
			public SequenceInverse(float[] delays, Vector4[] colors, String[] names)
			{
				super(delays, colors, names);
				this.delays = delays;
				this.colors = colors;
				this.names = names;
			}
			
			@Override
			public void render(ShaderProgram sp, MeshLights m, float globalColorMultiplier, float globalSize)
			{
				// draw my buckets
				sp.setUniform(37, globalSize);
				
				// set the color to draw with
				Vector4 v1 = colors[currentIndex];
				sp.setUniform(42, v1.x * globalColorMultiplier, v1.y * globalColorMultiplier, v1.z * globalColorMultiplier, v1.a);

				// render all buckets except for current index
				for(int i = 0; i < names.length; i++)
				{
					if (i != currentIndex)
					{
						m.renderPoints(names[i], sp);
					}					
				}
			}

			
			@Override
			public void update(float delta)
			{
				elapsed += delta;
				
				if (elapsed > delays[currentIndex])
				{
					elapsed -= delays[currentIndex];
					
					currentIndex++;
					
					if (currentIndex >= delays.length)
					{
						currentIndex = 0;
					}
				}
			}
			
			@Override
			public String getCurrentName()
			{
				return names[currentIndex];
			}
			
			@Override
			public Vector4 getCurrentColor()
			{
				return colors[currentIndex];
			}
		}

		
		
		private ArrayList<Sequence> sequences = new ArrayList<LightController.Sequence>();
		
		
		public void addSequence(float[] delays, Vector4[] colors, String[] names)
		{
			addSequence(new Sequence(delays, colors, names));
		}
		
		public void addSequenceInverse(float[] delays, Vector4[] colors, String[] names)
		{
			addSequence(new SequenceInverse(delays, colors, names));
		}

		
		public void addSequence(Sequence sequence)
		{
			sequences.add(sequence);
		}

		public void update(float delta)
		{
			for(Sequence sequence : sequences)
			{
				sequence.update(delta);
			}
		}
		
		public void render(RenderManager rm, MeshLights m, String textureName, float globalColorMultiplier, float globalSize)
		{
			render(rm, m, textureName, globalColorMultiplier, globalSize, null);
		}
		
		/**
		 * When lightOffset is null, uniform 32 keeps whatever value the program last had.
		 */
		public void render(RenderManager rm, MeshLights m, String textureName, float globalColorMultiplier, float globalSize, Vector3 lightOffset)
		{
			// use textured points
			ShaderProgram sp = rm.shaderManager.getProgram("lights");
			rm.bind(sp);
			
			// Sampler 15 reads texture unit 0, where the named texture is then bound.
			sp.setSample(15, 0);
			rm.texManager.bindTextureID( textureName );
			
			rm.bindTransforms();
			sp.setUniform(33, rm.getCamera().getPosition());
						
			if (lightOffset != null)
			{
				sp.setUniform(32, lightOffset);
			}
						
			// All sequences share the shader state set above; each one sets only its own size and
			// color.
			for(Sequence sequence : sequences)
			{
				sequence.render(sp, m, globalColorMultiplier, globalSize);
			}
		}
	}
	
	private final class Bucket
	{
		/**
		 * handle is the GL buffer name and pointCount is the number of points drawn from it.
		 */
		int handle;
		int pointCount;
	}
	
}
