/*
 * A smoke sprite that drifts and spins at constant rates without Sprite's own update; its model is
 * drawn at half size with a random tile variant.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.Sprite;

class Smoke extends Sprite {

    @Override
    public void update(float timeDeltaS) {
        position.x += velocity.x * timeDeltaS;
        position.y += velocity.y * timeDeltaS;
        angle += angularVelocity * timeDeltaS;
    }

    @Override
    public void setModel(Model model) {
        super.setModel(model);
        size.divide(2);
        tileVariant = GlobalRand.intRange(0, model.getVariantsCount());
    }
}
