/*
 * Keeps a fixed pool of debris sprites that all use the demo_gibs model and are scattered at a
 * bomb's position. The constructor fills the pool, marks every sprite active and sets the group
 * width to the model width plus 8 per sprite, matching the spread used by reset. After placing the
 * sprites, reset recomputes the world position and the cull box.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

class ImpactDebris extends SpriteGroup<Sprite>
{
	public ImpactDebris(int objectsCountMax)
	{
		super(Sprite.class, objectsCountMax);
		
		Model debrisModel = Global.modelManager.get("demo_gibs");
		
		for (int i = 0; i < objectsCountMax; i++)
		{
			Sprite item = new Sprite();
			objects[i] = item;
			
			item.setModel(debrisModel);
		}
		
		objectsCountActive = objectsCountMax;
		size.set(debrisModel.width + objectsCountMax*8, 0, 16);
	}

	public void reset(Vector3 bombPos)
	{
		for (int i = 0; i < objectsCountMax; i++)
		{
			Sprite s = objects[i];
			// Sprites sit 8 apart starting 8 left of the bomb: with 4 pieces the x offsets are -8,
			// 0, 8 and 16. y is offset 24 to 32, and z is drawn from a Gaussian.
			s.position.set(bombPos.x-8+(i*8), bombPos.y+24+GlobalRand.floatRange(0,8), GlobalRand.floatRangeGaussian(8,bombPos.z));
			s.setVariantRandom();
		}
		
		position.set(bombPos);
		calcWorldPos();
		calcCullBox();
	}
	
	@Override
	public void render(RendererQueue renderQueue)
	{
		// The group is drawn only while camera.cullLeft(cullMax) is positive.
		if (Global.camera.cullLeft(cullMax) > 0f)
			super.render(renderQueue);
	}
}
