package valrarix.canabalt.engine;

public class Model {
    public final int               width;
    public final int               height;
    public final int               depth;
    
    /**
     * Entry i of the SD and HD arrays is the same variant at two detail levels. The HD array must
     * be at least as long as the SD one.
     */
    private final MeshLibrary.Mesh[]         meshesSD;
    private final MeshLibrary.Mesh[]         meshesHD;
    
    /**
     * Each stays null until setMaterial is called for that quality.
     */
    private Material materialSD;
    private Material materialHD;
    
    /**
     * Creates new model with single mesh.
     * 
     * @param meshSD low detail mesh
     * @param meshHD high detail mesh
     */
    public Model(MeshLibrary.Mesh meshSD, MeshLibrary.Mesh meshHD, int width_, int height_, int depth_) {
        this.meshesSD = new MeshLibrary.Mesh[] {meshSD};
        this.meshesHD = new MeshLibrary.Mesh[] {meshHD};
        
        this.width  = width_;
        this.height = height_;
        this.depth  = depth_;
    }
    
    /**
     * Creates model with multiple variants.
     */
    public Model(MeshLibrary.Mesh[] meshesSD, MeshLibrary.Mesh[] meshesHD, int width_, int height_, int depth_) {
        // The arrays are stored as given, not copied, so later changes by the caller show through
        // here.
        this.meshesSD = meshesSD;
        this.meshesHD = meshesHD;
        
        this.width  = width_;
        this.height = height_;
        this.depth  = depth_;
    }
    
    /**
     * Returns first variant mesh of given Level of Detail.
     */
    public MeshLibrary.Mesh getMesh(boolean isHD) {
        return getMesh(isHD, 0);
    }
    
    /**
     * Getter for variants.
     * 
     * No bounds checks.
     */
    public MeshLibrary.Mesh getMesh(boolean isHD, int variant) {
        // An out-of-range variant throws ArrayIndexOutOfBoundsException.
        return isHD ? meshesHD[variant] : meshesSD[variant];
    }
    
    /**
     * Sets model material for given quality setting.
     */
    public void setMaterial(boolean isHD, Material material) {
        if (isHD)
            materialHD = material;
        else
            materialSD = material;
    }
    
    /*
     * Returns material of given quality.
     */
    public Material getMaterial(boolean isHD) {
         return isHD ? materialHD : materialSD;
    }
    
    /**
     * Returns total number of variants.
     */
    public int getVariantsCount() {
        // Counts only the SD array.
        return meshesSD.length;
    }
}
