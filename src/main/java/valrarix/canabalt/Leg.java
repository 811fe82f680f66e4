/*
 * A giant leg stomps down onto a building sequence. reset places the leg's foot above the screen,
 * centred on x, and sets up the gib emitter over the sequence. update moves the leg only while the
 * lead player is within 480 of it, and plays the pre sound while the leg is still above -64. When
 * the leg passes destY it snaps to that position, bursts gibs, shakes the camera, vibrates and
 * hides the sequence. A separate top sprite trails the leg with parallax, and render draws the
 * top, then the leg, then the emitter.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Leg extends Sprite
{
	private final Sprite top = new Sprite();
	private final int soundLaunch = Global.soundManager.find("giant_leg");
	private final int soundRelease = Global.soundManager.find("giant_leg_release_combined");
	private final int soundPre = Global.soundManager.find("bomb_pre");
	private final Sequence sequence;
	private final GibEmitter emitter;
	private float destY;
	
	public Leg(Sequence sequence, GibEmitter emitter)
	{
		this.sequence = sequence;
		this.emitter = emitter;
		
		top.setModel(Global.modelManager.get("giant_leg_top"));
		setModel(Global.modelManager.get("giant_leg_bottom"));
		dynamic = true;
	}
	
	public void reset(float x, float y)
	{
		// The leg starts at y -480, with x shifted so the model is centred on x. It falls at 1600
		// per second towards y + 2.
		position.set(x-model.width/2f, -480f, 0f);
		top.position.set(position.x, position.y, 128f);
		destY = y + 2f;
		
		velocity.y = 1600f;
		
		emitter.reset();
		// The emitter covers the sequence inset by 50 on each side, one unit in front of it.
		emitter.position.x = sequence.position.x + 50f;
		emitter.position.y = sequence.position.y;
		emitter.position.z = sequence.position.z - 1f;
		emitter.size.set(sequence.size.x - 100f, sequence.size.y, 128f);
		emitter.setEmitAngleRange((float)Math.toRadians(-720f), (float)Math.toRadians(720f));
		emitter.setEmitVelocityMin(-240f, -320f, -60f);
		emitter.setEmitVelocityMax(240f, -20f, -240f);
		emitter.setEmitGravity(800f);
	}
	
	@Override
	public void update(float timeDeltaS)
	{
		Player player = CanabaltGlobal.playerInLead();
		
		if (position.y <= -64f && player.position.x > position.x - 480f)
			Global.soundManager.play(soundPre);
		
		if (player.position.x > position.x - 480f)
			super.update(timeDeltaS);
		
		if (velocity.y > 0 && position.y > destY)
		{
			velocity.y = 0;
			position.y = destY;
			emitter.start(true, 0);
			
			Global.camera.startQuake(0.2f, 0.25f);
			Global.soundManager.play(soundRelease);
			Global.vibrate(400);
			
			sequence.visible = false;
		}
		
		if (position.y > -64f)
		{
			float playerX = CanabaltGlobal.playerProxy.position.x;
			// Example: with the player 160 left of the leg, top.x becomes position.x - 10 and
			// top.y becomes position.y - 400 - 320 / 8, which is position.y - 440.
			top.position.x = position.x - (position.x - playerX) / 16f;
			top.position.y = position.y - 400f - (480f - (position.x - playerX)) / 8f;
		}
		
		emitter.update(timeDeltaS);
	}
	
	@Override
	public void render(RendererQueue renderQueue)
	{
		top.render(renderQueue);
		super.render(renderQueue);
		emitter.render(renderQueue);
	}

	/**
	 * Only plays the launch sound. Movement still depends on update.
	 */
	public void warn()
	{
		Global.soundManager.play(soundLaunch);
	}
}
