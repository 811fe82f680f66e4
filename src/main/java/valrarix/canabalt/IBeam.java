/*
 * Builds a hanging steel beam mesh and lets it be lifted out of the scene. set clips the beam's
 * vertical extent to the range 0 to 480, randomizes, then calls create. create lays the pieces
 * left to right along a running x: end cap, clamp, tiled middle, clamp, end cap, with cables
 * rising from both clamps. Lifter pairs a beam with its collision entity; reset must come first.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;

public class IBeam extends BuildingBase
{
	private final Model beamLeft = Global.modelManager.get("ibeam_left");
	private final Model beamMiddle = Global.modelManager.get("ibeam_middle");
	private final Model beamRight = Global.modelManager.get("ibeam_right");
	private final Model clamp = Global.modelManager.get("ibeam_clamp");
	
	public IBeam()
	{
		super(1000);
	}
	
	public void set(float posX, float posY, float width, float height)
	{
		// Clipping examples: posY -20 with height 100 becomes posY 0 with height 80, and posY 450
		// with height 100 keeps posY 450 with height 30.
		if (posY < 0)
		{
			height += posY;
			posY = 0;
		}
		if (posY + height > 480.f)
		{
			height -= (posY + height - 480.f);
		}
		
		position.set(posX, posY, 0);
		size.set(width, height, beamMiddle.height);
		
		randomize();
		create();
	}

	@Override
	protected void create()
	{
		Global.mergeType = BuildingBase.Type.IBEAM;
		
		super.create();
		
		int width = (int)size.x;
		int x = 0;
		
		merge(beamLeft, 1, 1, x, 0, 0f);
		
		x += beamLeft.width;
		int clampLeftX = x;
		
		merge(clamp, 1, 1, clampLeftX, -12, 0f);
		
		int beamMidWidth = width - beamLeft.width * 2 - clamp.width * 2;
		// Integer division sets the number of middle tiles. The right clamp is still placed after
		// the full beamMidWidth, so any remainder is left as a gap.
		int i = beamMidWidth / beamMiddle.width;
		
		x += clamp.width;
		merge(beamMiddle, 1, i, x, 0, 0f);
		
		x += beamMidWidth;
		int clampRightX = x;
		
		merge(clamp, 1, 1, clampRightX, -12, 0f);
		
		x += clamp.width;
		merge(beamRight, 1, 1, x, 0, 0f);
		
		// Each cable quad is 2 wide, so subtracting 1 centres it on its clamp.
		int cableLeftX = clampLeftX + clamp.width / 2 - 1;
		int cableRightX = clampRightX + clamp.width / 2 - 1;
		
		// Cables in front of and behind each clamp
		mergeQuad(2.f, 480.f, uvsFront, cableLeftX, -492.f, -4.f);
		mergeQuad(2.f, 480.f, uvsFront, cableLeftX, -492.f, size.z+4.f);
		
		mergeQuad(2.f, 480.f, uvsFront, cableRightX, -492.f, -4.f);
		mergeQuad(2.f, 480.f, uvsFront, cableRightX, -492.f, size.z+4.f);
	}
	
	public static class Lifter
	{
		private Entity collision;
		private IBeam ibeam;
		private boolean moving;
		
		public Lifter()
		{
		}
		
		public void reset(IBeam ibeam, Entity collision)
		{
			this.ibeam = ibeam;
			this.collision = collision;
			
			moving = false;
		}
		
		public void update()
		{
			if (moving)
				return;
			
			// The lift waits until the beam's x is no greater than the right edge of the view,
			// -scroll.x + cameraExtentX.
			if (ibeam.position.x > -Global.scroll.x + Global.cameraExtentX)
				return;

			// The beam and its collision entity get the same upward speed so they stay aligned.
			// The moving flag makes this happen once per reset.
			ibeam.velocity.y = -90;
			ibeam.dynamic = true;

			collision.velocity.y = -90;
			collision.dynamic = true;
			
			moving = true;
		}
	}
}
