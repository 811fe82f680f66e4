/*
 * Holds a fixed pool of sprites of one type, updates the first objectsCountActive of them and
 * draws the visible ones as a single instanced drawable. Subclasses fill the pool and advance the
 * active count. render turns each visible sprite into one instance placed relative to the group's
 * position.
 */
package valrarix.canabalt;

import valrarix._engine30.Utility;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.RendererDrawable;
import valrarix.canabalt.engine.RendererDrawableInstanced;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

import java.lang.reflect.Array;
import java.nio.Buffer;

public class SpriteGroup<Type extends Sprite> extends Entity {
	//constants
	protected final int objectsCountMax;

	//objects
	protected final Type[] objects;
	protected int objectsCountActive;

	public SpriteGroup(Class<Type> type, int objectsCountMax) {
		this.objectsCountMax = objectsCountMax;
		// Array.newInstance yields a real array of the sprite type, which Java cannot create
		// directly from a generic type.
		this.objects = (Type[])Array.newInstance(type, objectsCountMax);
	}

	@Override
	public void update(float timeDeltaS) {
		for(int i = 0; i < objectsCountActive; i++) {
			Type object = objects[i];

			if(object.visible)
				object.update(timeDeltaS);
		}
	}

	@Override
	public void render(RendererQueue renderQueue) {
		if(!visible) return;

		final int count = objectsCountActive;

		//no objects, return immediately
		if(count < 1) return;

		RendererDrawableInstanced drawable = renderQueue.reserveDrawableInstanced();

		//collect the visible sprites into the instance data of one drawable
		int drawableCount = 0;

		for(int i = 0; i < count; i++) {
			Type object = objects[i];

			if(!object.visible) continue;

			// Visible sprites are packed to the front of the instance array, so hidden ones leave
			// no gap.
			RendererDrawableInstanced.InstanceData instanceData = drawable.instances[drawableCount++];

			instanceData.position.set(object.position);
			instanceData.position.subtract(position);
			// A mirrored sprite is encoded as a negative size.
			instanceData.size = object.isMirrored() ? -object.size.x : object.size.x;
			instanceData.angle = object.angle;
			instanceData.mesh = object.getMesh();
		}

		//all invisible?
		if(drawableCount < 1) {
			// If every active sprite is hidden, the reserved drawable is handed back instead of
			// submitted.
			drawable.recycle();
			return;
		} else {
			drawable.instanceCount = drawableCount;
		}

		// The world position and transform are computed before the 16 floats of the scratch matrix
		// are copied, and the buffer is rewound so reading starts at the first float.
		calcWorldPos();
		calcWorldTransform();
		Utility.putArrayToBuffer(RendererDrawable.transformScratch._m, 0, drawable.transform, 16);
		((Buffer)drawable.transform).position(0);

		// Every sprite is drawn with the material of the first sprite's model, chosen by the HD
		// setting.
		Material material = objects[0].getModel().getMaterial(Global.isHD());

		renderQueue.submit(drawable, material, position.z + 694.69f);
	}

	//accessors
	public Type[] getObjects() {
		return objects;
	}

	public int getActiveCount() {
		return objectsCountActive;
	}
}
