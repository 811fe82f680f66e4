/*
 * A background sprite that jumps forward by an offset each time the camera culls it on the left,
 * either by a fixed distance or by a random distance with a random scroll factor.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Sprite;

public class BG extends Sprite {
	private float		respawnOffsetX;
	private boolean     respawnOffsetRandom;

	public BG(float respawnOffsetX) {
		this.respawnOffsetX = respawnOffsetX;
		this.respawnOffsetRandom = false;
	}
	
	 public BG(boolean randomOffset) {
		 this.respawnOffsetX = 0.0f;
		 this.respawnOffsetRandom = randomOffset;
	 }
	
	public void reset(float posX) {
		position.x = posX;
		setScaleFromDepth();
		calcWorldPos();
		calcCullBox();
	}
	
	@Override
	public void update(float timeDeltaS) {
		// Random mode rerolls both values on every respawn; with cameraExtentX at 100, the offset
		// lands between 1000 and 2000.
		if(Global.camera.cullLeft(cullMax) < 0.0f) {
			if (respawnOffsetRandom == true) {
                scrollFactor.x   = GlobalRand.floatRange(2.0f, 5.0f);
			    respawnOffsetX = GlobalRand.floatRange(Global.cameraExtentX * 10.0f,
                                                       Global.cameraExtentX * 20.0f);
            }

			reset(position.x + respawnOffsetX);
		}
	}
}
