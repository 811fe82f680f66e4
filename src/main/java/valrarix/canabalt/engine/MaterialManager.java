package valrarix.canabalt.engine;

import valrarix._engine30.RenderManager;

/**
 * Manage loading and mapping of material names.
 */
public class MaterialManager {
	private final Material[] materials;
	private final int materialsCapacity;

	private int materialsCount;

	public MaterialManager(int maxMaterials) {
		materials = new Material[maxMaterials];
		materialsCapacity = maxMaterials;
	}

	/**
	 * Return the material with this name, allocating a new one if none exists.
	 */
	public Material newMaterial(String name) {
		// Requesting an existing name returns that material without using capacity.
		Material mat = find(name);
		if (mat != null)
			return mat;

		// Capacity is fixed; Global creates this manager with 40 slots.
		if (materialsCapacity == materialsCount) {
			throw new RuntimeException("Material Manager overflow adding " + name);
		}

		// IDs are 1-based; find(int) relies on this.
		mat = new Material(materialsCount + 1, name);
		materials[materialsCount++] = mat;
		return mat;
	}

	/**
	 * Find a material by name.
	 */
	public Material find(String name) {
		for (int i = 0; i < materialsCount; ++i) {
			Material mat = materials[i];
			// name is the receiver of equals, so a null name throws.
			if (name.equals(mat.getName()))
				return mat;
		}
		return null;
	}

	/**
	 * Iterate over all materials and reload their data.
	 */
	public void reload(RenderManager rm) {
		for (int i = 0; i < materialsCount; ++i) {
			Material mat = materials[i];

			mat.reload(rm);
		}
	}

	public Material find(int id) {
		--id;

		// An ID past the last allocated one returns null.
		if (id >= materialsCount)
			return null;

		return materials[id];
	}
}
