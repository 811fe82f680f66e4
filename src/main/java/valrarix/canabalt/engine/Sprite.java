/*
 * Renders an entity that shows a Model mesh. After the visibility and horizontal cull checks it
 * builds the world transform, fills a pooled drawable and submits it to the RendererQueue with a
 * material and a depth. The mesh and material follow the HD flag and the chosen tile variant.
 * Subclasses can override how the drawable and material are obtained.
 */
package valrarix.canabalt.engine;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Utility;
import valrarix.canabalt.CanabaltGlobal;
import valrarix.canabalt.Player;

import java.nio.Buffer;

public class Sprite extends Entity {
    protected Model model;
    protected int tileVariant = 0;
    
    @Override
    public void render(RendererQueue renderQueue) {
        if(!visible)
            return;
        
        boolean hd = Global.isHD();
        calcWorldPos();
        calcCullBox();
        Player player = CanabaltGlobal.playerInLead();
        float cullValue;
        // Which edge is tested depends on which side of the leading player's x the
        // translationScratch x lies; a negative cull value means nothing is submitted.
        if(RendererDrawable.translationScratch.x > player.position.x) {
            cullValue = Global.camera.cullRight(cullMin);
        } else {
            cullValue = Global.camera.cullLeft(cullMax);
        }
        if(cullValue < 0) {
            return;
        }
        calcWorldTransform();
        
        RendererDrawable drawable = reserveDrawable(renderQueue);
        drawable.mesh = model.getMesh(hd, tileVariant);
        drawable.mirrored = mirrorX;
        // Copies the 16 floats of the world matrix and rewinds the buffer so readers start at its
        // first element.
        Utility.putArrayToBuffer(RendererDrawable.transformScratch._m, 0, drawable.transform, 16);
        ((Buffer) drawable.transform).position(0);
        // The depth passed is position.z + 694.69, which the queue multiplies by 8, so a sprite at
        // z = -694.69 gets z index 0.
        renderQueue.submit(drawable, getMaterial(hd), position.z - -694.69f);
    }
    
    /**
     * Also sets the entity size from the model's width, height and depth.
     */
    public void setModel(Model model) {
        this.model = model;
        this.size.set(model.width, model.height, model.depth);
    }
    
    public Model getModel() {
        return model;
    }
    
    public MeshLibrary.Mesh getMesh() {
        return model.getMesh(Global.isHD(), tileVariant);
    }
    
    public void setVariantRandom() {
        tileVariant = GlobalRand.intRange(0, model.getVariantsCount());
    }
    
    protected RendererDrawable reserveDrawable(RendererQueue renderQueue) {
        return renderQueue.reserveDrawable();
    }
    
    protected Material getMaterial(boolean hd) {
        return model.getMaterial(hd);
    }
    
}
