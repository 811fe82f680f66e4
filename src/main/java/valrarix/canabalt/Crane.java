/*
 * Procedural crane built on BuildingBase: set clamps the vertical span to 0..480, stores position
 * and size, then randomizes and calls create to merge model pieces into the building body. create
 * lays a beam row across the top, picks at random which side gets the post, and places the weight,
 * cabin, pulley and antenna sprites to match. The three antennas are separate sprites drawn after
 * the merged body in render.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Crane extends BuildingBase
{
	public Crane()
	{
		super(1000);
		
		antennaLeft.setModel(antenna);
        antennaMid.setModel(antenna);
        antennaRight.setModel(antenna);
	}
	
	public void set(float x, float y, float cx, float cy)
	{
		// Clamps the crane to the 0..480 band, e.g. y -20 with cy 100 becomes y 0 with cy 80, and
		// y 400 with cy 100 shrinks cy to 80.
		if (y < 0)
		{
			cy = cy + y;
			y = 0;
		}
		if (y + cy > 480.0f)
		{
			cy = cy - (y + cy - 480.0f);
		}
		
		position.set(x, y, 0);
		size.set(cx, cy, 32);
		randomize();
		create();
	}
	
	@Override
	public void render(RendererQueue renderQueue)
	{
		super.render(renderQueue);
		antennaLeft.render(renderQueue);
		antennaMid.render(renderQueue);
		antennaRight.render(renderQueue);
	}
	
	@Override
    protected void create()
    {
		Global.mergeType = Type.CRANE;
    	super.create();
    
		int cx = (int)size.x;
		int cy = (int)size.y;
		final int x1 = beamSize;
		final int x2 = cx - beamSize;
		final int y1 = 0;
		// The top row is one left end, middle cells filling the width minus two beam widths, and
		// one right end; with 32-wide beams a width of 320 gives 8 middle cells.
		final int cell_cx = cx / beamSize - 2;
		merge(beamLeft, 1, 1, 0, y1, 0);
		merge(beamMiddle, 1, cell_cx, x1, y1, 0);
		merge(beamRight, 1, 1, x2, y1, 0);
		// Antennas sit above the top edge by their own height, and x1 doubles as their z offset.
		final float y_ant = position.y - antenna.height;
        final float z_ant = x1 - antenna.width / 2.0f;
        antennaLeft.position.set(position.x + 1, y_ant, z_ant);
        antennaRight.position.set(position.x + cx - antenna.width - 1, y_ant, z_ant);
		
		final int postWidth = beamSize;
		final float postPosition = 0.35f;
		final int pulley_margin = 64;
		final int xcrane = (int)(cx * postPosition);
		// cy / beamSize is integer division, e.g. 100 / 32 gives 3 post cells.
		final int ycells = (int)Math.ceil(cy / beamSize);
		if (randBool())
		{
			merge(post, ycells, 1, xcrane, beamSize, 0);
			antennaMid.position.set(position.x + xcrane + 1, y_ant, z_ant);
			merge(weight, 1, 1, 8, 4, 0);
			merge(cabin, 1, 1, xcrane - 8, -3, 0);
			// The pulley goes at least pulley_margin past the post plus a random offset; the
			// mirrored branch measures from the left edge instead.
			merge(pulley, 1, 1, xcrane + pulley_margin + randInt(cx - xcrane - 2 * pulley_margin), 20, 0);
		}
		else
		{
			merge(post, ycells, 1, cx - xcrane - postWidth, beamSize, 0);
			antennaMid.position.set(position.x + cx - xcrane - antenna.width - 1, y_ant, z_ant);
			merge(weight, 1, 1, cx - 72, 4, 0);
			merge(cabin, 1, 1, cx - xcrane - 40, -3, 0);
			merge(pulley, 1, 1, randInt(cx - xcrane - 2 * pulley_margin), 20, 0);
		}
    }
	
	private final Sprite antennaLeft = new Sprite();
    private final Sprite antennaMid = new Sprite();
    private final Sprite antennaRight = new Sprite();
    
    private final Model beamLeft = Global.modelManager.get("crane1_left");
    private final Model beamMiddle = Global.modelManager.get("crane1_middle");
    private final Model beamRight = Global.modelManager.get("crane1_right");
    /**
     * Taken from the left beam model's height and used as the grid cell for every offset in
     * create; beamLeft is declared first so it is loaded by then.
     */
    private final int beamSize = beamLeft.height;
    private final Model post = Global.modelManager.get("crane2_filled");
    private final Model weight = Global.modelManager.get("crane3");
    private final Model cabin = Global.modelManager.get("crane4");
    private final Model pulley = Global.modelManager.get("crane5");
    private final Model antenna = Global.modelManager.get("antenna5_trimmed");
}
