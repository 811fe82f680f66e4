/*
 * A sprite that unlocks its achievement on every render in which it is visible and
 * camera.cullRight(cullMax) is positive, so unlock can be called on many frames.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Landmark extends Sprite
{
	private final Achievements achievement;
	
	public Landmark(Achievements achievement)
	{
		this.achievement = achievement;
	}
	
	@Override
	public void render(RendererQueue renderQueue)
	{
		super.render(renderQueue);
		
		if (!visible)
			return;
		
		if (Global.camera.cullRight(cullMax) > 0)
			achievement.unlock();
	}
}
