/*
 * Pools Gib sprites for SpriteEmitter. Each emitter gets a sequential id, and every gib is pointed
 * at the shared demo_gibs model with a blended instance material.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.Model;

public class GibEmitter extends SpriteEmitter<Gib> {
	private static int idCount = 0;

	public final int id;

	public GibEmitter(int objectsCountMax) {
		super(Gib.class,objectsCountMax);

		id = idCount++;

		Model gibModel = Global.modelManager.get("demo_gibs");

		// A new material is built on each construction and set in both the SD and HD slots, so
		// gibs look the same in either mode.
		final Material gibMaterial = Global.materialManager.newMaterial("instance_sd");
		gibMaterial.setDiffuseTexture("tiles");
		gibMaterial.setBlended(true);
		gibMaterial.setShaderProgram("instance");
		gibModel.setMaterial(false,gibMaterial);
		gibModel.setMaterial(true,gibMaterial);

		for(int i=0;i<objects.length;i++) {
			Gib gib = new Gib();
			objects[i] = gib;
			gib.setModel(gibModel);
		}
	}

	/**
	 * Turns the emitter off and marks no gibs active, keeping the pooled objects for reuse.
	 */
	public void reset() {
		this.on = false;
		this.objectsCountActive = 0;
	}
}
