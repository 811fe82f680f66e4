/*
 * A dynamic sprite for gib pieces; when it receives a model, it halves its size and picks a random
 * tile variant.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.Sprite;

class Gib extends Sprite {
	public Gib() {
		super();

		dynamic = true;
	}

	@Override
	public void setModel(Model inModel) {
		super.setModel(inModel);

		size.divide(2.0f);

		tileVariant = GlobalRand.intRange(0, inModel.getVariantsCount());
	}
}
