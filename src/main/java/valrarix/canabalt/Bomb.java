/*
 * A bomb that drops from above the screen onto a landing height and can then blow up a player.
 * `reset` places it at y -80, falling at 1200, and sets up the shared gib emitter for smoke.
 * `update` only advances physics once the lead player is within 480 px. On reaching `myY` it lands
 * with spin, smoke, a quake, debris and vibration. After landing, overlap with any active player
 * explodes it once and notifies the owning sequence.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Bomb extends Sprite {
	private float myY;
	
	private final ImpactDebris debrisImpact	= new ImpactDebris(6);
	
	private boolean exploded = false;
	
	private final int soundLaunch = Global.soundManager.find("bomb_launch");
	private final int soundPre = Global.soundManager.find("bomb_pre");
	private final int soundImpact = Global.soundManager.find("bomb_hit");
	private final int soundExplode = Global.soundManager.find("bomb_explode");
	
	private final Sequence s;
	private final GibEmitter emitter;	

	public Bomb(Sequence sequence, GibEmitter emitter) {
		this.setModel(Global.modelManager.get("bomb"));
		this.size.y = 60;
		this.offset.set(0, 20, 0);
		
		this.dynamic = true;
		
		this.s = sequence;
		this.emitter = emitter;
	}
	
	public void reset(float x, float y) {
		// Centres the bomb on x and starts it above the screen at depth 24; `myY` is the landing
		// height, 30 above the given y.
		this.position.set(x - this.size.x / 2f, -80, 24);
		this.myY = y - 30;
		this.velocity.y = 1200;
		this.angle = 0;
		this.angularVelocity = 0;
		this.angularDrag = 0;
		
		// Initial smoke
		this.emitter.reset();
		this.emitter.position.x = this.position.x;
		this.emitter.position.y = this.s.position.y;
		this.emitter.position.z = this.s.position.z - 1;
		this.emitter.size.set(64, 0, this.model.depth);
		
		this.emitter.setEmitAngleRange(0, 0);
		this.emitter.setEmitVelocityMin(-240, -320, -60);
		this.emitter.setEmitVelocityMax(240, -20, -240);
		this.emitter.setEmitGravity(800);
		
		this.exploded = false;
	}
	
	@Override
	public void update(float timeDeltaS) {
		Player player = CanabaltGlobal.playerInLead();
		
		// Plays the pre sound on every update while the bomb is still at or above -64 and the lead
		// player is near.
		if (this.position.y <= -64) {
			// Did the player catch up?
			if (player.position.x > this.position.x - 480) {
				// Play pre
				Global.soundManager.play(this.soundPre);
			}
		}
		
		// Should we update?
		if (player.position.x > this.position.x - 480) {
			super.update(timeDeltaS);
		}
		
		// Positive y velocity marks the falling phase; landing zeroes it, which moves later
		// updates into the hit check.
		if (this.velocity.y > 0) {
			if (this.position.y > this.myY) {
				this.velocity.y = 0;
				this.position.y = this.myY;
				
				// Setup impact rotation
				this.angularVelocity = GlobalRand.floatRange(-60, 60);
				// Drag is set to the size of the random spin.
				this.angularDrag = Math.abs(this.angularVelocity);
				
				// Impact smoke
				this.emitter.start(true, 0);
				
				// Quake on impact
				Global.camera.startQuake(0.15f, 0.1f);
				this.debrisImpact.reset(this.position);
				
				Global.soundManager.play(this.soundImpact);
				Global.vibrate(400);
			}
		} else {
			// Check for hit
			if (!exploded) {	
				// Catch on player
				for (int playersI = 0; playersI < CanabaltGlobal.playersActive; playersI++) {
					player = CanabaltGlobal.players[playersI];

					if (this.overlaps(player)) {						
						// Explode!!
						Global.soundManager.play(this.soundExplode);
						Global.vibrate(400);
						player.position.y = 600;
						player.epitaphString = "bomb";
						exploded = true;

						this.s.onBombExplode();

						break;
					}
				}
			}
		}
		
		// The emitter is updated every frame, whether or not the bomb itself is updating.
		this.emitter.update(timeDeltaS);
	}
	
	@Override
	public void render(RendererQueue renderQueue) {
		super.render(renderQueue);
		
		this.debrisImpact.render(renderQueue);
	}
	
	public void warn() {
		Global.soundManager.play(this.soundLaunch);
	}
	
}
