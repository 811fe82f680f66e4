/*
 * Builds and draws one procedurally generated building: set() clamps the requested rectangle,
 * picks random wall, window and roof styles, then calls randomize() and create(). create() merges
 * wall, roof-edge, story and face geometry into the inherited meshes and, for decorated types,
 * adds a block or sloped roof, scattered roof props and an optional fire escape. Props live in a
 * fixed pool of 40 reusable sprites, and propsCount marks how many are active. update() and
 * render() keep those props moving and drawing with the building's own mesh.
 */
package valrarix.canabalt;

import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.MeshLibrary;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Building extends BuildingBase {
	/**
	 * Fills the prop pool once, so that later builds only reassign models and positions and never
	 * allocate sprites.
	 */
	public Building() {
		super(1550);

		for( int i = 0; i < propsCountMax; i++ )
			props[i] = new Sprite();
	}

	@Override
	public void update( float timeDeltaS ) {
		// override to adjust props when the building shifts vertically
		float posYStart = position.y;
		// The base update may move position.y, so the height is sampled before and after to
		// measure the shift.
		super.update( timeDeltaS );
		float posYDelta = position.y - posYStart;

		// Only upward shifts (a positive delta) are copied to the props; a downward or zero shift
		// leaves them in place.
		if( posYDelta > 0f ) {
			for( int i = 0; i < propsCount; i++ )
				props[i].position.y += posYDelta;
		}
	}

	@Override
	public void render( RendererQueue renderQueue ) {
		// Buildings hidden by the invisible game mode draw neither their mesh nor their props.
		if( !isNeverVisible() ) {
			super.render( renderQueue );

			for( int i = 0; i < propsCount; i++ )
				props[i].render( renderQueue );
		}
	}

	public float getWidth() {
		// The fire escape hangs past the right wall at x + size.x, so its width counts toward the
		// building's footprint.
		return size.x + ( hasFireEscape ? propFireEscape.width : 0f );
	}

	public void set( float x, float y, float width, float height, Type _type ) {
		// A negative y is cut off by shrinking the height; for example, y = -20 with height 100
		// becomes y = 0 with height 80.
		if( y < 0f ) {
			height += y;
			y = 0f;
		}

		// The top is clamped to 480; for example, y = 400 with height 120 overshoots by 40,
		// leaving height 80.
		if( y + height > 480f )
			height -= y + height - 480f;

		position.set( x, y, 0f );
		size.set( width, height, buildingDepth );
		type = _type;
		// Resetting propsCount before the visibility check means an invisible building never keeps
		// stale props from its previous use.
		propsCount = 0;

		if( !isNeverVisible() ) {
			wallType = randInt( leftWalls.length );
			windowType = randInt( windows.length );
			hasFireEscape = false;

			if( hasDecorations() ) {
				roofPos.x = x;
				roofPos.y = y;
				// One draw picks the roof style: r below 0.2 gives BASIC (20%), below 0.6 gives
				// BLOCK (40%), and the rest keep SLOPE (40%).
				float r = randFloat( 1f );
				roofType = RoofType.SLOPE; // default

				if( r < 0.2f )
					roofType = RoofType.BASIC;
				else if( r < 0.6f )
					roofType = RoofType.BLOCK;

				hasFireEscape = randBool();
			}

			randomize();
			create();
		}
	}

	@Override
	protected void create() {
		// Assigned before super.create() runs, so anything that reads it during that call sees
		// this building's type.
		Global.mergeType = type;
		super.create();

		int width = (int)size.x;
		int height = (int)size.y;
		int storyIndex, storyCount;

		// The sizes are measured in 16-pixel tiles. A height of 160 gives 10 - 1 = 9 stories, and
		// a width of 320 gives 320 / 16 / 2 - 1 = 9 middle tile columns.
		storyCount = height / 16 - 1;
		wallTileCols = width / 16 / 2 - 1;

		// Vertical motion is zeroed on each rebuild, so a reused building starts out still.
		velocity.y = 0f;
		acceleration.y = 0f;

		boolean isCollapsed = ( Type.COLLAPSE == type );
		Model leftWall, middleWall, rightWall;
		// Collapsing buildings use the cracked walls with the same wallType index, so the style
		// matches the intact variant.
		if( isCollapsed ) {
			leftWall = leftWallsCracked[wallType];
			middleWall = middleWallsCracked[wallType];
			rightWall = rightWallsCracked[wallType];
		} else {
			leftWall = leftWalls[wallType];
			middleWall = middleWalls[wallType];
			rightWall = rightWalls[wallType];
		}

		// add side walls
		merge( leftWall, storyCount, 1, 0, 16, 0f );
		// The right wall sits one 16-pixel tile in from the far edge.
		merge( rightWall, storyCount, 1, width - 16, 16, 0f );

		Model roofLeft, roofMiddle, roofRight;
		// Hallways take a matching floor set instead of a roof. One random index is shared by the
		// left, middle and right pieces so their edges line up.
		if( Type.HALLWAY == type ) {
			int i = randInt( middleFloors.length );
			roofLeft = leftFloors[i];
			roofMiddle = middleFloors[i];
			roofRight = rightFloors[i];
		}
		else {
			int i = randInt( middleRoofs.length );

			if( isCollapsed ) {
				roofLeft = leftRoofsCracked[i];
				roofMiddle = middleRoofsCracked[i];
				roofRight = rightRoofsCracked[i];
			} else {
				roofLeft = leftRoofs[i];
				roofMiddle = middleRoofs[i];
				roofRight = rightRoofs[i];
			}
		}

		// add roof edge
		merge( roofMiddle, 1, wallTileCols, 16, 0, 0f );
		// The end caps go on top of the middle run at the two outer tile positions.
		merge( roofLeft, 1, 1, 0, 0, 0f );
		merge( roofRight, 1, 1, width - 16, 0, 0f );

		// add stories
		for( storyIndex = 0; storyIndex < storyCount; storyIndex++ ) {
			// alternate plain wall rows and window rows
			if( storyIndex % 2 == 0 )
				merge( middleWall, 1, wallTileCols, 16, storyIndex * 16 + 16, 1f );
			else
				merge( windows[windowType], 1, wallTileCols, 16, storyIndex * 16 + 16, 1f );
		}

		// add roof extras and props if this is a roof tile
		if( hasDecorations() ) {
			// The roof types are exclusive. BASIC scatters props on the flat roof, while BLOCK and
			// SLOPE build extra geometry and then scatter props on it themselves.
			if( RoofType.BASIC == roofType )
				scatterProps( position.x, position.y, size.x );
			else if( RoofType.BLOCK == roofType )
				createBlockRoof();
			else if( RoofType.SLOPE == roofType )
				createSlopeRoof();

			if( hasFireEscape ) {
				// One ladder section is added per 16 pixels the roof lies below 320, spaced 32
				// apart. With size.y = 200, ceil(120 / 16) = 8 sections; at 320 or taller the
				// count is zero or negative and none are added. These run after the roof props, so
				// they only get the pool slots left over.
				int propCount = (int)Math.ceil( ( 320f - size.y ) / 16f );
				for( int i = 0; i < propCount; i++ )
					addProp( propFireEscape, position.x + size.x,
						position.y + 16 + ( i * 32 ), position.z );
			}
		}

		// add top and side faces
		mergeQuadTop( width, buildingDepth, uvsTop, 0, 0, 0 );
		// The side faces are 16 taller than the wall height and start 16 down, matching the offset
		// the story rows use.
		mergeQuadLeft( height + 16, buildingDepth - 1, wallLeftUVs, 1, 16, 1 );
		mergeQuadRight( height + 16, buildingDepth - 1, wallRightUVs, width - 1, 16, 1 );
	}

	private boolean hasDecorations() {
		// Only these four types get a roof style, props and a possible fire escape; hallways and
		// any other types get only walls and an edge.
		return ( Type.ROOF == type || Type.COLLAPSE == type || Type.BOMB == type || Type.LEG == type );
	}

	private boolean isNeverVisible() {
		return ( GameType.INVISIBLE == CanabaltGlobal.gameType && Type.HALLWAY != type );
	}

	/**
	 * x, y and width give the prop strip in world space, with props placed relative to it. Each
	 * category walks slots at a fixed spacing and fills each slot by chance. The count restarts at
	 * zero, so any props already placed are discarded.
	 */
	private void scatterProps( float x, float y, float width ) {
		int propSpace, propCount, i;
		float minZ, maxZ;

		// populate props on the roof
		propSpace = 40;
		// Air conditioners use 40-pixel slots with a 30% chance each. Odd slots sit at the front
		// depth and even slots sit further back at position.z + 44.
		propCount = (int)( width / propSpace );
		minZ = position.z;
		maxZ = position.z + buildingDepth / 2 - decSize;
		propsCount = 0;

		// air conditioning
		for( i = 0; i < propCount; i++ ) {
			if( randFloat( 1f ) < 0.3f )
				addProp( propAC, x + decSize + ( propSpace * i ), y - decSize, ( i % 2 > 0 ) ? minZ : maxZ );
		}

		// A coin flip picks either pipes with possible antennas, or skylights, roof access and
		// reservoirs, never both groups.
		if( randBool() ) {
			// pipes
			propSpace = 120;
			// The pipe1 count leaves 100 pixels of margin. For example, a width of 400 gives (400
			// - 100) / 120 = 2 slots.
			propCount = (int)( ( width - 100f ) / propSpace );

			for( i = 0; i < propCount; i++ ) {
				if( randFloat( 1f ) < 0.35f )
					addProp( propPipe1, x + decSize + ( propSpace * i ), y - decSize, position.z + 19f );
			}

			propSpace = 80;
			// The pipe2 count leaves half a slot of margin, so 400 wide gives (400 - 40) / 80 = 4
			// slots.
			propCount = (int)( ( width - propSpace * 0.5f ) / propSpace );

			for( i = 0; i < propCount; i++ ) {
				if( randFloat( 1f ) < 0.35f )
					addProp( propPipe2, x + decSize + ( propSpace * i ) + 2f, y - 40f + 5f, position.z + 38f );
			}

			// antennas
			if( randBool() ) {
				// Antennas sit a quarter of the depth (32) back, in 40-pixel slots after a
				// 32-pixel margin.
				maxZ = position.z + buildingDepth / 4;

				propSpace = 40;
				propCount = (int)( ( width - 32f ) / propSpace );

				for( i = 0; i < propCount; i++ ) {
					if( randFloat( 1f ) < 0.3f ) {
						float posX = x + decSize + ( propSpace * i );
						float posY = y - 160f;

						// Each of the seven antenna models gets its own offset so that its art
						// lines up with the slot.
						switch( randInt( 7 ) ) {
							case 0:
								addProp( propAntenna1, posX, posY, maxZ );
								break;
							case 1:
								addProp( propAntenna2, posX + 3, posY, maxZ ); // shift tile horizontally
								break;
							case 2:
								addProp( propAntenna3, posX, posY, maxZ );
								break;
							case 3:
								addProp( propAntenna4, posX, posY + 40, maxZ );
								break;
							case 4:
								addProp( propAntenna5, posX + 12, posY + 40, maxZ );
								break;
							case 5:
								addProp( propAntenna6, posX + 6, posY + 4, maxZ );
								break;
							case 6:
								addProp( propAntennaDishes, posX + 1, posY, maxZ );
								break;
						}
					}
				}
			}
		} else {
			// skylights
			propSpace = 140;
			// Skylights use 140-pixel slots and fill each one on a coin flip.
			propCount = (int)( width / propSpace );

			for( i = 0; i < propCount; i++ ) {
				if( randBool() )
					addProp( propSkylight, x + decSize + ( propSpace * i ), y - decSize + 1f, position.z + 16f );
			}

			// roof access
			propSpace = 200;
			// Roof access units use 200-pixel slots with a 25% chance each.
			propCount = (int)( width / propSpace );

			for( i = 0; i < propCount; i++ ) {
				if( randFloat( 1f ) < 0.25f )
					addProp( propRoofAccess, x + decSize + ( propSpace * i ), y - 30f, position.z + buildingDepth / 4 );
			}

			// water reservoir
			propSpace = 200;
			// Reservoirs use the same 200-pixel slots, a coin flip each, set a quarter of the
			// depth back.
			propCount = (int)( width / propSpace );
			float propReservoirZ = position.z + buildingDepth / 4;

			for( i = 0; i < propCount; i++ ) {
				if( randBool() )
					addProp( propReservoir, x + decSize + ( propSpace * i ) + 2f, y - 120f, propReservoirZ );
			}
		}

		// roof fence
		if( randFloat( 1f ) < 0.4f ) {
			// The fence quad goes into the blended mesh, so it uses mesh-local coordinates (x -
			// position.x) rather than the world coordinates the props use. It skips one fence
			// width at each end; a width of 300 gives 300 / 32 - 2 = 7 tiles, and a zero or
			// negative count draws nothing.
			Vector4 uvs = modelIsHD ? uvsFenceHD : uvsFence;
			int fenceWidth = 32, fenceHeight = 19, tiles = (int)( width / fenceWidth ) - 2;
			float fenceX = x - position.x + fenceWidth, fenceZ = 64f, fenceY = y - position.y - fenceHeight;

			for( i = 0; i < tiles; i++ ) {
				MeshLibrary.Quad.set( fenceWidth, fenceHeight, uvs.x, uvs.y, uvs.z, uvs.a );
				MeshLibrary.Quad.merge( meshBlended, fenceX, fenceY, fenceZ );
				fenceX += fenceWidth;
			}
		}
	}

	private void addProp( Model model, float x, float y, float z ) {
		// Once all 40 slots are used, further props are dropped silently. Every z is lifted by
		// roofPos.z.
		if( propsCount < propsCountMax ) {
			Sprite prop = props[propsCount++];
			prop.setModel( model );
			prop.position.set( x, y, roofPos.z + z );
		}
	}

	private void createBlockRoof() {
		// The block is centred: it is inset xStart tiles of 20 from each side. With size.x = 400
		// there are 20 tiles and xStart is 2 to 6, leaving a block width of 16 down to 8.
		int xStart = randInt( (int)( size.x / decSize / 4 ) ) + 2;
		int xEnd = (int)( size.x / decSize );
		int width = xEnd - xStart * 2;
		int height = randInt( 4 ) + 1;
		int roofDepth = (int)Building.roofDepth;

		// Heights 3 and 4 get a tall body one tile short plus a narrower, shallower box over it.
		// Heights 1 and 2 use a single box.
		if( height > 2 ) {
			// has a tall end
			mergeBox( width * decSize, ( height - 1 ) * decSize, roofDepth, xStart * decSize, -height * decSize, roofPos.z, true );
			mergeBox( ( width - 2 ) * decSize, decSize, 24f, ( xStart + 1 ) * decSize, -decSize, decSize + roofPos.z, false );
		} else
			// all at one height
			mergeBox( width * decSize, height * decSize, roofDepth, xStart * decSize, -height * decSize, roofPos.z, false );

		// Props are scattered across the block's top, raised by its height in tiles of 20.
		scatterProps( position.x + xStart * decSize, position.y - height * decSize, width * decSize );
	}

	private void createSlopeRoof() {
		int slopeCount, slopeHeight;

		// Buildings narrower than 192 get a single slope step; wider ones get 1 to 5 steps of 16
		// pixels each.
		if( size.x < 192.0f )
			slopeCount = 1;
		else
			slopeCount = randInt( 5 ) + 1;

		slopeHeight = slopeCount * 16;

		// front
		float width = this.size.x - 16 * 2;
		// As an example, with size.x = 320 and 3 steps, slopeHeight is 48, the front spans 288
		// from x 16, and the flat top spans 192 from x 64.
		float depth = roofDepth;
		float posZ = roofPos.z;

		MeshLibrary.Quad.setTrapezoidFront( width, slopeHeight, uvsFront.x, uvsFront.y, uvsFront.z, uvsFront.a );
		MeshLibrary.Quad.merge( this.meshOpaque, 16f, -slopeHeight, posZ );

		// left
		MeshLibrary.Quad.setTrapezoidLeft( slopeHeight, depth, uvsLeft.x, uvsLeft.y, uvsLeft.z, uvsLeft.a );
		MeshLibrary.Quad.merge( this.meshOpaque, 16f, -slopeHeight, posZ );

		// right
		MeshLibrary.Quad.setTrapezoidRight( slopeHeight, depth, uvsRight.x, uvsRight.y, uvsRight.z, uvsRight.a );
		MeshLibrary.Quad.merge( this.meshOpaque, this.size.x - 16f, -slopeHeight, posZ );

		// top
		MeshLibrary.Quad.setTop( width - slopeHeight * 2, depth, uvsTop.x, uvsTop.y, uvsTop.z, uvsTop.a );
		MeshLibrary.Quad.merge( this.meshOpaque, 16f + slopeHeight, -slopeHeight, posZ );

		// The prop strip starts slopeHeight in from the left edge and loses 32 per step plus 32
		// more, so the example above gives 320 - 128 = 192.
		scatterProps( position.x + slopeHeight, position.y - slopeHeight, size.x - ( slopeCount + 1 ) * 2 * 16 );
	}

	/**
	 * The spacing unit for roof blocks and prop insets.
	 */
	private static final float decSize = 20f;
	private static final float roofDepth = 64f;

	/**
	 * Texture coordinates normalised by their texture's pixel size; the HD set is picked by
	 * modelIsHD.
	 */
	private static final Vector4 uvsFence = new Vector4( 82.0f / 256.0f, 181.5f / 256.0f, 98.0f / 256.0f, 191.0f / 256.0f );
	private static final Vector4 uvsFenceHD = new Vector4( 380.0f / 512.0f, 383.0f / 512.0f, 444.0f / 512.0f, 423.0f / 512.0f );

	private enum RoofType { BASIC, BLOCK, SLOPE };


	private static final int propsCountMax = 40;

	protected static final int windowTypeCount = 4;
	protected static final int windowVariantCount = 12;
	protected static final int buildingDepth = 128;
	/**
	 * Chooses the cracked, hallway or decorated variants throughout create().
	 */
	protected BuildingBase.Type type = BuildingBase.Type.ROOF;
	protected int wallType;
	protected int windowType;
	protected int wallTileCols;
	private boolean hasFireEscape;
	private RoofType roofType;
	/**
	 * Its x and y are set only for decorated types. Its fixed z of 32 is added to every prop's
	 * depth.
	 */
	private final Vector3 roofPos = new Vector3( 0.0f, 0.0f, 32f );
	private Sprite props[] = new Sprite[propsCountMax];
	private int propsCount = 0;

	/**
	 * The left, middle and right arrays must keep the same length and order, because wallType
	 * indexes all of them as well as their cracked versions.
	 */
	protected final Model[] leftWalls = new Model[] {
		Global.modelManager.get( "wall1_left" ),
		Global.modelManager.get( "wall2_left" ),
		Global.modelManager.get( "wall3_left" ),
		Global.modelManager.get( "wall4_left" )
	};

	protected final Model[] middleWalls = new Model[] {
		Global.modelManager.get( "wall1_middle" ),
		Global.modelManager.get( "wall2_middle" ),
		Global.modelManager.get( "wall3_middle" ),
		Global.modelManager.get( "wall4_middle" )
	};

	protected final Model[] rightWalls = new Model[] {
		Global.modelManager.get( "wall1_right" ),
		Global.modelManager.get( "wall2_right" ),
		Global.modelManager.get( "wall3_right" ),
		Global.modelManager.get( "wall4_right" )
	};

	private final Model[] leftWallsCracked = new Model[] {
		Global.modelManager.get( "wall1_left_cracked" ),
		Global.modelManager.get( "wall2_left_cracked" ),
		Global.modelManager.get( "wall3_left_cracked" ),
		Global.modelManager.get( "wall4_left_cracked" )
	};

	private final Model[] middleWallsCracked = new Model[] {
		Global.modelManager.get( "wall1_middle_cracked" ),
		Global.modelManager.get( "wall2_middle_cracked" ),
		Global.modelManager.get( "wall3_middle_cracked" ),
		Global.modelManager.get( "wall4_middle_cracked" )
	};

	private final Model[] rightWallsCracked = new Model[] {
		Global.modelManager.get( "wall1_right_cracked" ),
		Global.modelManager.get( "wall2_right_cracked" ),
		Global.modelManager.get( "wall3_right_cracked" ),
		Global.modelManager.get( "wall4_right_cracked" )
	};

	private final Model[] leftFloors = new Model[] {
		Global.modelManager.get( "floor1_left" ),
		Global.modelManager.get( "floor2_left" )
	};

	private final Model[] middleFloors = new Model[] {
		Global.modelManager.get( "floor1_middle" ),
		Global.modelManager.get( "floor2_middle" )
	};

	private final Model[] rightFloors = new Model[] {
		Global.modelManager.get( "floor1_right" ),
		Global.modelManager.get( "floor2_right" )
	};

	/**
	 * One shared index selects all three roof pieces, so the six entries of each roof array,
	 * cracked or not, must stay aligned.
	 */
	private final Model[] leftRoofs = new Model[] {
		Global.modelManager.get( "roof1_left" ),
		Global.modelManager.get( "roof2_left" ),
		Global.modelManager.get( "roof3_left" ),
		Global.modelManager.get( "roof4_left" ),
		Global.modelManager.get( "roof6_left" ),
		Global.modelManager.get( "roof5_left" )
	};

	private final Model[] middleRoofs = new Model[] {
		Global.modelManager.get( "roof1_middle" ),
		Global.modelManager.get( "roof2_middle" ),
		Global.modelManager.get( "roof3_middle" ),
		Global.modelManager.get( "roof4_middle" ),
		Global.modelManager.get( "roof6_middle" ),
		Global.modelManager.get( "roof5_middle" )
	};

	private final Model[] rightRoofs = new Model[] {
		Global.modelManager.get( "roof1_right" ),
		Global.modelManager.get( "roof2_right" ),
		Global.modelManager.get( "roof3_right" ),
		Global.modelManager.get( "roof4_right" ),
		Global.modelManager.get( "roof6_right" ),
		Global.modelManager.get( "roof5_right" )
	};

	private final Model[] leftRoofsCracked = new Model[] {
		Global.modelManager.get( "roof1_left_cracked" ),
		Global.modelManager.get( "roof2_left_cracked" ),
		Global.modelManager.get( "roof3_left_cracked" ),
		Global.modelManager.get( "roof4_left_cracked" ),
		Global.modelManager.get( "roof6_left_cracked" ),
		Global.modelManager.get( "roof5_left_cracked" )
	};

	private final Model[] middleRoofsCracked = new Model[] {
		Global.modelManager.get( "roof1_middle_cracked" ),
		Global.modelManager.get( "roof2_middle_cracked" ),
		Global.modelManager.get( "roof3_middle_cracked" ),
		Global.modelManager.get( "roof4_middle_cracked" ),
		Global.modelManager.get( "roof6_middle_cracked" ),
		Global.modelManager.get( "roof5_middle_cracked" )
	};

	private final Model[] rightRoofsCracked = new Model[] {
		Global.modelManager.get( "roof1_right_cracked" ),
		Global.modelManager.get( "roof2_right_cracked" ),
		Global.modelManager.get( "roof3_right_cracked" ),
		Global.modelManager.get( "roof4_right_cracked" ),
		Global.modelManager.get( "roof6_right_cracked" ),
		Global.modelManager.get( "roof5_right_cracked" )
	};

	protected final Model[] windows = new Model[] {
		Global.modelManager.get( "window0" ),
		Global.modelManager.get( "window1" ),
		Global.modelManager.get( "window2" ),
		Global.modelManager.get( "window3" )
	};


	// roof props

	private final Model propAC = Global.modelManager.get( "ac_trimmed" );
	/**
	 * Each prop model is looked up once per building instance and reused on every rebuild.
	 */
	private final Model propSkylight = Global.modelManager.get( "skylight" );
	private final Model propRoofAccess = Global.modelManager.get( "access" );
	private final Model propReservoir = Global.modelManager.get( "reservoir_trimmed" );
	private final Model propFireEscape = Global.modelManager.get( "escape" );

	// antennas
	private final Model propAntenna1 = Global.modelManager.get( "antenna1_trimmed" );
	/**
	 * Selected by randInt(7) in scatterProps; adding a model means widening that range and adding
	 * a matching switch case.
	 */
	private final Model propAntenna2 = Global.modelManager.get( "antenna2_trimmed" );
	private final Model propAntenna3 = Global.modelManager.get( "antenna3_trimmed" );
	private final Model propAntenna4 = Global.modelManager.get( "antenna4_trimmed" );
	private final Model propAntenna5 = Global.modelManager.get( "antenna5_trimmed" );
	private final Model propAntenna6 = Global.modelManager.get( "antenna6_trimmed" );
	private final Model propAntennaDishes = Global.modelManager.get( "dishes_trimmed" );

	// pipes
	private final Model propPipe1 = Global.modelManager.get( "pipe1" );
	/**
	 * Used for the back row of pipes, set further back than pipe1.
	 */
	private final Model propPipe2 = Global.modelManager.get( "pipe2" );
}
