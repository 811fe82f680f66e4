package valrarix.canabalt.engine;

import valrarix._engine30.GL20;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * All meshes share one VBO and one IBO owned by this library. Their offsets are rewritten on every
 * upload, so a Mesh's offsets hold only after the latest reload.
 */
public class MeshLibrary {

    /* constants */
    protected final static int            vertexStride   = 20;
    /**
     * 20 bytes per vertex is 5 floats of 4 bytes. UV data starts after the three position floats,
     * at 3 × 4 = 12 bytes.
     */
    protected final static int            vertexOffsetUV = 12;
    /**
     * Floats per vertex. Every float array and float position here moves in steps of this.
     */
    protected final static int            vertexSize     = 5;
    
    /* common */
    private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();
    /**
     * Starts true so the first render uploads. valid starts false so that upload first generates
     * buffer names.
     */
    private boolean reload = true;
    private boolean valid  = false;
    
    /* static - use carefully! */
    protected static int vboCurrent;
    /**
     * Shared by every library instance. Any code that rebinds buffers or attribute pointers must
     * call resetState, or Mesh.render will skip rebinding.
     */
    protected static ShaderProgram progCurrent;
    
    /* opengl state */
    private int vbo;
    private int ibo;
    
    /**
     * Byte sizes of the current GL allocations. They are only used while valid is true.
     */
    private int vboCapacity;
    private int iboCapacity;
    
    
    /* mesh objects */
    public Mesh add(String name, float[] vertices, short[] indices) {
        Mesh mesh = new Mesh(vertices, indices);
        add(name, mesh);
        
        return mesh;
    }
    
    /**
     * Creates MeshGroup with given capacity, which can be merged.
     * 
     * Measured in vertices and indices.
     */
    public MeshGroup add(String name, int verticesCount_, int indicesCount_) {
        MeshGroup mesh = new MeshGroup(verticesCount_, indicesCount_);
        add(name, mesh);
        
        return mesh;
    }
    
    /**
     * Adds mesh data.
     * 
     * @param interpolated if true, mesh is stored so it can be bound with a morph target
     */
    @SuppressWarnings("hiding")
    public Mesh add(valrarix._engine30.Mesh.Data data, boolean interpolated) {
        /* create mesh */
        float[] vertices = data.getInterleavedVertices(false);
        Mesh mesh;
        
        if (interpolated)
            mesh = new MeshInterpolated(vertices, data.indices);
        else
            mesh = new Mesh(vertices, data.indices);

        /* add mesh to library */
        add(data.name, mesh);
        return mesh;
    }
    
    /**
     * Returns stored mesh or mesh group.
     */
    public Mesh get(String name) {
        return meshes.get(name);
    }
    
    /**
     * Marks GL buffers as lost, so they are generated and uploaded again.
     */
    public void invalidate() {
        reload = true;
        valid  = false;
    }
    
    /**
     * Returns true if geometry needs to be uploaded again.
     */
    public boolean reload() {
        return reload;
    }
    
    /**
     * Loads geometry into VBOs.
     * 
     * All meshes share one VBO and one IBO:
     *   vertices of all meshes are packed one after another,
     *   then indices are packed and adjusted by the vertex offset of their mesh.
     */
    public final void reload(RenderManager rm) {
        /* generate missing VBO/IBO once */
        if (!valid) {
            // Eight bytes hold the two int buffer names.
            ByteBuffer pointer = Global.getScratchBuffer(8);
            IntBuffer  pointers = pointer.asIntBuffer();

            GL20.gl.glGenBuffers(2, pointers);
            vbo = pointers.get(0);
            ibo = pointers.get(1);
        }
        
        /* upload geometry */
        uploadGeometry(rm);
        
        /* update state */
        reload = false;
        // valid turns true only after the upload. After invalidate, both uploads therefore
        // allocate with glBufferData rather than writing subdata into the old buffers.
        valid  = true;
        // The uploads changed buffer bindings, so the render cache must be forgotten.
        resetState();
    }
    
    /**
     * Immediately clears static internal state (currently bound VBO and program).
     */
    public final static void resetState() {
        vboCurrent  = 0;
        progCurrent = null;
    }
    
    /**
     * Uploads geometry to VBOs.
     */
    @SuppressWarnings("hiding")
    protected void uploadGeometry(RenderManager rm) {
        /* estimate size */
        int indexCount  = 0;
        int vertexCount = 0;
        
        for (Mesh mesh : meshes.values()) {
            indexCount  += mesh.getIndexCount();
            vertexCount += mesh.getVertexCount();
        }
        
        // Two bytes per short index.
        int sizeIBO = indexCount  * 2;
        int sizeVBO = vertexCount * vertexStride;
        
        /* allocate buffer (max of two types) */
        int size = Math.max(sizeIBO, sizeVBO);
        // One scratch buffer serves both passes, so it must fit the larger one. Vertices are
        // uploaded before the index pass writes over the same memory.
        ByteBuffer pointer = (ByteBuffer)Global.getScratchBuffer(size);
        FloatBuffer aliasVertices = pointer.asFloatBuffer();
        
        /* repack vertices */
        for (Mesh mesh : meshes.values()) {
            // An interpolated mesh gets a VBO byte offset for its attribute pointers and keeps its
            // raw indices. A static mesh parks its first vertex number in indexOffset, which is
            // read back below. Example: after one 4-vertex mesh the position is 20 floats, so a
            // static mesh gets 4 and an interpolated one gets 20 / 5 * 20 = 80 bytes.
            if (mesh.isInterpolated())
                mesh.vertexOffset = aliasVertices.position() / vertexSize * vertexStride;
            else
                mesh.indexOffset = aliasVertices.position() / vertexSize;
                        
            // A MeshGroup reports only its used vertices, so unused capacity is not uploaded.
            int length = mesh.getVertexCount() * vertexSize;
            Utility.putArrayToBuffer(mesh.vertices, 0, aliasVertices, length);
        }
        ((Buffer)aliasVertices).position(0);
        
        /* upload VBO */
        uploadVertices((Buffer)aliasVertices, sizeVBO);
        
        /* repack indices */
        ShortBuffer aliasIndices  = pointer.asShortBuffer();
        
        // Each mesh carries its own vertex base in indexOffset, so this pass need not visit meshes
        // in the vertex pass's order.
        for (String name : meshes.keySet()) {
            Mesh mesh = meshes.get(name);
            
            // The base is used only for static meshes.
            int indexBase  = mesh.indexOffset;
            // From here on indexOffset is a byte offset into the IBO, as passed to glDrawElements.
            mesh.indexOffset = aliasIndices.position() * 2;
            
            // Interpolated meshes copy the whole indices array. Static meshes copy only
            // getIndexCount entries.
            if (mesh.isInterpolated()) {
                /* simple copy */
                Utility.putArrayToBuffer(mesh.indices, 0, aliasIndices, mesh.indices.length);
            } else {
                /* adjust indices */
                int indicesCount = mesh.getIndexCount();
                
                // The sum is cast to short, so base plus index must fit in 16 bits or it wraps.
                for (int i = 0; i < indicesCount; i++)
                    aliasIndices.put((short)(mesh.indices[i] + indexBase));
            }
        }
        ((Buffer)aliasIndices).position(0);
        
        /* upload IBO */
        uploadIndices((Buffer)aliasIndices, sizeIBO);
    }
    
    /**
     * Uploads new vertex data to one large VBO.
     * 
     * Calls subdata if possible or reallocates buffer.
     */
    protected final void uploadVertices(Buffer vertices, int size) {
        /* bind buffer */
        GL20.gl.glBindBuffer(34962, vbo);
        
        /* upload (reuse old buffer if possible) */
        if (valid && size <= vboCapacity) {
            // A smaller upload reuses the larger allocation. Bytes past size keep old data, and
            // the capacity keeps the larger value.
            GL20.gl.glBufferSubData(34962, 0, size, vertices);
        } else {
            GL20.gl.glBufferData(34962, size, vertices, 35044);
            vboCapacity = size;
        }
    }
    
    /**
     * Uploads new index data to one large IBO.
     * 
     * Calls subdata if possible or reallocates buffer.
     */
    protected final void uploadIndices(Buffer indices, int size) {
        /* bind buffer */
        GL20.gl.glBindBuffer(34963, ibo);
        
        /* upload (reuse old buffer if possible) */
        if (valid && size <= iboCapacity) {
            GL20.gl.glBufferSubData(34963, 0, size, indices);
        } else {
            GL20.gl.glBufferData(34963, size, indices, 35044);
            iboCapacity = size;
        }
    }
    
    /* add mesh to library */
    private void add(String name, Mesh mesh) {
        // Reusing a name replaces the old Mesh. The old one is no longer uploaded and its offsets
        // go stale.
        meshes.put(name, mesh);
        reload = true;
    }
    
    /*
     * internal types
     */
    public class Mesh {

        /* fields */
        protected final short[] indices;          /* indices are loaded to global IBO */
        protected final float[] vertices;         /* interleaved vertex data { position3d, texcoord2d } - these are directly stored in VBO. */
        
        /**
         * Between the two passes of uploadGeometry this holds a static mesh's vertex base instead.
         */
        protected       int     indexOffset;      /* all meshes are in one IBO. this is their offset (in bytes) */
        /**
         * Byte offset into the VBO for interpolated meshes. It stays 0 for static meshes, whose
         * indices are rebased instead.
         */
        protected       int     vertexOffset = 0; /* animated meshes are stored in slightly different manner */
        
        /**
         * In a MeshGroup this is the used count and is below indices.length.
         */
        protected       int     indexCount;       /* indices to draw (actual mesh length) */
        
        
        /* constructor */
        @SuppressWarnings("hiding")
        public Mesh(float[] vertices, short[] indices) {
            this.vertices   = vertices;
            this.indices    = indices;
            this.indexCount = indices.length;
        }
        
        public short[] getIndices() {
            return indices;
        }
        
        public float[] getVertices() {
            return vertices;
        }

        public int getIndexCount() {
            return indexCount;
        }
        
        public int getVertexCount() {
            // Assumes a plain mesh's array length is a multiple of 5. Any remainder is dropped.
            return vertices.length / vertexSize;
        }
        
        public boolean isInterpolated() {
            return false;
        }
        
        /**
         * Renders mesh. Automatically reloads geometry.
         */
        public void render(RenderManager rm, Mesh morphTarget) {
            /* reload geometry if needed */
            if (reload) {
                // Any mesh can trigger this, and it re-uploads every mesh in the library.
                reload(rm);
            }
            
            /* bind attributes and IBO only when VBO or program changed */
            ShaderProgram prog = rm.program();
            
            // Static meshes all point their attributes at offset 0, so rebinding is needed only
            // when the VBO or program differs from the cached one.
            if (vbo != vboCurrent || prog != progCurrent) {
                vboCurrent  = vbo;
                progCurrent = prog;

                // Position sits at byte 0 and UV at byte 12 of each 20-byte vertex.
                prog.setAttribute(0, vbo, 5126, false, vertexStride, 0);
                prog.setAttribute(4, vbo, 5126, false, vertexStride, vertexOffsetUV);
                
                GL20.gl.glBindBuffer(34963, ibo);
            }
            
            /* render primitives */
            GL20.gl.glDrawElements(4, indexCount, 5123, indexOffset);
         }
    }
        
    public class MeshInterpolated extends Mesh {
        public MeshInterpolated(float[] vertices, short[] indices) {
            super(vertices, indices);
        }
        
        @Override
        public boolean isInterpolated() {
            return true;
        }
        
        /**
         * Renders mesh. Automatically reloads geometry.
         */
        @Override
        public void render(RenderManager rm, Mesh morphTarget) {
            /* reload geometry if needed */
            if (reload) {
                reload(rm);
            }
            
            /* setup attributes */
            ShaderProgram prog = rm.program();
            
            // Pointers start at this mesh's own vertex block, so its raw indices count from 0.
            prog.setAttribute(0, vbo, 5126, false, vertexStride, vertexOffset);
            prog.setAttribute(4, vbo, 5126, false, vertexStride, vertexOffset + vertexOffsetUV);
            
            /* special case */
            if (morphTarget != null) {
                // Static meshes have vertexOffset 0 and rebased indices, so they have no block of
                // their own to point at.
                if (!morphTarget.isInterpolated())
                    throw new RuntimeException("Tried to bind a static mesh as a morph target!");
                
                int vertexOffsetMorph = ((MeshInterpolated)morphTarget).vertexOffset;
                prog.setAttribute(6, vbo, 5126, false, vertexStride, vertexOffsetMorph);

            }
            
            /* bind IBO */
            GL20.gl.glBindBuffer(34963, ibo);
            
            /* render primitives */
            GL20.gl.glDrawElements(4, indexCount, 5123, indexOffset);
            
            /* attributes were changed, so forget cached state */
            vboCurrent  = 0;
            // The pointers now address this mesh's block, so the next static mesh must rebind.
            progCurrent = null;
        }
    }
    
    /**
     * Simple mesh grouping utility. Merges multiple meshes into one.
     * 
     * @see MeshLibrary
     */
    public class MeshGroup extends Mesh {
        
        /* vertex buffer position (not exactly mesh count) */
        private int verticesPos = 0;
        
        /**
         * Creates group with given capacity.
         */
        public MeshGroup(int verticesCount_, int indicesCount_) {
            // Capacity is given in vertices and converted to floats.
            super(new float[verticesCount_ * vertexSize], new short[indicesCount_]);
            
            /* to reset indexCount and verticesPos */
            clear();
        }
        
        /* vertices are interleaved, so count is derived from write position */
        @Override
        public int getVertexCount() {
            // verticesPos counts floats. For example, 40 floats written means 8 vertices.
            return verticesPos / vertexSize;
        }
        
        /**
         * Clears grouped meshes and sets reload flag.
         */
        public void clear() {
            // The arrays are not zeroed. Stale data past the counters is never uploaded.
            indexCount   = 0;
            verticesPos  = 0;
            
            // This sets the library-wide flag, so the next render re-uploads every mesh.
            reload = true;
        }
        
        /**
         * Merges given mesh with group. Sets reload flag.
         */
        public void merge(Mesh mesh, float x, float y, float z) {
            /* check buffer overflow */
            if (mesh.indices.length + indexCount >= indices.length || mesh.vertices.length + verticesPos >= vertices.length) {
                // The check uses >=, so a merge that would fill the arrays exactly is also
                // rejected. It measures the source's full array lengths, not its used counts.
                Global.track("Error/MeshGroupOverflow/" + Global.mergeType);
                throw new RuntimeException("MeshGroup overflow");
            }
            
            /* copy indices (these are recalculating) */
            short indicesAdjust = (short)(getVertexCount());
            int   indicesCount  = mesh.getIndexCount();
            
            // Indices are shifted past the vertices already in the group. With 8 vertices present,
            // Quad's 0, 2, 1 becomes 8, 10, 9.
            for (int i = 0; i < indicesCount; i++) {
                indices[indexCount++] = (short)(mesh.indices[i] + indicesAdjust);
            }
            
            /* copy vertices (translated) */
            int  verticesCount  = mesh.getVertexCount();
            
            for (int i = 0; i < verticesCount; i++) {
                int src = i * vertexSize;
                
                // Only position is translated. UV is copied unchanged.
                vertices[verticesPos++] = mesh.vertices[src    ] + x;
                vertices[verticesPos++] = mesh.vertices[src + 1] + y;
                vertices[verticesPos++] = mesh.vertices[src + 2] + z;

                vertices[verticesPos++] = mesh.vertices[src + 3];
                vertices[verticesPos++] = mesh.vertices[src + 4];
            }
            
            /* set flag */
            reload = true;
        }
        
        /**
         * Merges raw vertex and index arrays with group.
         * See "merge(Mesh, x, y, z)" documentation for details.
         */
        public void merge(float[] verticies_, int verticesCount_, short[] indices_, int indicesCount_, float x, float y, float z) {
            /* check buffer overflow */
            if (indexCount + indicesCount_ >= indices.length || verticesCount_ * vertexSize + verticesPos >= vertices.length) {
                // Same rule as the other merge: filling the arrays exactly is rejected.
                Global.track("Error/MeshGroupOverflow/" + Global.mergeType);
                throw new RuntimeException("MeshGroup overflow");
            }
            
            /* copy indices (these are recalculating) */
            short indicesAdjust = (short)(getVertexCount());
            
            // Indices are rebased by the group's current vertex count, as in the other merge.
            for (int i = 0; i < indicesCount_; i++) {
                indices[indexCount++] = (short)(indices_[i] + indicesAdjust);
            }
            
            /* copy vertices (translated) */
            for (int i = 0; i < verticesCount_; i++) {
                int src = i * vertexSize;
                
                vertices[verticesPos++] = verticies_[src    ] + x;
                vertices[verticesPos++] = verticies_[src + 1] + y;
                vertices[verticesPos++] = verticies_[src + 2] + z;

                vertices[verticesPos++] = verticies_[src + 3];
                vertices[verticesPos++] = verticies_[src + 4];
            }
            
            /* set flag */
            reload = true;
        }
    }

    /**
     * Quad mesh is special.
     * <br>
     * Re-usable geometry which allows specifying UV map coordinates dynamically.
     * <br>
     */
    public static class Quad {
        /**
         * One static scratch quad laid out as 4 vertices of {x, y, z, u, v}. Every setter
         * overwrites it, so merge it before calling another setter.
         */
        public final static float[] vertices = new float[] {0.0f, 1.0f, 0.0f, 0.00f, 0.00f,
                                                            0.0f, 0.0f, 0.0f, 0.00f, 1.00f,
                                                            1.0f, 1.0f, 0.0f, 1.00f, 0.00f,
                                                            1.0f, 0.0f, 0.0f, 1.00f, 1.00f,};
                
        /**
         * Two groups of three that share vertices 1 and 2. The setters keep this index order, so
         * vertex placement alone decides facing.
         */
        public final static short[] indices  = new short[] {0, 2, 1,   1, 2, 3};
        
        private static void clear() {
            // Setters write only their nonzero fields. Without this, values from the previous
            // shape would remain.
            for (int i = 0; i < vertices.length; i++)
                 vertices[i] = 0.0f;
        }
        
        /*
         * rects
         */
        public static void set(float width, float height, float uvLeft, float uvTop, float uvRight, float uvBottom) {
            /* clear. NECESSARY, the vertex array is shared. */
            clear();
                    
            // Vertices are v0 (0, h), v1 (0, 0), v2 (w, h) and v3 (w, 0), all at z = 0. v0 and v2
            // take uvBottom; v1 and v3 take uvTop.
            vertices[1] = height;
            vertices[3] = uvLeft;
            vertices[4] = uvBottom;
            
            vertices[8] = uvLeft;
            vertices[9] = uvTop;
            
            vertices[10] = width;
            vertices[11] = height;
            vertices[13] = uvRight;
            vertices[14] = uvBottom;
            
            vertices[15] = width;
            
            vertices[18] = uvRight;
            vertices[19] = uvTop;
        }
        
        public static void setTop(float width, float depth, float uvLeft, float uvFar, float uvRight, float uvNear) {
            /* clear. NECESSARY, the vertex array is shared. */
            clear();
            
            // A flat quad at y = 0. v1 and v3 sit at z = depth.
            vertices[3] = uvLeft;
            vertices[4] = uvNear;
            
            vertices[7] = depth;
            vertices[8]  = uvLeft;
            vertices[9]  = uvFar;
            
            vertices[10] = width;
            vertices[13] = uvRight;
            vertices[14] = uvNear;
            
            vertices[15] = width;
            vertices[17] = depth;
            vertices[18] = uvRight;
            vertices[19] = uvFar;
        }
        
        public static void setBottom(float width, float depth, float uvLeft, float uvFar, float uvRight, float uvNear) {
            /* clear. NECESSARY, the vertex array is shared. */
            clear();
            
            // Depth is swapped between v0/v1 and v2/v3 compared with setTop, so the same indices
            // wind the other way.
            vertices[2] = depth;
            vertices[3] = uvLeft;
            vertices[4] = uvNear;
            
            vertices[8]  = uvLeft;
            vertices[9]  = uvFar;
            
            vertices[10] = width;
            
            vertices[12] = depth;
            vertices[13] = uvRight;
            vertices[14] = uvNear;
            
            vertices[15] = width;
            vertices[18] = uvRight;
            vertices[19] = uvFar;
        }

        public static void setLeft(float height, float depth, float uvFar, float uvTop, float uvNear, float uvBottom) {
            /* clear. NECESSARY, the vertex array is shared. */
            clear();
            
            // The quad lies in the plane x = 0: v0 (0, h, d), v1 (0, 0, d), v2 (0, h, 0), v3 (0,
            // 0, 0).
            vertices[1] = height;
            
            vertices[2] = depth;
            vertices[3] = uvFar;
            vertices[4] = uvBottom;
            
            vertices[7] = depth;
            vertices[8] = uvFar;
            vertices[9] = uvTop;
            
            vertices[11] = height;
            
            vertices[13] = uvNear;
            vertices[14] = uvBottom;
            
            vertices[18] = uvNear;
            vertices[19] = uvTop;
        }
        
        public static void setRight(float height, float depth, float uvFar, float uvTop, float uvNear, float uvBottom) {
            /* clear. NECESSARY, the vertex array is shared. */
            clear();
            
            // v0 (0, 0, d), v1 (0, h, d), v2 (0, 0, 0), v3 (0, h, 0). Heights are swapped compared
            // with setLeft.
            vertices[2] = depth;
            vertices[3] = uvFar;
            vertices[4] = uvBottom;
            
            vertices[6] = height;
            vertices[7] = depth;
            vertices[8] = uvFar;
            vertices[9] = uvTop;
            
            vertices[13] = uvNear;
            vertices[14] = uvBottom;
            
            vertices[16] = height;
            vertices[18] = uvNear;
            vertices[19] = uvTop;
        }
        
        /**
         * Basic fake "perspective" through trapezoid shape.
         * 
         * Like set(), but the bottom vertices are moved inward by height.
         */
        public static void setTrapezoidFront(float width, float height, float uvLeft, float uvTop, float uvRight, float uvBottom) {
            set(width, height, uvLeft, uvTop, uvRight, uvBottom);
            
            // v1 and v3 are the y = 0 vertices. With width 10 and height 2, the bottom spans x
            // 2..8 while the top spans 0..10. If height exceeds width / 2, the bottom edges cross.
            vertices[5]  += height;
            vertices[15] -= height;
        }
        
        public static void setTrapezoidLeft(float height, float depth, float uvFar, float uvTop, float uvNear, float uvBottom) {
            setLeft(height, depth, uvFar, uvTop, uvNear, uvBottom);
            
            // v1 and v3 are setLeft's y = 0 vertices; they move to x = height.
            vertices[5]  += height;
            vertices[15] += height;
        }
        
        public static void setTrapezoidRight(float height, float depth, float uvFar, float uvTop, float uvNear, float uvBottom) {
            setRight(height, depth, uvFar, uvTop, uvNear, uvBottom);
            
            // v0 and v2 are setRight's y = 0 vertices; they move to x = -height.
            vertices[0]  -= height;
            vertices[10] -= height;            
        }
        
        /*
         * mesh group commands
         */

        /**
         * Merges vertices and indices into given mesh group.
         */
        public static void merge(MeshGroup group, float x, float y, float z) {
            // Four vertices and six indices. Because of the >= check, the group must have more
            // room than that left.
            group.merge(vertices, 4, indices, 6, x, y, z);
        }
    }
}
