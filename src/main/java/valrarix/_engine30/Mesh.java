/*
 * Loads mesh models from a binary or text stream into a Data holder of flat arrays, can derive
 * tangents, then uploads the arrays as OpenGL buffer objects and draws them. load reads a
 * four-byte magic, rewinds, and hands the stream to loadBinary or loadText. createFromData turns a
 * Data into vertex, normal and optional tangent buffers for each animation frame, plus index,
 * texcoord, color and skin buffers that all frames share. renderFrame_setup, renderFrame_render
 * and renderFrame_clear bind those buffers to shader slots, draw indexed triangles and unbind, and
 * must run in that order. Tags are named per-frame attachment frames looked up by lowercase name,
 * with a shared identity tag returned on any miss.
 */
package valrarix._engine30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the GL buffer handles and counts for one uploaded mesh; createFromData fills them and
 * unload deletes them.
 */
public class Mesh {
	
	/**
	 * Data.getTagFramesCount reads its frame count from the TAG_CENTROID tag, so it needs that tag
	 * in the map.
	 */
	public static final String TAG_CENTROID = "tag_centroid";
	public static final String TAG_XYZ_MIN = "tag_xyz_min";
	public static final String TAG_XYZ_MAX = "tag_xyz_max";
	/**
	 * Shared fallback that getTag returns for any missing tag. The first constructor call builds
	 * it with one frame at the origin, up (0,0,1) and forward (1,0,0).
	 */
	private static Tag identityTag = null;
	
	/**
	 * numElements is the vertex count of one frame and numIndices the length of the index array,
	 * three per triangle; createFromData sets both and the draw calls use them as counts.
	 */
	protected int numTriangles, numElements, numIndices;
	/**
	 * Keys are lowercase tag names; null when the model had no tags, which getTag and hasTag treat
	 * as no match.
	 */
	protected LinkedHashMap<String,Tag> tags = null;
	/**
	 * One Frame per animation frame, indexed by frame number; stays null until createFromData runs
	 * on a model with at least one vertex.
	 */
	protected Frame[] frames;
	public String meshName;
	/**
	 * GL buffer names for the per-frame attributes; 0 means no buffer was created, which
	 * renderFrame_setup checks for tangents.
	 */
	protected class Frame {
		public int bufVertexHandle = 0;
		public int bufNormalHandle = 0;
		public int bufTangentHandle = 0;
	}
	
	private int bufTexcoordHandle = 0;	// 2d texture coordinate, float, float
	private int bufColorHandle = 0;		// RGBA 0-255, byte, byte, byte, byte
	protected int bufIndexHandle = 0;	// short
	protected int bufSkinIndexHandle = 0; // 4 bone indices per vertex, byte
	protected int bufSkinWeightHandle = 0; // 4 bone weights per vertex, normalized byte
	
	/**
	 * Component type of the vertex and texcoord buffers: GL_FLOAT, or the half-float type when
	 * createFromData picks half floats. The render methods pass it as the attribute type.
	 */
	protected int floatType = GL11.GL_FLOAT;
	
	/**
	 * Only builds identityTag on first use; a new Mesh has no frames or tags until createFromData
	 * runs.
	 */
	public Mesh() {
		if (identityTag == null) {
			identityTag = new Tag(1);
			identityTag.addPosition(0, 0, 0, 0);
			identityTag.addNormUp(0, 0, 1, 0);
			identityTag.addNormForward(1, 0, 0, 0);
		}
		
	}
	
	/**
	 * Needs frames to be set; with 3 frames it returns 2.
	 */
	public int getLastFrame() { return frames.length-1; }
	
	/**
	 * Returns names in the map's iteration order, which is insertion order for a LinkedHashMap.
	 * Returns null rather than an empty array when there are none.
	 */
	public static String[] getTagNames(AbstractMap<String,Tag> source) {
		if (source == null || source.size() == 0) return null;
		Set<String> keys = source.keySet();
		String[] results = keys.toArray(new String[keys.size()]);
		return results;
	}
	
	/**
	 * Collects tags whose name contains matchName. An empty string matches all. A null or empty
	 * map gives an empty list.
	 */
	public static Tag[] getTagList(AbstractMap<String,Tag> source, String matchName, boolean sort) {
		// Lowercased to match the lowercase keys the loaders store; an empty string is contained
		// in every name, so it matches all.
		matchName = matchName.toLowerCase(Locale.ENGLISH);
		// store all matching names
		String[] allNames = getTagNames(source);
		if (allNames == null) return new Tag[0];
		// Sorting the name array fixes the output order; without it, results follow the map's
		// iteration order.
		if (sort) Arrays.sort(allNames);
		int matches = 0;
		// The first pass only counts matches, to size the result exactly; e.g. names gun_l, gun_r
		// and head with match gun give 2.
		for (String aName : allNames) if (aName.contains(matchName)) matches++;
		Tag[] results = new Tag[matches];
		matches = 0;
		// The second pass fills in the same order, so results[k] is the tag of the k-th matching
		// name.
		for (int i=0; i<allNames.length; i++) {
			String aName = allNames[i];
			if (aName.contains(matchName)) {
				results[matches] = source.get(aName);
				matches++;
			}
		}
		return results;
	}
	
	public String[] getTagNames() {
		return Mesh.getTagNames(tags);
	}
	
	/**
	 * An empty match string returns every tag, in map order.
	 */
	public Tag[] getTagList() {
		return Mesh.getTagList(tags, "", false);
	}
	
	public Tag[] getTagList(String aName, boolean sort) {
		return Mesh.getTagList(tags, aName, sort);
	}
	
	/**
	 * Defaults to output sorted by name.
	 */
	public Tag[] getTagList(String aName) {
		return Mesh.getTagList(tags, aName, true);
	}
	
	/**
	 * Case-insensitive because the keys are stored lowercase.
	 */
	public boolean hasTag(String tagName) {
		return tags != null && tags.containsKey(tagName.toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * Never returns null. A missing map, a missing name or an exception during lookup all log and
	 * return the shared identityTag, so a miss looks like a tag at the origin.
	 */
	public Tag getTag(String tagName) {
		
		if (tags == null) {
			SysLog.writeD("ERROR: Attempted to acquire tag, but model "+meshName+" has no tags: "+tagName);
			return identityTag;
		}
		// The catch also covers a null tagName, whose toLowerCase call throws.
		try {
			Tag tag = tags.get(tagName.toLowerCase(Locale.ENGLISH));
			if (tag != null) return tag;
		} catch (Exception eek) {}
		SysLog.writeD("Couldn't find tag in model "+meshName+": " + tagName);
		return identityTag;
	}

	
	/**
	 * Deletes each frame's vertex, normal and tangent buffers, then the index, texcoord, color
	 * and skin buffers.
	 */
	public synchronized void unload() {

		// Scratch list of two GL buffer names, reset to position 0 before each delete. OpenGL
		// ignores the name 0, so handles that were never created (no colors, no tangents) are
		// passed along with no effect.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer result = byteBuffer.asIntBuffer();
		
		// frames can be null when createFromData returned early for a model with no vertices.
		if (frames != null) {
			for (int i=0; i<frames.length; i++) {
				result.put(0, frames[i].bufNormalHandle);
				result.put(1, frames[i].bufVertexHandle);
				result.position(0);
				GL20.gl.glDeleteBuffers(2, result);
				result.put(0, frames[i].bufTangentHandle);
				result.position(0);
				GL20.gl.glDeleteBuffers(1, result);
			}
		}
		// The shared buffers are deleted once after all the per-frame ones.
		result.put(0, bufIndexHandle);
		result.put(1, bufTexcoordHandle);
		result.position(0);
		GL20.gl.glDeleteBuffers(2, result);
		result.put(0, bufColorHandle);
		result.put(1, bufSkinIndexHandle);
		result.position(0);
		GL20.gl.glDeleteBuffers(2, result);
		result.put(0, bufSkinWeightHandle);
		result.position(0);
		GL20.gl.glDeleteBuffers(1, result);
	}
	
	/**
	 * Returns null for an unknown magic or a read error. reset must succeed on the stream, which
	 * needs mark support and a mark at the start, as a fresh ByteArrayInputStream has; otherwise
	 * the exception path returns null.
	 */
	public static Data load(String name, InputStream input) {
		boolean modelIsBinary = false;
		try {
	        byte buffer[] = new byte[4];
	        // Only the first four bytes are checked: TMDL selects the text loader, BMDL the binary
	        // one.
	        input.read(buffer, 0, buffer.length);
	        if (buffer[0] == 'T' && buffer[1] == 'M' && buffer[2] == 'D' && buffer[3] == 'L') {
	        	// text model
	        } else if (buffer[0] == 'B' && buffer[1] == 'M' && buffer[2] == 'D' && buffer[3] == 'L') {
	        	modelIsBinary = true;
	        } else {
				SysLog.writeD("MeshManager: ERROR, encoding tag is neither binary nor text: " + name);
				return null;
	        }
			// Rewinds so both loaders see the magic again: loadBinary skips it, and loadText reads
			// it as the tmdl line whose second token is the version.
			input.reset();
		} catch (Exception e2) {
			SysLog.writeD("MeshManager: ERROR reading " + name);
			return null;
		}
		
		Data data;
		if (modelIsBinary) {
			data = Mesh.loadBinary(input);
		} else {
			data = Mesh.loadText(input);
		}
		// The name is set here, so a Data from either loader carries the name passed to load.
		if (data != null) {
			data.name = name;
		}
		return data;
	}
	
	/**
	 * Reads a big-endian chunked format: a header, then WIND, TEXT, optional COLR, optional SKIN,
	 * VERT, NORM and, from version 5, TAGS, with TANG before it only from version 10. A chunk is a
	 * 4-byte tag, an int count, 8 skipped bytes, the payload and 4 trailing skipped bytes. Any
	 * wrong tag or short read throws, and the method returns null.
	 */
	private static Data loadBinary(InputStream stream) {
		
		float[] positions = null;
		byte[] normals = null;
		byte[] tangents = null;
		byte[] skinIndexes = null;
		byte[] skinWeights = null;
		float[] texcoords = null;
		byte[] colors = null;
		short[] indices = null;
		int framesCount = 0;
		int tagFramesCount = 0;
		LinkedHashMap<String,Tag> tags = new LinkedHashMap<String,Tag>();
		
		try {
			DataInputStream data = new DataInputStream(stream);
			byte[] chunk = new byte[4];
			byte[] readShorts;
			byte[] readBytes;
			byte[] readFloats;
			// Header: skip the magic, read the version, ignore one int, read the frame count.
			// Below version 11 the tags reuse framesCount; later versions store their own tag
			// frame count. Four more bytes are skipped before the first chunk.
			data.skip(4);
			int ver = data.readInt();
			data.readInt();
			framesCount = data.readInt();
			if (ver < 11) {
				data.skip(12);
				tagFramesCount = framesCount;
			} else {
				tagFramesCount = data.readInt();
				data.skip(8);
			}
			data.skip(4);
			
			data.readFully(chunk, 0, 4);
			if (!(chunk[0] == 'W' && chunk[1] == 'I' && chunk[2] == 'N' && chunk[3] == 'D')) {
				SysLog.writeD(" - invalid chunk tag: " +chunk+ ", expected WIND");
				throw new Exception();
			}
			// numFaces triangles of three 16-bit indices each, read as one block and decoded
			// big-endian, e.g. bytes 0x01 0x02 give 258.
			int numFaces = data.readInt();
			indices = new short[numFaces*3];
			data.skip(8);
			int total = (indices.length) << 1;
			readBytes = new byte[total];
			data.readFully(readBytes);
			int bytePos = 0;
			for (int i=0; i<indices.length; i++) {
				// The high byte keeps its sign and the low byte is masked, so 0xFF 0xFF gives -1.
				indices[i] = (short) ((readBytes[bytePos]<<8) + (readBytes[bytePos+1]& 0xFF));
				bytePos+=2;				
			}
			data.skip(4);
	
			data.readFully(chunk, 0, 4);
			if (!(chunk[0] == 'T' && chunk[1] == 'E' && chunk[2] == 'X' && chunk[3] == 'T')) {
				SysLog.writeD(" - invalid chunk tag: " +chunk+ ", expected TEXT");
				throw new Exception();
			}
			// The count is per vertex: two floats each, four bytes per float.
			texcoords = new float[data.readInt() << 1];
			data.skip(8);
			total = (texcoords.length) << 2;
			readFloats = new byte[total];
			data.readFully(readFloats);
			bytePos = 0;
			for (int i=0; i<texcoords.length; i++) {
				// Builds a big-endian IEEE float from four bytes; the top byte needs no mask
				// because shifting by 24 pushes its sign extension out.
				texcoords[i] = Float.intBitsToFloat(  (readFloats[bytePos]<<24) + ((readFloats[bytePos+1]&0xFF)<<16) + ((readFloats[bytePos+2]&0xFF)<<8) + (readFloats[bytePos+3]&0xFF) );
				bytePos+=4;
			}
			data.skip(4);
			
			data.readFully(chunk, 0, 4);
			// COLR is optional. If present, its four RGBA bytes per vertex are read raw and the
			// next tag is loaded; otherwise the tag already read is tested as SKIN.
			if (chunk[0] == 'C' && chunk[1] == 'O' && chunk[2] == 'L' && chunk[3] == 'R') {
				colors = new byte[data.readInt() << 2];
				data.skip(8); 
				data.readFully(colors);
				data.skip(4);
		 		data.readFully(chunk, 0, 4);
			}
			
			if (chunk[0] == 'S' && chunk[1] == 'K' && chunk[2] == 'I' && chunk[3] == 'N') {
				int numSkins = data.readInt();
				// Each vertex has 8 bytes, four bone indices then four weights, split into two
				// arrays of 4 per vertex. Vertex k's record at i = 8k lands at i/2 = 4k.
				byte[] skinData = new byte[numSkins << 3]; // 4 bytes for indices, 4 bytes for weights
				SysLog.writeV("  - contains skin data");
				data.skip(8);
				data.readFully(skinData);
				skinIndexes = new byte[numSkins << 2];
				skinWeights = new byte[numSkins << 2];
				for (int i=0; i<skinData.length; i+=8) {
					skinIndexes[i/2] = skinData[i];   
					skinIndexes[(i/2)+1] = skinData[i+1];
					skinIndexes[(i/2)+2] = skinData[i+2];
					skinIndexes[(i/2)+3] = skinData[i+3];
					skinWeights[i/2] = skinData[i+4];
					skinWeights[(i/2)+1] = skinData[i+5];
					skinWeights[(i/2)+2] = skinData[i+6];
					skinWeights[(i/2)+3] = skinData[i+7];
				}
				data.skip(4);
		 		data.readFully(chunk, 0, 4);
			}

			// VERT is required after the optional chunks.
			if (!(chunk[0] == 'V' && chunk[1] == 'E' && chunk[2] == 'R' && chunk[3] == 'T')) {
				SysLog.writeD(" - invalid chunk tag: " +chunk+ ", expected VERT");
				throw new Exception();
			}
			// Positions for all frames, stored frame after frame: count × 3 × framesCount signed
			// 16-bit values.
			positions = new float[data.readInt() * 3 * framesCount];
			float vertFactor;
			// Before version 9 the divisor is an int, with 0 meaning 128, followed by 4 skipped
			// bytes; later versions store a float with no skip.
			if (ver < 9) {
				vertFactor = data.readInt();		// VERT scale factor
				if (vertFactor == 0) vertFactor = 128;
				data.skip(4);
			} else {
				vertFactor = data.readFloat();		// VERT scale factor
			}
			total = (positions.length) << 1;
			readShorts = new byte[total];
			data.readFully(readShorts);
			bytePos = 0;
			for (int i=0; i<positions.length; i++) {
				// Each position is the signed short divided by the factor, e.g. raw 256 with
				// factor 128 gives 2.0.
				positions[i] = ((readShorts[bytePos]<<8) + (readShorts[bytePos+1]&0xFF)) / vertFactor;
				bytePos+=2;
			}
			data.skip(4);
			
			data.readFully(chunk, 0, 4);
			if (!(chunk[0] == 'N' && chunk[1] == 'O' && chunk[2] == 'R' && chunk[3] == 'M')) {
				SysLog.writeD(" - invalid chunk tag: " +chunk+ ", expected NORM");
				throw new Exception();
			}
			// Normals stay as signed bytes, three per vertex per frame, with no decoding.
			normals = new byte[data.readInt() * 3 * framesCount];
			data.skip(8);
			data.readFully(normals);
			
			// Files before version 5 end after NORM and have no tags.
			if (ver >= 5) {
				data.skip(4);
				data.readFully(chunk, 0, 4);
				// TANG is recognized only from version 10: four signed bytes per vertex per frame.
				if (ver >= 10 && chunk[0] == 'T' && chunk[1] == 'A' && chunk[2] == 'N' && chunk[3] == 'G') {
					SysLog.writeV("  - contains tangents");
					tangents = new byte[(data.readInt() << 2) * framesCount];
					data.skip(8);
					data.readFully(tangents);
					data.skip(4);
					data.readFully(chunk, 0, 4);
				}
				if (!(chunk[0] == 'T' && chunk[1] == 'A' && chunk[2] == 'G' && chunk[3] == 'S')) {
					SysLog.writeD(" - invalid chunk tag: " +new String(chunk)+ ", expected TAGS");
					throw new Exception();
				}

				int numTags = data.readInt();
				data.skip(8);
				// Each tag frame holds position and up, plus forward from version 8, each three
				// floats; e.g. version 8 with 2 tag frames needs 9 × 4 × 2 = 72 bytes per tag.
				int size = (ver >= 8) ? 9 : 6;
				byte[] tagBytes = new byte[(size<<2) * tagFramesCount];
				// ByteBuffer.wrap defaults to big-endian, like the rest of the file; the same
				// buffer is reread for every tag after position(0).
				ByteBuffer byteBuffer = ByteBuffer.wrap(tagBytes);
				byte[] charBytes = new byte[16];
				float px, py, pz;
				for (int i=0; i<numTags; i++) {
					Tag tag = new Tag(tagFramesCount);
					// Each tag record is a 16-byte name field followed by the float data for all
					// its frames.
					data.readFully(charBytes, 0, charBytes.length);
					data.readFully(tagBytes, 0, tagBytes.length);
					byteBuffer.position(0);
					for (int j=0; j<tagFramesCount; j++) {
						tag.addPosition(byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat(), j);
						px = byteBuffer.getFloat(); py = byteBuffer.getFloat(); pz = byteBuffer.getFloat();
						tag.addNormUp(px, py, pz, j);
						// Before version 8 there is no forward vector; px, py, pz still hold the
						// up vector, so forward is set equal to up.
						if (ver >= 8) {
							px = byteBuffer.getFloat(); py = byteBuffer.getFloat(); pz = byteBuffer.getFloat();
						}
						tag.addNormForward(px, py, pz, j);
					}
					// Names are trimmed and lowercased so lookups are case-insensitive; a later
					// tag with the same name replaces the earlier value in the map.
					String keyName = new String(charBytes).trim();
					tag.setName(keyName.toLowerCase(Locale.ENGLISH));
					tags.put(keyName.toLowerCase(Locale.ENGLISH), tag);
				}
			}
		} catch (Exception e) {
			SysLog.writeD(" - ERROR reading model!");
			return null;
		}
		
		Data data = new Data(positions, normals, tangents, skinIndexes, skinWeights, texcoords, colors, indices, framesCount);
		// tags stays null on the Data when the file had none, which Mesh treats as having no tags.
		if (tags.size() > 0) data.tags = tags;
		return data;
	}
	
	/**
	 * Parses a line-based format after lowercasing the whole file. A header line, found by the
	 * keyword it contains, sizes an array and sets mode. Other lines with more than two tokens are
	 * data for the current mode, and their first token is ignored. Any parse or index error logs
	 * the line number and returns null.
	 */
	private static Data loadText(InputStream stream) {

		float[] positions = null;
		byte[] normals = null;
		byte[] tangents = null;
		byte[] skinIndexes = null;
		byte[] skinWeights = null;
		float[] texcoords = null;
		byte[] colors = null;
		short[] indices = null;
		int modelVer = 0;
		LinkedHashMap<String,Tag> tags = new LinkedHashMap<String,Tag>();
		Tag lastTag = null;
		// Current section: 1 vertex, 2 texcoord, 3 color, 4 normal, 5 winding, 6 tag, 7 tangent, 8
		// skin data.
		int mode = 0;
		// Write cursors into each array; they are never reset, so repeated sections append.
		int posI = 0;
		int normI = 0;
		int texcI = 0;
		int tangI = 0;
		int skinI = 0;
		int colorI = 0;
		int indexI = 0;
		int tagVert = 0;
		// Both default to one frame; numframes and numtagframes lines must come before the
		// sections they size.
		int numFrames = 1;
		int numTagFrames = 1;
		int line_num = 0;
		String line = "";
		byte[] fileBytes = null;

		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byte[] readBuf = new byte[4096];
			int readCount;
			while ((readCount = stream.read(readBuf)) != -1) byteOut.write(readBuf, 0, readCount);
			fileBytes = byteOut.toByteArray();
			// Lowercasing means keywords and tag names are matched in lowercase.
			String blob = (new String(fileBytes, "ascii")).toLowerCase(Locale.ENGLISH);
			String[] lines = blob.split("\n");
			line = "";
			
			for (int i=0; i<lines.length; i++) {
				line_num++;
				line = lines[i].trim();
					
				// Splits on single whitespace characters, so a header's count must follow its
				// keyword after exactly one space, in parts[1].
				String[] parts = line.split("\\s");
				
				// The keyword tests use contains, so order matters: normal is tested before
				// tangent, numtagframes before tag because it contains that word, and all of these
				// before the final frame check.
				if (line.contains("vertex")) {
					// Allocated only once, so a later vertex header, e.g. for the next frame,
					// keeps writing at posI into the same array, which is sized for every frame.
					if (positions == null) positions = new float[Integer.parseInt(parts[1]) * 3 * numFrames];
					mode = 1;
				} else if (line.contains("normal")) {
					if (normals == null) normals = new byte[Integer.parseInt(parts[1]) * 3 * numFrames];
					mode = 4;
				} else if (line.contains("tangent")) {
					if (tangents == null) tangents = new byte[(Integer.parseInt(parts[1]) << 2) * numFrames];
					mode = 7;
				} else if (line.contains("skindata")) {
					int numSkins = Integer.parseInt(parts[1]);
					if (skinIndexes == null) skinIndexes = new byte[numSkins << 2];
					if (skinWeights == null) skinWeights = new byte[numSkins << 2];
					mode = 8;
				} else if (line.contains("tc")) {
					// Unlike positions, normals and tangents, the texcoord, color and index arrays
					// are reallocated on every header.
					texcoords = new float[Integer.parseInt(parts[1]) << 1];
					mode = 2;
				} else if (line.contains("color")) {
					colors = new byte[Integer.parseInt(parts[1]) << 2];
					mode = 3;
				} else if (line.contains("winding")) {
					indices = new short[Integer.parseInt(parts[1]) * 3];
					mode = 5;
				} else if (line.contains("tmdl")) {
					modelVer = Integer.parseInt(parts[1]);
				} else if (line.contains("numframes")) {
					numFrames = Integer.parseInt(parts[1]);
				} else if (line.contains("numtagframes")) {
					numTagFrames = Integer.parseInt(parts[1]);
				}  else if (line.contains("tag")) {
					// The tag name is every token after the first, joined with single spaces.
					String tagName = "";
					for (int j=1; j<parts.length; j++) {
						if (!tagName.contentEquals("")) tagName = tagName + " ";
						tagName += parts[j];
					}
					// A new tag restarts tagVert at 0; each tag data line fills the next frame.
					lastTag = new Tag(numTagFrames);
					lastTag.setName(tagName);
					tags.put(tagName, lastTag);
					mode = 6;
					tagVert = 0;
				} else if (!line.contains("frame")) {
					
					// Lines mentioning frame never reach here; lines with two or fewer tokens,
					// such as blank lines, are skipped too.
					if (parts.length <= 2) continue;
					
					float px, py, pz, tu, tv, tw;
					switch (mode) {
					case 1:
						positions[posI] = Float.parseFloat(parts[1]);
						positions[posI+1] = Float.parseFloat(parts[2]);
						positions[posI+2] = Float.parseFloat(parts[3]);
						posI+=3;
						break;
					case 2:
						texcoords[texcI] = Float.parseFloat(parts[1]);
						texcoords[texcI+1] = Float.parseFloat(parts[2]);
						texcI+=2;
						break;
					case 3:
						// Parsed as a short and then cast, so 255 becomes byte -1; interleave
						// masks with 0xFF to get 255 back.
						short r = Short.parseShort(parts[1]);
						short g = Short.parseShort(parts[2]);
						short b = Short.parseShort(parts[3]);
						short a = Short.parseShort(parts[4]);
						colors[colorI] = (byte) r;
						colors[colorI+1] = (byte) g;
						colors[colorI+2] = (byte) b;
						colors[colorI+3] = (byte) a;
						colorI+=4;
						break;
					case 4:
						px = Float.parseFloat(parts[1]); py = Float.parseFloat(parts[2]); pz = Float.parseFloat(parts[3]);
						// Unit components map to signed bytes by ×127, truncated toward zero, e.g.
						// -0.5 becomes -63.
						normals[normI] = (byte) (px * 127);
						normals[normI+1] = (byte) (py * 127);
						normals[normI+2] = (byte) (pz * 127);
						normI+=3;
						break;
					case 5:
						indices[indexI] = Short.parseShort(parts[1]);
						indices[indexI+1] = Short.parseShort(parts[2]);
						indices[indexI+2] = Short.parseShort(parts[3]);
						indexI+=3;
						break;
					case 6:
						px = Float.parseFloat(parts[1]); py = Float.parseFloat(parts[2]); pz = Float.parseFloat(parts[3]);
						tu = Float.parseFloat(parts[4]); tv = Float.parseFloat(parts[5]); tw = Float.parseFloat(parts[6]);
						lastTag.addPosition(px, py, pz, tagVert);
						lastTag.addNormUp(tu, tv, tw, tagVert);
						// Version 8 and later give forward in tokens 7 to 9; older files reuse the
						// up vector as forward.
						if (modelVer >= 8) {
							lastTag.addNormForward(Float.parseFloat(parts[7]), Float.parseFloat(parts[8]), Float.parseFloat(parts[9]), tagVert);
						} else {
							lastTag.addNormForward(tu, tv, tw, tagVert);
						}
						tagVert++;
						break;
					case 7:
						tangents[tangI] = (byte) (Float.parseFloat(parts[1]) * 127);
						tangents[tangI+1] = (byte) (Float.parseFloat(parts[2]) * 127);
						tangents[tangI+2] = (byte) (Float.parseFloat(parts[3]) * 127);
						tangents[tangI+3] = (byte) (Float.parseFloat(parts[4]) * 127);
						tangI+=4;
						break;
					case 8:
						skinIndexes[skinI] = Byte.parseByte(parts[1]);
						skinIndexes[skinI+1] = Byte.parseByte(parts[2]);
						skinIndexes[skinI+2] = Byte.parseByte(parts[3]);
						skinIndexes[skinI+3] = Byte.parseByte(parts[4]);
						// Weights go through short so that 128 to 255 parse; the byte stores them
						// as negatives, which are read back unsigned.
						skinWeights[skinI] = (byte)Short.parseShort(parts[5]);
						skinWeights[skinI+1] = (byte)Short.parseShort(parts[6]);
						skinWeights[skinI+2] = (byte)Short.parseShort(parts[7]);
						skinWeights[skinI+3] = (byte)Short.parseShort(parts[8]);
						skinI+=4;
						break;
					}
				}
			}
			// These run only when the JVM enables assertions; they check that the texcoord count
			// matches the per-frame vertex and normal counts.
			assert(texcI/2 == (posI/numFrames/3));
			assert(texcI/2 == (normI/numFrames/3));
			assert(texcI == texcoords.length);
			
		} catch (Exception eek) {
			SysLog.writeD("ERROR reading model, line " + line_num + ", "+line);
			return null;
		}

		Data data = new Data(positions, normals, tangents, skinIndexes, skinWeights, texcoords, colors, indices, numFrames);
		if (tags.size() > 0) data.tags = tags;
		return data;
	}
	
	/**
	 * Plain arrays for one model. Positions, normals and tangents are per frame, laid out frame
	 * after frame; texcoords, colors, indices and skin data are per vertex and shared by all
	 * frames.
	 */
	public static class Data {
		public String name;
		public LinkedHashMap<String,Tag> tags;
		public final float[] positions;
		public final byte[] normals;
		public byte[] tangents;
		public byte[] skinIndexes;
		public byte[] skinWeights;
		public final float[] texcoords;
		public final byte[] colors;
		public final short[] indices;
		public final int framesCount;
		/**
		 * Cache built by interleave; interleavedWithNormals records which layout it holds.
		 */
		private float[] interleaved;
		private boolean interleavedWithNormals;
		
		public Data(float[] positions, byte[] normals, byte[] tangents, byte[] skinIndexes, byte[] skinWeights, float[] texcoords, byte[] colors, short[] intlIndices, int framesCount) {
			this.positions = positions;
			this.normals = normals;
			this.tangents = tangents;
			this.skinIndexes = skinIndexes;
			this.skinWeights = skinWeights;
			this.texcoords = texcoords;
			this.colors = colors;
			this.indices = intlIndices;
			this.framesCount = framesCount;
		}
		
		/**
		 * For each vertex of each frame, writes position (3), normalized normal (3, optional),
		 * texcoord (2), color (4, 0 to 1), skin indices (4), skin weights (4, 0 to 1) and tangent
		 * (4, divided by 127). Shared attributes are counted once per frame in the length; e.g. 10
		 * vertices, 2 frames, normals only: 60 + 40 + 60 = 160 floats, 20 records of 8.
		 */
		public void interleave(boolean withNormals) {
			int intLength = positions.length + (texcoords.length*framesCount);
			if (withNormals) intLength += normals.length;
			if (colors != null) intLength += colors.length*framesCount;
			if (skinIndexes != null) intLength += skinIndexes.length*framesCount;
			if (skinWeights != null) intLength += skinWeights.length*framesCount;
			if (tangents != null) intLength += tangents.length;
			interleaved = new float[intLength];
			Vector3 normal = new Vector3();

			int vertices = getVertexCount();
			int total = vertices * framesCount;
			int interMark = 0;
			float r,g,b,a;
			
			for (int i=0; i<total; i++) {
				interleaved[interMark++] = positions[i*3];
				interleaved[interMark++] = positions[(i*3)+1];
				interleaved[interMark++] = positions[(i*3)+2];
				if (withNormals) {
					// Normals are rescaled by normalizing the byte vector, not by dividing by 127.
					normal.set(normals[i*3], normals[(i*3)+1], normals[(i*3)+2]);
					normal.normalize();
					interleaved[interMark++] = normal.x;
					interleaved[interMark++] = normal.y;
					interleaved[interMark++] = normal.z;
				}
				// Vertex number within its frame, used for the shared per-vertex arrays; i itself
				// indexes the per-frame ones.
				int index = i % vertices; // not scaled by 3
				interleaved[interMark++] = texcoords[index<<1]; // *2
				interleaved[interMark++] = texcoords[(index<<1)+1];
				if (colors != null) {
					r = (float) (colors[index<<2] & 0xFF) / 255f;
					g = (float) (colors[(index<<2)+1] & 0xFF) / 255f;
					b = (float) (colors[(index<<2)+2] & 0xFF) / 255f;
					a = (float) (colors[(index<<2)+3] & 0xFF) / 255f;
					interleaved[interMark++] = r;
					interleaved[interMark++] = g;
					interleaved[interMark++] = b;
					interleaved[interMark++] = a;
				}
				if (skinIndexes != null) {
					interleaved[interMark++] = (float) skinIndexes[index<<2];
					interleaved[interMark++] = (float) skinIndexes[(index<<2)+1];
					interleaved[interMark++] = (float) skinIndexes[(index<<2)+2];
					interleaved[interMark++] = (float) skinIndexes[(index<<2)+3];
				}
				if (skinWeights != null) {
					r = (float) (skinWeights[index<<2] & 0xFF) / 255f;
					g = (float) (skinWeights[(index<<2)+1] & 0xFF) / 255f;
					b = (float) (skinWeights[(index<<2)+2] & 0xFF) / 255f;
					a = (float) (skinWeights[(index<<2)+3] & 0xFF) / 255f;
					interleaved[interMark++] = r;
					interleaved[interMark++] = g;
					interleaved[interMark++] = b;
					interleaved[interMark++] = a;
				}
				if (tangents != null) {
					// Tangents are per frame, so they are indexed by i; the fourth component is
					// the handedness sign.
					r = tangents[i<<2] / 127f;
					g = tangents[(i<<2)+1] / 127f;
					b = tangents[(i<<2)+2] / 127f;
					a = tangents[(i<<2)+3] / 127f;
					interleaved[interMark++] = r;
					interleaved[interMark++] = g;
					interleaved[interMark++] = b;
					interleaved[interMark++] = a;
				}
			}
			interleavedWithNormals = withNormals;
		}
		
		/**
		 * Computes tangents for each frame from positions, texcoords and indices, storing four
		 * signed bytes per vertex: the tangent made perpendicular to the vertex normal, then a
		 * handedness of ±127. Needs normals and texcoords, and replaces any existing tangents
		 * array. It uses the static scratch vectors tmpNormal and tmpTangent, shared by all Mesh
		 * and Data objects.
		 */
		public void createTangents() {
			int numVerts = getVertexCount();
			int numTriangles = indices.length/3;
			
			// We need to create a tangent buffer based on tex coords at each vertex
			// So each face will influence its 3 vertices
			// Each vertex will get influenced by faces on all sides
			// So accumulate tangent, normalize, and then create the output buffer
			
			float[] tmpTangents = new float[numVerts*3];
			// Accumulators are indexed by vertex only and are cleared at the start of each frame.
			float[] tmpBitangents = new float[numVerts*3];
			// Four bytes per vertex for every frame, e.g. 10 vertices and 2 frames give 80 bytes.
			tangents = new byte[(numVerts<<2) * framesCount];
			float e1x, e2x, e1y, e2y, e1z, e2z;
			float u1, u2, v1, v2;
			short v0,v1i,v2i;
			int frameOffset, intOut;

			// For each frame number
			for (int f=0; f<framesCount; f++) {
				Arrays.fill(tmpTangents, 0f);
				Arrays.fill(tmpBitangents, 0f);

				// For each triangle
				for (int t=0; t<numTriangles; t++) {
					// Get the key vertex indices
					v0 = (short) (indices[t*3]);
					v1i = (short) (indices[(t*3)+1]);
					v2i = (short) (indices[(t*3)+2]);
					// Only positions are offset by frame, since texcoords are shared; frame 1 of
					// 10 vertices starts at float 30.
					frameOffset = f*3*numVerts; // adjust to this frame

					// Find the changes in positions between adjacent vertices
					e1x = positions[(v1i*3)+frameOffset]   - positions[(v0*3)+frameOffset];
					e2x = positions[(v2i*3)+frameOffset]   - positions[(v0*3)+frameOffset];
					e1y = positions[(v1i*3)+1+frameOffset] - positions[(v0*3)+1+frameOffset];
					e2y = positions[(v2i*3)+1+frameOffset] - positions[(v0*3)+1+frameOffset];
					e1z = positions[(v1i*3)+2+frameOffset] - positions[(v0*3)+2+frameOffset];
					e2z = positions[(v2i*3)+2+frameOffset] - positions[(v0*3)+2+frameOffset];
					
					// But we want to step over texture coordinate pairs, not triplets
					u1 = texcoords[v1i<<1] - texcoords[v0<<1];
					u2 = texcoords[v2i<<1] - texcoords[v0<<1];
					v1 = texcoords[(v1i<<1)+1] - texcoords[(v0<<1)+1];
					v2 = texcoords[(v2i<<1)+1] - texcoords[(v0<<1)+1];
					
					float tx;
					float ty;
					float tz;
					float bx;
					float by;
					float bz;
					
					// Detect and avoid NaNs with degenerate triangles
					float div_denominator = (u1*v2) - (u2*v1);
					// A zero UV determinant, as when the three texcoords lie on a line, would
					// divide by zero; such faces add nothing to their vertices.
					if (div_denominator != 0) {
						float div = 1 / div_denominator;
						// Solves the edge/UV system: T = (v2·e1 − v1·e2)/det and B = (u1·e2 −
						// u2·e1)/det.
						tx = ((v2*e1x) - (v1*e2x)) * div;
						ty = ((v2*e1y) - (v1*e2y)) * div;
						tz = ((v2*e1z) - (v1*e2z)) * div;
						bx = ((u1*e2x) - (u2*e1x)) * div;
						by = ((u1*e2y) - (u2*e1y)) * div;
						bz = ((u1*e2z) - (u2*e1z)) * div;
					} else {
						tx = 0;
						ty = 0;
						tz = 0;
						bx = 0;
						by = 0;
						bz = 0;
					}
					
					// Add the face's tangent and bitangent to each of its vertices
					
					tmpTangents[(v0*3)+0] += tx;
					tmpTangents[(v0*3)+1+0] += ty;
					tmpTangents[(v0*3)+2+0] += tz;
					tmpTangents[(v1i*3)+0] += tx;
					tmpTangents[(v1i*3)+1+0] += ty;
					tmpTangents[(v1i*3)+2+0] += tz;
					tmpTangents[(v2i*3)+0] += tx;
					tmpTangents[(v2i*3)+1+0] += ty;
					tmpTangents[(v2i*3)+2+0] += tz;
					
					// Both sums stay unnormalized until the per-vertex pass; the bitangent sum is
					// used only for the handedness sign.
					tmpBitangents[(v0*3)+0] += bx;
					tmpBitangents[(v0*3)+1+0] += by;
					tmpBitangents[(v0*3)+2+0] += bz;
					tmpBitangents[(v1i*3)+0] += bx;
					tmpBitangents[(v1i*3)+1+0] += by;
					tmpBitangents[(v1i*3)+2+0] += bz;
					tmpBitangents[(v2i*3)+0] += bx;
					tmpBitangents[(v2i*3)+1+0] += by;
					tmpBitangents[(v2i*3)+2+0] += bz;
				}
				
				// orthonormalize tangents, check handedness
				
				for (int v=0; v<numVerts; v++) {
					// Output offset is four bytes per vertex, frame after frame; e.g. frame 1,
					// vertex 2 of 10 gives 48.
					intOut = (f*numVerts + v) << 2;
					
					// t = normalize(t - (n * dot(n, t)));
					tmpNormal.set(normals[(f*numVerts+v)*3], normals[((f*numVerts+v)*3)+1], normals[((f*numVerts+v)*3)+2]);
					tmpNormal.normalize();
					tmpTangent.set(tmpTangents[v*3], tmpTangents[(v*3)+1], tmpTangents[(v*3)+2]);
					// Subtracts the normal's share of the accumulated tangent, then normalizes, so
					// the tangent is perpendicular to the normal.
					float d = tmpNormal.dotProduct(tmpTangent);
					tmpNormal.multiply(d);
					tmpTangent.subtract(tmpNormal);
					tmpTangent.normalize();
					
					// handedness 
					tmpNormal.set(normals[(f*numVerts+v)*3], normals[((f*numVerts+v)*3)+1], normals[((f*numVerts+v)*3)+2]);
					tmpNormal.normalize();
					// The cross product of normal and tangent is compared with the accumulated
					// bitangent; a negative dot gives handedness -1, stored as -127.
					Vector3.crossProduct(tmpNormal, tmpNormal, tmpTangent);
					float handedness = (tmpNormal.dotProduct(tmpBitangents[v*3], tmpBitangents[(v*3)+1], tmpBitangents[(v*3)+2]) < 0) ? -1f : 1f;

					tangents[intOut  ] = (byte) (tmpTangent.x * 127f);
					tangents[intOut+1] = (byte) (tmpTangent.y * 127f);
					tangents[intOut+2] = (byte) (tmpTangent.z * 127f);
					tangents[intOut+3] = (byte) (handedness * 127f);
				}

			}
		}

		public int getTriangleCount() { return indices.length/3; }
		/**
		 * Vertices per frame, e.g. 60 position floats and 2 frames give 10.
		 */
		public int getVertexCount() { return positions.length / 3 / framesCount; }
		/**
		 * Needs a tags map that contains TAG_CENTROID.
		 */
		public int getTagFramesCount() { return tags.get(TAG_CENTROID).numFrames; }
		/**
		 * Rebuilds only when nothing is cached or the normals flag differs; otherwise returns the
		 * same array.
		 */
		public float[] getInterleavedVertices(boolean withNormals) {
			if (interleaved == null || withNormals != interleavedWithNormals) {
				interleave(withNormals);
			}
			return interleaved;
		}
		
		/**
		 * Compares every pair j < i, n(n−1)/2 calls for n triangles, and swaps in place when
		 * Utility.compareTriangleOnAxis returns true with highToLowZ set, or false without it.
		 */
		public void sortTriangles(int axis, boolean highToLowZ) {
			boolean shouldSwap;
			for (int i=0; i<getTriangleCount(); i++) {
				for (int j=0; j<i; j++) {
					shouldSwap = Utility.compareTriangleOnAxis(this, axis, j, i);
					if ((highToLowZ && shouldSwap) || (!highToLowZ && !shouldSwap)) {
						swapTriangleIndices(j, i);
					}
				}		
			}
		}
		
		/**
		 * Triangle numbers scale by 3 to index slots: triangles 1 and 4 swap slots 3-5 and 12-14.
		 */
		public void swapTriangleIndices(int t0, int t1) {
			t0*=3; t1*=3;
			short a, b, c;
			a = indices[t0+0]; b = indices[t0+1]; c = indices[t0+2]; 
			indices[t0+0] = indices[t1+0]; indices[t0+1] = indices[t1+1]; indices[t0+2] = indices[t1+2];
			indices[t1+0] = a; indices[t1+1] = b; indices[t1+2] = c;
		}
		
		/**
		 * Swaps the stored data of two vertices and renames them in indices, so every triangle
		 * still points at the same data. Per-frame arrays swap in every frame; shared per-vertex
		 * arrays swap once.
		 */
		public void swapVertexIndices(int v0, int v1) {
			int a0, a1;
			float f0, f1, f2;
			
			// The else-if checks each slot once, so an index just changed to v1 is not changed
			// back to v0.
			for (int i=0; i<indices.length; i++) {
				if (indices[i] == v0) {
					indices[i] = (short) v1;
				} else if (indices[i] == v1) {
					indices[i] = (short) v0;
				}
			}
			
			if (colors != null) {
				a0 = v0 << 2; a1 = v1 << 2;
				byte b0, b1, b2, b3;
				b0 = colors[a0]; b1 = colors[a0+1]; b2 = colors[a0+2]; b3 = colors[a0+3]; 
				colors[a0] = colors[a1]; colors[a0+1] = colors[a1+1]; colors[a0+2] = colors[a1+2]; colors[a0+3] = colors[a1+3];
				colors[a1] = b0; colors[a1+1] = b1; colors[a1+2] = b2; colors[a1+3] = b3;
			}
			
			if (texcoords != null) {
				a0 = v0 << 1; a1 = v1 << 1;
				f0 = texcoords[a0]; f1 = texcoords[a0+1];
				texcoords[a0] = texcoords[a1]; texcoords[a0+1] = texcoords[a1+1];
				texcoords[a1] = f0; texcoords[a1+1] = f1;
			}

			if (positions != null) {
				int totalFrames = framesCount;
				int numVerts = getVertexCount();
				int a0f;
				for (int f=0; f<totalFrames; f++) { // frame
					a0f = f * numVerts * 3;
					a0 = a0f+(v0*3); a1 = a0f+(v1*3);
					f0 = positions[a0]; f1 = positions[a0+1]; f2 = positions[a0+2]; 
					positions[a0] = positions[a1]; positions[a0+1] = positions[a1+1]; positions[a0+2] = positions[a1+2];
					positions[a1] = f0; positions[a1+1] = f1; positions[a1+2] = f2;
				}
			}
			
			if (normals != null) {
				int totalFrames = framesCount;
				int numVerts = getVertexCount();
				int a0f;
				byte n0, n1, n2; // normal
				for (int f=0; f<totalFrames; f++) {
					a0f = f * numVerts * 3;
					a0 = a0f+(v0*3); a1 = a0f+(v1*3);
					n0 = normals[a0]; n1 = normals[a0+1]; n2 = normals[a0+2]; 
					normals[a0] = normals[a1]; normals[a0+1] = normals[a1+1]; normals[a0+2] = normals[a1+2];
					normals[a1] = n0; normals[a1+1] = n1; normals[a1+2] = n2;
				}
			}
			
			if (tangents != null) {
				int numVerts = getVertexCount();
				// Tangent offsets include the frame: frame f, vertex v starts at (f·numVerts +
				// v)·4.
				for (int f=0; f<framesCount; f++) swapBytes4(tangents, (f*numVerts + v0) << 2, (f*numVerts + v1) << 2);
			}
			if (skinIndexes != null) swapBytes4(skinIndexes, v0 << 2, v1 << 2);
			if (skinWeights != null) swapBytes4(skinWeights, v0 << 2, v1 << 2);
		}
		
		private static void swapBytes4(byte[] arr, int a0, int a1) {
			for (int k=0; k<4; k++) {
				byte tmp = arr[a0+k]; arr[a0+k] = arr[a1+k]; arr[a1+k] = tmp;
			}
		}
	}
	
	/**
	 * Per-frame attachment data: three flat float arrays for position, up and forward, three
	 * floats per frame, plus rotation quaternions and positions built on first use.
	 */
	public static class Tag {
		private String tagName;
		public final int numFrames;
		private final float[] positions;
		private final float[] normUps;
		private final float[] normForwards;
		/**
		 * Scratch vector reused by getPosition(Vector4, int) so it does not allocate on each call.
		 */
		private Vector3 scratchPos;
		
		/**
		 * buildAnimQuats fills both arrays on the first call to getAnimQuat or getAnimPos.
		 */
		private Vector4[] animQuats = null;
		private Vector4[] animPositions = null;
		
		public Tag(int numFrames) {
			this.numFrames = numFrames;
			positions = new float[this.numFrames * 3];
			normUps = new float[this.numFrames * 3];
			normForwards = new float[this.numFrames * 3];
		}
		
		@Override
		public String toString() {
			return toString(0);
		}
		public String toString(int frame) {
			String result = "Tag Pos "+positions[frame*3]+" "+positions[(frame*3)+1]+" "+positions[(frame*3)+2] +"   Up: "+normUps[frame*3]+" "+normUps[(frame*3)+1]+" "+normUps[(frame*3)+2] +"   Fw: "+normForwards[frame*3]+" "+normForwards[(frame*3)+1]+" "+normForwards[(frame*3)+2];
			return result;
		}
		
		public Vector3 getPosition() {
			return getPosition(0);
		}

		public Vector3 getPosition(int frame) {
			Vector3 result = new Vector3();
			getPosition(result, frame);
			return result;
		}
		
		public void getPosition(Vector3 result, int frame) {
			sampleValue(result, frame, -1, 0f, positions);
		}
		
		/**
		 * w is set to 1.
		 */
		public void getPosition(Vector4 result, int frame) {
			if (scratchPos == null) scratchPos = new Vector3();
			sampleValue(scratchPos, frame, -1, 0f, positions);
			result.set(scratchPos.x, scratchPos.y, scratchPos.z, 1f);
		}
		
		public void getPosition(Vector3 result, int frame, int nextFrame, float percent) {
			sampleValue(result, frame, nextFrame, percent, positions);
		}
		
		public Vector3 getForward() {
			return getForward(0);
		}
		public Vector3 getNormal() {
			return getNormal(0);
		}
		
		public Vector3 getForward(int frame) {
			Vector3 result = new Vector3();
			getForward(result, frame);
			return result;
		}
		
		public Vector3 getNormal(int frame) {
			Vector3 result = new Vector3();
			getNormal(result, frame);
			return result;
		}
		
		public void getNormal(Vector3 result, int frame) {
			sampleValue(result, frame, -1, 0f, normUps);
		}

		public void getNormal(Vector3 result, int frame, int nextFrame, float percent) {
			sampleValue(result, frame, nextFrame, percent, normUps);
		}
		
		public void getForward(Vector3 result, int frame) {
			sampleValue(result, frame, -1, 0f, normForwards);
		}
		
		public void getForward(Vector3 result, int frame, int nextFrame, float percent) {
			sampleValue(result, frame, nextFrame, percent, normForwards);
		}
		
		/**
		 * Shared by every getter. An out-of-range frame, or when blending an out-of-range
		 * nextFrame or a percent above 1, logs and yields (0,0,1). A percent below 0.001,
		 * negatives included, or a nextFrame of -1 returns the frame's own value. Otherwise it
		 * interpolates linearly without renormalizing: x values 2 and 4 at percent 0.25 give
		 * 2·0.75 + 4·0.25 = 2.5.
		 */
		private static void sampleValue(final Vector3 result, final int frame, final int nextFrame, final float percent, final float[] arrayToUse) {
			if (frame*3 >= arrayToUse.length || frame < 0) {
				SysLog.writeD("ERROR: Tried to get tag value on invalid frame " + frame);
				result.y = 0;
				result.x = 0; result.z = 1f;
			} else if (percent < 0.001 || nextFrame == -1) {
				result.x = arrayToUse[frame*3];
				result.y = arrayToUse[(frame*3)+1];
				result.z = arrayToUse[(frame*3)+2];
			} else if (nextFrame*3 >= arrayToUse.length || nextFrame < 0 || percent > 1 || percent < 0) {
				SysLog.writeD("ERROR: Tried to get tag value with invalid blend info!  blendNum="+nextFrame+" blendAmount="+percent);
				result.y = 0;
				result.x = 0; result.z = 1f;
			} else {
				float x1 = arrayToUse[frame*3];
				float y1 = arrayToUse[(frame*3)+1];
				float z1 = arrayToUse[(frame*3)+2];
				float x2 = arrayToUse[nextFrame*3];
				float y2 = arrayToUse[(nextFrame*3)+1];
				float z2 = arrayToUse[(nextFrame*3)+2];
				float prevPercent = 1f - percent;
				result.x = (x1*prevPercent) + (x2*percent);
				result.y = (y1*prevPercent) + (y2*percent);
				result.z = (z1*prevPercent) + (z2*percent);
			}
		}

		public String getName() { return tagName; }
		
		protected void addPosition(float x, float y, float z, int frame) {
			int indx = frame*3;
			positions[indx] = x;
			positions[indx+1] = y;
			positions[indx+2] = z;
		}
		
		protected void addNormUp(float x, float y, float z, int frame) {
			int indx = frame*3;
			normUps[indx] = x;
			normUps[indx+1] = y;
			normUps[indx+2] = z;
		}
		
		protected void addNormForward(float x, float y, float z, int frame) {
			int indx = frame*3;
			normForwards[indx] = x;
			normForwards[indx+1] = y;
			normForwards[indx+2] = z;
		}
		
		protected void setName(String aName) {
			this.tagName = aName;
		}
		
		/**
		 * Returns the cached Vector4 itself, so changes made by the caller persist; an invalid
		 * frame logs and falls back to frame 0.
		 */
		public Vector4 getAnimQuat(int frame) {
			if (animQuats == null) {
				buildAnimQuats();
			}
			Vector4 result;
			if (frame >= 0 && frame < animQuats.length) {
				result = animQuats[frame];
			} else {
				SysLog.writeD("ERROR: animQuat for invalid frame: " +frame+ ", "+tagName);
				result = animQuats[0];
			}
			return result;
		}
		
		/**
		 * Both frames go through getAnimQuat's fallback to frame 0 before Quaternion.slerp blends
		 * them into result.
		 */
		public void calcAnimQuat(Vector4 result, int frame, int blendFrame, float percent) {
			Vector4 v1 = getAnimQuat(frame);
			Vector4 v2 = getAnimQuat(blendFrame);
			// Interpolate between two
			Quaternion.slerp(result, v1, v2, percent);
		}
		
		public Vector4 getAnimPos(int frame) {
			if (animPositions == null) {
				buildAnimQuats();
			}
			Vector4 result;
			if (frame >= 0 && frame < animPositions.length) {
				result = animPositions[frame];
			} else {
				SysLog.writeD("ERROR: animPos for invalid frame: " +frame+ ", "+tagName);
				result = animPositions[0];
			}
			return result;
		}
		
		/**
		 * For each frame, takes a right axis from forward and up with Vector3.crossProduct, builds
		 * a normalized rotation from the three axes, and stores the position with w = 1.
		 */
		private void buildAnimQuats() {
			animQuats = new Vector4[numFrames];
			animPositions = new Vector4[numFrames];
			Vector3 vRvec = new Vector3();
			Vector3 vFvec = new Vector3();
			Vector3 vUvec = new Vector3();
			for (int i=0; i<numFrames; i++) {
				getForward(vFvec, i);
				getNormal(vUvec, i);
				Vector3.crossProduct(vRvec, vFvec, vUvec);
				
				animQuats[i] = new Vector4();
				Quaternion.fromAxes(animQuats[i], vRvec, vFvec, vUvec);
				Quaternion.normalize(animQuats[i]);
				animPositions[i] = new Vector4();
				getPosition(animPositions[i], i);
			}
		}
		
	}
	
	/**
	 * Uploads a Data's arrays to GL. It sets tags and counts first, and returns before creating
	 * any buffer when the model has no vertices. For each frame it refills reusable direct buffers
	 * and creates vertex, normal and optional tangent buffers; the shared index, texcoord, color
	 * and skin buffers follow.
	 */
	public synchronized void createFromData(Data model, boolean wantTangents) {
		tags = model.tags;
		int numIntls = model.indices.length;
		numTriangles = numIntls / 3;
		numElements = model.getVertexCount();
		this.meshName = (model.name != null) ? model.name : "CreatedFromData";
		
		// An empty model leaves frames null and creates no buffers.
		if (numElements == 0) return;
		
		frames = new Frame[model.framesCount];
		int numTexc = numElements<<1;
		int numCoords = numElements*3;
		int numBytes = numElements<<2;
		// Half floats halve the vertex and texcoord sizes; a subclass can refuse them by
		// overriding isHalfFloatAllowed.
		boolean useHalfFloats = (GL20.gl.isOESHalfFloatSupported() && isHalfFloatAllowed());
		floatType = useHalfFloats ? 36193 /* GL_HALF_FLOAT_OES */ : GL11.GL_FLOAT;
		// e.g. 100 vertices: 300 coordinates, so 1200 bytes as floats or 600 as half floats;
		// texcoords take 800 or 400; normals take one byte each, 300.
		int totalBuffSize = (useHalfFloats ? 2 : 4) * numCoords;
		int texBuffSize = (useHalfFloats ? 2 : 4) * numTexc;
		int indexBuffSize = 2 * numIntls;
		// Sized for one frame of coordinates and reused for texcoords, which fit because 2·n ≤
		// 3·n.
		short[] halfFloats = (useHalfFloats) ? new short[numCoords] : null;

		// Tangents are generated before the upload loop, which reads a slice of model.tangents for
		// each frame.
		if (wantTangents) {
			if (model.tangents == null) {
				// Meshes loaded without tangents get them generated here
				SysLog.writeV("  - No tangents in data, generating");
				model.createTangents();
			}
		}
		
		ByteBuffer buffOfBuffers = ByteBuffer.allocateDirect(4 * 2);
		buffOfBuffers.order(ByteOrder.nativeOrder());
		
		// Direct buffers in native order, refilled for each frame; resetting position to 0 before
		// upload makes GL read from the start.
		ByteBuffer vertices = ByteBuffer.allocateDirect(totalBuffSize);
		vertices.order(ByteOrder.nativeOrder());
		
		ByteBuffer normals = ByteBuffer.allocateDirect(numCoords);
		normals.order(ByteOrder.nativeOrder());
			
		IntBuffer result = buffOfBuffers.asIntBuffer();
		int i,x,y;
		
		for (i=0; i<model.framesCount; i++) {
			frames[i] = new Frame();
			Frame frame = frames[i];

			if (useHalfFloats) {
				x = i*numCoords; y = x+numCoords; int j=0;
				for (; x<y; x++) {
					halfFloats[j++] = Utility.convertFloat32toFloat16(model.positions[x]);
				}
				vertices.asShortBuffer().put(halfFloats, 0, numCoords);
			} else {
				// Copies frame i's slice: frame 2 of 100 vertices starts at float 600.
				vertices.asFloatBuffer().put(model.positions, i*numCoords, numCoords);
			}
			vertices.position(0);
			normals.put(model.normals, i*numCoords, numCoords);
			normals.position(0);
			
			// Two names per frame: the first for positions, the second for normals.
			GL20.gl.glGenBuffers(1*2, result);
			frame.bufVertexHandle = result.get(0);
			GL20.gl.glBindBuffer( GL15.GL_ARRAY_BUFFER, frame.bufVertexHandle );
			GL20.gl.glBufferData( GL15.GL_ARRAY_BUFFER, totalBuffSize, vertices, GL15.GL_STATIC_DRAW );

			frame.bufNormalHandle = result.get(1);
			GL20.gl.glBindBuffer( GL15.GL_ARRAY_BUFFER, frame.bufNormalHandle );
			GL20.gl.glBufferData( GL15.GL_ARRAY_BUFFER, numCoords, normals, GL15.GL_STATIC_DRAW );
			
			if (wantTangents) {
				ByteBuffer tangents = ByteBuffer.allocateDirect(numBytes);
				tangents.order(ByteOrder.nativeOrder());
				// The frame's slice, four bytes per vertex.
				tangents.put(model.tangents, i*numBytes, numBytes);
				tangents.position(0);
				
				GL20.gl.glGenBuffers(1, result);
				frame.bufTangentHandle = result.get(0);
				GL20.gl.glBindBuffer(GL15.GL_ARRAY_BUFFER, frame.bufTangentHandle);
				GL20.gl.glBufferData(GL15.GL_ARRAY_BUFFER, numBytes, tangents, GL15.GL_STATIC_DRAW);
			}
		}
		
		// Texcoords are shared by all frames and uploaded once, with the same component type as
		// the positions.
		ByteBuffer texcoords = Utility.newByteBuffer(texBuffSize);
		if (useHalfFloats) {
			int l = model.texcoords.length;
			for (i=0; i<l; i++) {
				halfFloats[i] = Utility.convertFloat32toFloat16(model.texcoords[i]);
			}
			texcoords.asShortBuffer().put(halfFloats, 0, l);
		} else {
			texcoords.asFloatBuffer().put(model.texcoords);
		}
		texcoords.position(0);
		
		ByteBuffer intlsToUse = ByteBuffer.allocateDirect(indexBuffSize);
		intlsToUse.order(ByteOrder.nativeOrder());
		ShortBuffer intls = intlsToUse.asShortBuffer();
		intls.clear();
		intls.put(model.indices);
		intls.position(0);
		// capacity equals indices.length, the index count that renderFrame_render draws.
		numIndices = intls.capacity();

		GL20.gl.glGenBuffers(2, result);
		bufIndexHandle = result.get(0);
		GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		GL20.gl.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffSize, intls, GL15.GL_STATIC_DRAW);
		
		bufTexcoordHandle = result.get(1);
		GL20.gl.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufTexcoordHandle);
		GL20.gl.glBufferData(GL15.GL_ARRAY_BUFFER, texBuffSize, texcoords, GL15.GL_STATIC_DRAW);

		// Colors and skin arrays are per vertex, one buffer each, uploaded only when present;
		// otherwise their handles stay 0, which renderFrame_setup and unload rely on.
		if (model.colors != null) {
			ByteBuffer colors = ByteBuffer.allocateDirect(numBytes);
			colors.order(ByteOrder.nativeOrder());
			colors.clear();
			colors.put(model.colors);
			colors.position(0);
			GL20.gl.glGenBuffers(1, result);
			bufColorHandle = result.get(0);
			GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufColorHandle);
			GL20.gl.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, numBytes, colors, GL15.GL_STATIC_DRAW);
		}
		
		if (model.skinIndexes != null) {
			ByteBuffer skinIndeces = ByteBuffer.allocateDirect(numBytes);
			skinIndeces.order(ByteOrder.nativeOrder());
			skinIndeces.clear();
			skinIndeces.put(model.skinIndexes);
			skinIndeces.position(0);
			GL20.gl.glGenBuffers(1, result);
			bufSkinIndexHandle = result.get(0);
			GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufSkinIndexHandle);
			GL20.gl.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, numBytes, skinIndeces, GL15.GL_STATIC_DRAW);
		}
		
		if (model.skinWeights != null) {
			ByteBuffer skinWeights = ByteBuffer.allocateDirect(numBytes);
			skinWeights.order(ByteOrder.nativeOrder());
			skinWeights.clear();
			skinWeights.put(model.skinWeights);
			skinWeights.position(0);
			GL20.gl.glGenBuffers(1, result);
			bufSkinWeightHandle = result.get(0);
			GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufSkinWeightHandle);
			GL20.gl.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, numBytes, skinWeights, GL15.GL_STATIC_DRAW);
		}

		// Leaves both binding points at 0.
		GL20.gl.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * Draws the frame's vertices as points without the index buffer, binding positions, normals
	 * and colors if present.
	 */
	public void renderPoints(ShaderProgram prog, int frame) {
		Frame frm = frames[frame];
		prog.setAttribute(0, frm.bufVertexHandle, floatType, false);
		prog.setAttribute(1, frm.bufNormalHandle, GL11.GL_BYTE, true);
		if (bufColorHandle > 0) prog.setAttribute(2, bufColorHandle, GL11.GL_UNSIGNED_BYTE, true);
		GL20.gl.glDrawArrays(GL11.GL_POINTS, 0, numElements);
		GL20.gl.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
	}
	
	public void render(ShaderProgram prog) {
		renderFrame(prog, 0);
	}
	
	/**
	 * Always frame 0 with no blend; the skin uniforms and attributes are added between setup and
	 * draw.
	 */
	public void renderSkinned(ShaderProgram prog, AnimPlayer ap) {
		renderFrame_setup(prog, 0, -1, 0);
		renderFrame_skinSetup(prog, ap);
		renderFrame_render();
		renderFrame_clear();
	}
	
	public synchronized void renderFrame(ShaderProgram prog, int frame) {
		renderFrame_setup(prog, frame, -1, 0);
		renderFrame_render();
		renderFrame_clear();
	}
		
	/**
	 * Takes the current frame, blend frame and blend amount from the player.
	 */
	public synchronized void renderFrameBlend(ShaderProgram prog, AnimPlayer ap) {
		int frame = ap.getCurrentFrame();
		int blendFrame = ap.getBlendFrame();
		float percentNext = ap.getBlendFrameAmount();
		renderFrameBlend(prog, frame, blendFrame, percentNext);
	}
	
	public synchronized void renderFrameBlend(ShaderProgram prog, int frame, int blendFrame, float percentNext) {
		renderFrame_setup(prog, frame, blendFrame, percentNext);
		renderFrame_render();
		renderFrame_clear();
	}
	
	/**
	 * Only when the player reports bones: its current quat and pos buffers go to uniform slots 50
	 * and 51, and the per-vertex skin indices (not normalized) and weights (normalized to 0-1) to
	 * attributes 13 and 14.
	 */
	public void renderFrame_skinSetup(ShaderProgram prog, AnimPlayer ap) {
		int numBones = ap.getBufferNumBones();
		if (numBones > 0) {
			prog.setUniformArray(50, ap.getCurrentQuatBuffer(), numBones);
			prog.setUniformArray(51, ap.getCurrentPosBuffer(), numBones);
			prog.setAttribute(13, bufSkinIndexHandle, GL11.GL_UNSIGNED_BYTE, false);
			prog.setAttribute(14, bufSkinWeightHandle, GL11.GL_UNSIGNED_BYTE, true);
		}
	}

	/**
	 * Binds the frame's buffers to attribute slots 0 to 4. When blending and the program has slot
	 * 6, it also binds the next frame's buffers to 6 to 8 and puts the blend amount in uniform 31.
	 * It ends by binding the index buffer that renderFrame_render draws from.
	 */
	public void renderFrame_setup(ShaderProgram prog, int frame, int nextFrame, float percentNext) {
		// A bad frame number is logged and replaced with 0 instead of throwing.
		if (frame >= frames.length || frame < 0) {
			SysLog.writeD("ERROR: Mesh.renderFrame (" +meshName+ ") given a frameNum outside of frames.length: " +frame);
			frame = 0;
		}
		if (nextFrame >= frames.length) {
			SysLog.writeD("ERROR: Mesh.renderFrame (" +meshName+ ") given a blendFrame outside of frames.length: " +nextFrame);
			nextFrame = 0;
		}
		
		Frame frm = frames[frame];
		prog.setAttribute(0, frm.bufVertexHandle, floatType, false);
		prog.setAttribute(1, frm.bufNormalHandle, GL11.GL_BYTE, true);
		prog.setAttribute(4, bufTexcoordHandle, floatType, false);
		if (bufColorHandle > 0) prog.setAttribute(2, bufColorHandle, GL11.GL_UNSIGNED_BYTE, true);
		if (frm.bufTangentHandle > 0) prog.setAttribute(3, frm.bufTangentHandle, GL11.GL_BYTE, true);
		
		if (nextFrame != -1 && prog.hasArgument(6)) {
			Frame fm2 = frames[nextFrame];
			prog.setAttribute(6, fm2.bufVertexHandle, floatType, false);
			prog.setAttribute(7, fm2.bufNormalHandle, GL11.GL_BYTE, true);
			if (fm2.bufTangentHandle > 0) prog.setAttribute(8, fm2.bufTangentHandle, GL11.GL_BYTE, true);
			prog.setUniform(31, percentNext);
		}
		
		GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}
	
	/**
	 * Needs renderFrame_setup to have bound the index buffer; offset 0 draws all numIndices
	 * unsigned shorts.
	 */
	public void renderFrame_render() {
		GL20.gl.glDrawElements(GL11.GL_TRIANGLES, numIndices, GL11.GL_UNSIGNED_SHORT, 0);
	}
	
	/**
	 * Unbinds so that later GL calls do not see this mesh's buffers.
	 */
	public void renderFrame_clear() {
		GL20.gl.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Subclasses can override this to force full floats.
	 */
	protected boolean isHalfFloatAllowed() { return true; }
	
	/**
	 * Scratch vectors for createTangents, shared by every Mesh and Data.
	 */
	private static final Vector3 tmpNormal = new Vector3();
	private static final Vector3 tmpTangent = new Vector3();
}
