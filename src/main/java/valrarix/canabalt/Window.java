/*
 * A breakable window sprite. The first time any active player overlaps it, it hides itself, plays
 * one of two break sounds and bursts a shared shard emitter along the player's velocity. reset
 * picks the window model by height and rearms the window.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Sprite;

public class Window extends Sprite {
	public static float width = 3;

	private boolean triggered = false;
	private final int soundBreak1;
	private final int soundBreak2;

	private final Shards shards;
	
	public Window(Shards shardsIn) {
		shards = shardsIn;

		soundBreak1 = Global.soundManager.find("window1");
		soundBreak2 = Global.soundManager.find("window2");
	}

	public void reset(float height) {
		// Height picks the model in steps of 16, e.g. 48 gives hall_window_3.
		int modelHeight = (int)height / 16;

		setModel(Global.modelManager.get("hall_window_" + modelHeight));

		size.x = 40;

		model.setMaterial(true, Global.materialManager.find("window_hd"));

		shards.setEmitDelay(-3);
		shards.setEmitAngleRange(-45, 45);
		shards.setEmitGravity(500);

		visible = true;
		triggered = false;
	}

	@Override
	public void update(float timeDeltaS) {
		if(triggered) return;

		for(int i = 0; i < CanabaltGlobal.playersActive; i++) {
			Player player = CanabaltGlobal.players[i];

			if(overlaps(player)) {
				triggered = true;
				visible = false;

				Global.soundManager.play(GlobalRand.flipCoin() ? soundBreak1 : soundBreak2);

				Vector3 playerVelocity = player.velocity;

				// Shard x velocity ranges from half to one and a half times the player's; e.g. 400
				// gives 200 to 600. For y, a random 0 to 40 is taken off before the range is
				// scaled.
				float minX = playerVelocity.x / 2;
				float minY = (playerVelocity.y / 2) - GlobalRand.floatRange(0, 40);

				shards.setEmitVelocityMin(minX, minY, 0);
				shards.setEmitVelocityMax(minX * 3, minY * 3, 0);

				shards.position.set(position);
				shards.size.set(size);
				shards.start(true, 0);

				break;
			}
		}
	}
}
