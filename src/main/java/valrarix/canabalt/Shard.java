/*
 * A glass shard sprite that falls and bounces off surfaces with randomised speed and spin, clinks
 * when it lands hard, and hides once culled on the left of the camera.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererDrawable;
import valrarix.canabalt.engine.Sprite;

class Shard extends Sprite {
    /**
     * Sound ids are looked up by the first shard built and shared by all.
     */
    private static int soundGlass1 = -1, soundGlass2 = -1;

    public Shard() {
        solid = true;
        dynamic = true;
        if (soundGlass1 < 0) {
            soundGlass1 = Global.soundManager.find("glass1");
            soundGlass2 = Global.soundManager.find("glass2");
        }
    }

    @Override
    public void update(float timeDeltaS) {
        super.update(timeDeltaS);
        calcWorldPos();
        if (Global.camera.cullLeft(RendererDrawable.translationScratch) < 0)
            visible = false;
    }

    @Override
    public void setModel(Model model) {
        super.setModel(model);
        // Shards are drawn at half the model's size.
        size.divide(2);
    }

    @Override
    public void hitBottom(Entity contact, float velocity) {
        // Only shards wider than 2.4 with velocity.y above 120 clink, picking one of two sounds. A
        // bounce keeps a random 50–110% of x speed, reverses y speed scaled by 0.2–0.5, and
        // derives spin from three times the new y speed.
        if (size.x > 2.4f && this.velocity.y > 120) {
            Global.soundManager.play(
                    GlobalRand.flipCoin() ? soundGlass1 : soundGlass2);
        }
        this.velocity.x *= GlobalRand.floatRange(0.5f, 1.1f);
        this.velocity.y *= GlobalRand.floatRange(-0.2f, -0.5f);
        int vy = (int) (this.velocity.y * 3);
        angularVelocity
                = (GlobalRand.floatRange(0, vy) - vy * 2) / 16;
    }
}
