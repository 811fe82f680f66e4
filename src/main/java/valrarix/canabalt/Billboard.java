/*
 * Builds the mesh for a billboard standing on a building. `set` stores position, size and sign
 * height, then calls `randomize` and `create`, so `signHeight` must be stored before `create`
 * reads it. `create` merges, in order: the tiled sign frame, a top quad, the catwalk strip, up to
 * three randomly placed damage pieces, the sign window, HD-only side and rear faces, and the post.
 * The sign sits above the base at negative y offsets, spanning `-signHeight` to 0.
 */
package valrarix.canabalt;

import valrarix._engine30.Vector4;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;

public class Billboard extends valrarix.canabalt.BuildingBase {
	private static final float signDepth =	32;
	private static final int	signTileSize =	32;
	
	private static final Vector4 signUVs = new Vector4(0.9f, 0.3f, 0.9f, 0.3f);
	private static final Vector4 postUVs = new Vector4(0.72f, 0.3f, 0.72f, 0.3f);
	
	private int						signHeight;
	
	/**
	 * Holds three damage variants, filled in the constructor; `create` reads index 0 to size the
	 * random placement range for all three.
	 */
	private final Model[] signDamage = new Model[3];
	
	private Model signTopMid = Global.modelManager.get("billboard_top_middle");
	private Model signTopLeft = Global.modelManager.get("billboard_top_left");
	private Model signTopRight = Global.modelManager.get("billboard_top_right");
	private Model signMidLeft = Global.modelManager.get("billboard_middle_left");
	private Model signMidRight = Global.modelManager.get("billboard_middle_right");
	private Model signBottomMid = Global.modelManager.get("billboard_bottom_middle");
	private Model signBottomLeft = Global.modelManager.get("billboard_bottom_left");
	private Model signBottomRight = Global.modelManager.get("billboard_bottom_right");
	
	private Model postTop = Global.modelManager.get("billboard_post2");
	
	private final Model catwalkMid = Global.modelManager.get("billboard_catwalk_middle");
	private final Model catwalkLeft = Global.modelManager.get("billboard_catwalk_left");
	private final Model catwalkRight = Global.modelManager.get("billboard_catwalk_right");
		
	private final Model catwalkLeftRear = Global.modelManager.get("billboard_catwalk_left_rear");
	private final Model catwalkRightRear = Global.modelManager.get("billboard_catwalk_right_rear");
	
	
	public Billboard() {
		super(400);
		
		signDamage[0] = Global.modelManager.get("billboard_dmg1_filled");
		signDamage[1] = Global.modelManager.get("billboard_dmg2_filled");
		signDamage[2] = Global.modelManager.get("billboard_dmg3_filled");
		
	}

	
	/**
	 * Size depth is fixed at 128, and `hallHeight` becomes the sign's height before the mesh is
	 * rebuilt.
	 */
	public void set(float posX, float posY, float width, float height, int hallHeight) {
		position.set(posX, posY, 0);
		size.set(width, height, 128);

		signHeight = hallHeight;

		randomize();
		create();
	}
	
	
	@Override
	protected void create() {
		// `Global.mergeType` is shared global state, so it is set before `super.create()` runs.
		Global.mergeType = Type.BILLBOARD;
		super.create();
		
		int width = (int)size.x;
		int height = (int)size.y;
		
		// Counts interior tiles between the corner tiles, e.g. width 256 gives 256/32 - 2 = 6
		// columns, and signHeight 128 gives 2 rows.
		int signCols = width / signTileSize - 2; 
		int signRows = signHeight / signTileSize - 2; 
		
		// Sign parts
		merge(this.signBottomMid, 1, signCols, signTileSize, -signTileSize, signDepth);
		merge(this.signBottomLeft, 1, 1, 1, -signTileSize, signDepth);		
		merge(this.signBottomRight, 1, 1, width - signTileSize, -signTileSize, signDepth);
		
		// Side tiles start one tile below the top row and are given `signRows` as their count,
		// filling the gap between the top and bottom corners.
		merge(this.signMidLeft, signRows, 1, 1, -signHeight+signTileSize, signDepth);
		merge(this.signMidRight, signRows, 1, width - signTileSize, -signHeight+signTileSize, signDepth);
		
		merge(this.signTopMid, 1, signCols, signTileSize, -signHeight, signDepth);
		merge(this.signTopLeft, 1, 1, 1, -signHeight, signDepth);		
		merge(this.signTopRight, 1, 1, width - signTileSize, -signHeight, signDepth);
		
		mergeQuadTop(width, signTileSize, uvsTop, 0, 0, 0);
		
		// Catwalk
		merge(this.catwalkMid, 1, width / 16 - 2, 16, 0, 0);
		merge(this.catwalkLeft, 1, 1, 0, 0, 0);
		merge(this.catwalkRight, 1, 1, width - 16, 0, 0);
		
		// Sign damage
		int t = (width - 8) / 3;
		int rw = t - signDamage[0].width;
		int rh = signHeight - 8 - signDamage[0].height;
		
		// Randomly choose the order of the damage pieces across the sign
		if (randBool()) {
			if (randFloat(1) < 0.65f) {
				merge(signDamage[0], 1, 1, randInt(rw) + 4, randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
			
			if (randFloat(1) < 0.35f) {
				merge(signDamage[1], 1, 1, t + 4 + randInt(rw), randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
			
			if (randFloat(1) < 0.65f) {
				merge(signDamage[2], 1, 1, t + 4 + t + randInt(rw), randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
		} else {
			if (randFloat(1) < 0.65f) {
				merge(signDamage[2], 1, 1, randInt(rw) + 4, randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
			
			if (randFloat(1) < 0.35f) {
				merge(signDamage[1], 1, 1, t + 4 + randInt(rw), randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
			
			if (randFloat(1) < 0.65f) {
				merge(signDamage[0], 1, 1, t + 4 + t + randInt(rw), randInt(rh) + 4 - signHeight, signTileSize - 1);
			}
		}
		
		// Make sign window
		mergeQuad(signCols * signTileSize + 1, signRows * signTileSize, signUVs, signTileSize-1, -signHeight+signTileSize, signTileSize);
		
		// Front faces
		if (modelIsHD) {
			mergeQuadLeft(signHeight, 8, uvsLeft, 1, -signHeight+2, signTileSize);
			mergeQuadRight(signHeight, 8, uvsRight, width - 2, -signHeight+2, signTileSize);
			
			if (randBool()) {
				// Rear face
				mergeQuadLeft(signHeight, 8, uvsLeft, 1, -signHeight+2, signTileSize * 3 + 8);
				mergeQuadRight(signHeight, 8, uvsRight, width - 2, -signHeight+2, signTileSize * 3 + 8);
				mergeQuad(width - 2, signHeight - 2, uvsFront, 1, -signHeight+2, signTileSize * 3 + 8);
				
				// Two 24 px cross braces centred at one third and two thirds of the sign height.
				mergeQuad(width - 16 - 16, 24, uvsBtm, 16, -signHeight/3 - 12, signTileSize * 3 + 8);
				mergeQuad(width - 16 - 16, 24, uvsBtm, 16, -signHeight/3*2 - 12, signTileSize * 3 + 8);
				
				// The y term reduces to -signHeight + 8, since (signHeight - (signHeight - 16)) /
				// 2 is always 8.
				mergeQuad(8, signHeight - 16, uvsBtm, 8, -signHeight+(signHeight-(signHeight-16))/2, signTileSize * 3 + 8);
				mergeQuad(8, signHeight - 16, uvsBtm, width - 8 - 8, -signHeight + (signHeight-(signHeight-16))/2, signTileSize * 3 + 8);
				
				// Catwalk side
				mergeBox(width - 6, 2, 24, 3, -signHeight, signTileSize * 3 + 12, true);
				
				// Roof
				mergeQuadTop(width, signTileSize, uvsTop, 0, 0, signTileSize * 3 + 16);
				
				// Catwalk rear		
				merge(this.catwalkLeftRear, 1, 1, 0, 0, signTileSize * 3 + 8);
				merge(this.catwalkRightRear, 1, 1, width - 16, 0, signTileSize * 3 + 8);
			}
		}
		
		// Post
		int px = width / 2 - 16;
		mergeQuad(postTop.width - 6, height + 16, postUVs, px + 3, 0, signTileSize + 16);
		mergeQuadLeft(height + 16, signTileSize, uvsLeft, px + 3, 0, signTileSize + 16);
		mergeQuadRight(height + 16, signTileSize, uvsRight, px + 29, 0, signTileSize + 16);
		
		// HD models get a box for the post cap; others use the `billboard_post2` model.
		if (modelIsHD) {
			mergeBox(32, 18, 32, px, 12, signTileSize + 13, true);
		} else {
			merge(postTop, 1, 1, px, 12, signTileSize + 13);
		}
	}
}
