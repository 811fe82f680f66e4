/*
 * Builds the static mesh for a hallway building: a block of wall stories standing on an open
 * passage at ground level that is hallDepth deep and hallHeight tall. set stores the passage
 * height and then hands the rest to Building.set with Type.HALLWAY. create reads hallHeight, so
 * set must run before create. create merges, in order, randomly chosen doors, the passage ends and
 * roof, the wall stories above the passage, and finally the side edge quads.
 */
package valrarix.canabalt;

import valrarix._engine30.Vector4;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;

public class Hall extends Building
{
	public static final int hallDepth = 32;
	private static final Vector4 hallMidUVs = new Vector4(0.765625f, 0.212890625f, 0.767578125f, 0.275390625f);
	private static final Vector4 hallTopUVs = new Vector4(0.766f, 0.215f, 0.767f, 0.216f);
	private int hallHeight;
	private Model[] doors = new Model[4];
	private int doorsHeight;
	private Model hallLeft;
	private Model hallRight;
	
	public Hall()
	{
		super();
		
		for (int i = 0; i < doors.length; i++)
		{
			doors[i] = Global.modelManager.get("door" + i);
			// This is overwritten on each pass, so it ends up holding the height of the last door
			// model; create uses it to stand every door on the ground line.
			doorsHeight = doors[i].height;
		}
		
		hallLeft = Global.modelManager.get("hall_left");
		hallRight = Global.modelManager.get("hall_right");
	}
	
	public void set(float posX, float posY, float width, float height, int hallHeight)
	{
		this.hallHeight = hallHeight;
		super.set(posX, posY, width, height, Type.HALLWAY);
	}

	@Override
	protected void create()
	{
		super.create();
		
		int width = (int)size.x;
		
		// Doors
		int doorCountMax = (width / 16 - 3) / 4;
		// doorCountMax is (width / 16 - 3) / 4, so a width of 320 gives 4 and door slots 1 to 3 at
		// x 48, 112 and 176, spaced 64 apart.
		for (int i = 1; i < doorCountMax; i++)
		{
			// A slot stays empty whenever randFloat(1.f) returns more than 0.65.
			if (randFloat(1.f) > 0.65f) continue;
			
			merge(doors, 1, 1, i * 16 * 4 - 16, -doorsHeight, hallDepth - 1.f);
		}
		
		// Hallway sides
		merge(hallLeft, 1, 1, 0, -hallLeft.height, (float)hallDepth);
		merge(hallRight, 1, 1, width - hallRight.width, -hallRight.height, (float)hallDepth);
		
		mergeQuad(width - hallDepth, hallLeft.height, hallMidUVs,
				16.f,
				-hallLeft.height,
				(float)hallDepth);
		
		mergeQuad(width, hallHeight - hallLeft.height, hallTopUVs,
				0.f,
				-hallHeight,
				(float)hallDepth);
		
		mergeQuadBtm(width, hallDepth, uvsBtm,
				0.f,
				-hallHeight,
				0.f);
		
		// Walls
		int storyCount = (int)(position.y - hallHeight) / 16; 
		
		// storyCount is the number of 16-pixel rows between the passage and the top. For example,
		// position.y 200 with hallHeight 64 gives 8.
		merge(leftWalls[wallType], storyCount, 1, 0, storyCount * -16 - hallHeight, 0);
		merge(rightWalls[wallType], storyCount, 1, width - 16, storyCount * -16 - hallHeight, 0);
		
		for (int i = 0; i < storyCount; i++)
		{
			// The row just above the passage is solid wall, and the rows then alternate with
			// window rows.
			if (i % 2 == 0)
			{
				merge(middleWalls[wallType], 1, wallTileCols,
						16,
						-(i + 1) * 16 - hallHeight,
						1.f);
			}
			else
			{
				merge(windows[windowType], 1, wallTileCols,
						16,
						-(i + 1) * 16 - hallHeight,
						1.f);
			}
		}
		
		// The side edges reach three tiles beyond the stories: 8 stories give 176.
		int wallHeight = (storyCount + 3) * 16;
		
		// Each side gets two edge quads, one for the wall block at depth 1 and one for the passage
		// at hallDepth.
		mergeQuadLeft(wallHeight, 127.f, wallLeftUVs, 1.f, -(hallHeight + wallHeight), 1.f); 
		mergeQuadLeft(hallHeight, 96.f, wallLeftUVs, 1.f, -hallHeight, (float)hallDepth); 
		mergeQuadRight(wallHeight, 127.f, wallRightUVs, width - 1.f, -(hallHeight + wallHeight), 1.f); 
		mergeQuadRight(hallHeight, 96.f, wallRightUVs, width - 1.f, -hallHeight, (float)hallDepth); 
	}
}
