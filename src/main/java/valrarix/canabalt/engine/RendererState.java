/*
 * Mirrors the GL blend, dither, depth-write and cull-face settings in fields and calls GL only
 * when a requested value differs from the stored one. The fields start as false and 0, so reset
 * must run once the GL context exists; only then do the stored values match the values GL holds.
 */
package valrarix.canabalt.engine;

import valrarix._engine30.GL20;
import valrarix._engine30.RenderManager;

public class RendererState {
    private final RenderManager rm;
    
    private boolean depthWrite;
    private boolean blending;
    private boolean dither;

    private int cullMode;
    
    public RendererState(RenderManager rm) {
        this.rm = rm;
    }
    
    /**
     * From the starting field values, this skips the blend call because the stored flag is already
     * false, but it does issue the depth mask, dither and cull face calls.
     */
    public void reset() {
        this.setBlending(false);
        this.setDepthWrites(true);
        this.setDither(true);
        
        this.setCullFace(1029); // GL_BACK
    }
    
    public void setBlending(boolean value) {
        if(value == blending)
            return;
        
        if(value) {
            GL20.gl.glEnable(3042); // GL_BLEND
        } else {
            GL20.gl.glDisable(3042); // GL_BLEND
        }
        
        blending = value;
    }
    
    public void setDepthWrites(boolean value) {
        if(value == depthWrite) {
            return;
        }
        depthWrite = value;
        GL20.gl.glDepthMask(value);
    }
    
    public void setDither(boolean value) {
        if(value == dither) {
            return;
        }
        if(value) {
            GL20.gl.glEnable(3024); // GL_DITHER
        } else {
            GL20.gl.glDisable(3024); // GL_DITHER
        }
        dither = value;
    }
    
    /**
     * The stored mode starts at 0, so the first call with a real face mode always reaches GL.
     */
    public void setCullFace(int value) {
        if(value == cullMode) {
            return;
        }
        cullMode = value;
        GL20.gl.glCullFace(cullMode);
    }
}
