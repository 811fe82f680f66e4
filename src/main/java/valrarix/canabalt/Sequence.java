/*
 * Builds and recycles one rooftop segment of an endless run. A Sequence picks a building type,
 * places itself after its predecessor using player speed and jump limits, and fills itself with a
 * model, collision blocks, obstacles, doves and any hazard, which it then updates and draws.
 * Static fields carry progression across all segments, so resetProgression must run before the
 * first setNeighbors. Segments must be reset in track order, since each reads seqPrev's position
 * and size. A segment is rebuilt once the proxy player has passed it and the camera culls it on
 * the left, and the first player to enter a segment warns the next one.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.BuildingBase.Type;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererQueue;

import java.util.ArrayList;

public class Sequence extends Entity {
  public interface BombExplodeListener {
    void onBombExplode();
  }
  /**
   * Count of segments built since resetProgression; reset compares it to eventIndex and stores it
   * as seqID.
   */
  private static int seqIndex;
  /**
   * Segment number at which eventType is next placed; reset moves it forward each time it is
   * reached.
   */
  private static int eventIndex;
  private static Type eventType;
  /**
   * Pool the next event type is drawn from in every mode except WINDOWS and LEGS.
   */
  private static final Type[] types = {
    Type.HALLWAY,
    Type.COLLAPSE,
    Type.BOMB,
    Type.CRANE,
    Type.BILLBOARD,
    Type.LEG,
    Type.IBEAM,
  };
  private static float decSize = 20;
  /**
   * Bottom edge shared by all buildings: each height is heightMax minus the roof y, so a larger y
   * means a lower roof.
   */
  private static float heightMax = 480;
  private final ArrayList<Entity> renderable = new ArrayList<Entity>(10);
  private int seqID = 0;
  private Type type;
  private Sequence seqPrev, seqNext;
  private final Building building = new Building();
  private final Billboard billboard = new Billboard();
  private final Crane crane = new Crane();
  private final Hall hallway = new Hall();
  private final IBeam ibeam = new IBeam();
  private final Window hallWindowLeft, hallWindowRight;
  private final Entity cBlockLower = new Entity();
  private final Entity cBlockUpper = new Entity();
  /**
   * Collision boxes handed out by getCollision. Slot 0 holds the ground block except after a bomb
   * blast nulls it, and slot 1 holds the ceiling only in hallways, so readers must skip null
   * entries.
   */
  private final Entity[] cBlocks = {cBlockLower, cBlockUpper};
  private final DoveGroup doves = new DoveGroup();
  private final GibEmitter debrisEmitter = new GibEmitter(40);
  private final DemoMgr collapser = new DemoMgr(doves, debrisEmitter);
  private final Bomb bomb;
  private final Leg leg;
  private final IBeam.Lifter ibeamLifter = new IBeam.Lifter();
  private final int obstaclesCountMax;
  /**
   * Obstacles are reused; obstaclesPoolIndex restarts at 0 on each reset, and each reset adds at
   * most obstaclesCountMax of them.
   */
  private final Obstacle obstaclesPool[];
  private int obstaclesPoolIndex;
  private final BombExplodeListener bombListener;
  /**
   * Set on the first player entry after a reset, so the next segment is warned once per build.
   */
  boolean passed;

  /**
   * Restarts progression for a new run and schedules the first event by mode: a hallway in
   * WINDOWS, a leg in LEGS, and a collapse in COLLAPSE and every other mode.
   */
  public static void resetProgression() {
    seqIndex = 0;
    if (GameType.WINDOWS == CanabaltGlobal.gameType) {
      eventIndex = GlobalRand.intRange(1, 3);
      eventType = Type.HALLWAY;
    } else if (GameType.LEGS == CanabaltGlobal.gameType) {
      eventIndex = GlobalRand.intRange(2, 4);
      eventType = Type.LEG;
    } else if (GameType.COLLAPSE == CanabaltGlobal.gameType) {
      eventIndex = GlobalRand.intRange(2, 4);
      eventType = Type.COLLAPSE;
    } else {
      eventIndex = GlobalRand.intRange(3, 6);
      eventType = Type.COLLAPSE;
    }
  }

  public Sequence(Shards shardsLeft, Shards shardsRight, BombExplodeListener bombListener) {
    // The pool size also bounds the obstacle rolls in reset, which keeps addObstacle within the
    // pool.
    obstaclesCountMax = GameType.OBSTACLES == CanabaltGlobal.gameType ? 6 : 3;
    obstaclesPool = new Obstacle[obstaclesCountMax];
    for (int i = 0; i < obstaclesPool.length; ++i)
      obstaclesPool[i] = new Obstacle();
    hallWindowLeft = new Window(shardsLeft);
    hallWindowRight = new Window(shardsRight);
    bomb = new Bomb(this, debrisEmitter);
    leg = new Leg(this, debrisEmitter);
    // Ground and ceiling are fixed, solid colliders; clear zeroes the lower block's motion on each
    // reset.
    cBlockLower.fixed = true;
    cBlockLower.solid = true;
    cBlockUpper.fixed = true;
    cBlockUpper.solid = true;
    this.bombListener = bombListener;
  }

  @Override
  public void update(float timeDeltaS) {
    final Player playerProxy = CanabaltGlobal.playerProxy;
    // Once the proxy player is past the far edge and the camera culls the segment on the left, it
    // is rebuilt after its seqPrev. A segment still wholly right of the camera skips its update.
    if (playerProxy.position.x > cullMax.x) {
      if (Global.camera.cullLeft(cullMax) < 0) {
        reset();
        return;
      }
    } else if (Global.camera.cullRight(cullMin) < 0) {
      return;
    }
    Player player;
    // Every active player inside the x-span is attached here. Only the first entry warns seqNext,
    // and entering a hallway once more than three segments have been built unlocks an achievement.
    for (int i = 0; i < CanabaltGlobal.playersActive; ++i) {
      player = CanabaltGlobal.players[i];
      if (player.position.x > position.x && player.position.x < position.x + size.x) {
        player.setSequence(this);
        if (!passed) {
          passed = true;
          seqNext.triggerWarning();
          if (Type.HALLWAY == type && seqIndex > 3)
            Achievements.ENTERHALLWAY.unlock();
        }
      }
    }
    // Only the hazard controller for the current type is advanced.
    if (Type.COLLAPSE == type) {
      collapser.update(timeDeltaS);
    } else if (Type.BOMB == type) {
      bomb.update(timeDeltaS);
    } else if (Type.LEG == type) {
      leg.update(timeDeltaS);
    } else if (Type.IBEAM == type) {
      ibeamLifter.update();
    }
    Entity e;
    for (int i = 0; i < cBlocks.length; ++i) {
      e = cBlocks[i];
      // Entries can be null: the ceiling outside hallways, or the ground after a bomb blast.
      if (e != null)
        e.update(timeDeltaS);
    }
    for (int i = 0; i < renderable.size(); ++i) {
      e = renderable.get(i);
      e.update(timeDeltaS);
    }
  }

  @Override
  public void render(RendererQueue renderQueue) {
    // Leg and bomb debris are drawn before the visibility and cull test, so they still show after
    // onBombExplode sets visible to false.
    if (Type.LEG == type) {
      leg.render(renderQueue);
    } else if (Type.BOMB == type) {
      debrisEmitter.render(renderQueue);
    }
    if (!visible || Global.camera.cullRight(cullMin) < 0)
      return;
    Entity e;
    if (Type.BOMB == type) {
      bomb.render(renderQueue);
      debrisEmitter.render(renderQueue);
    } else if (Type.COLLAPSE == type) {
      debrisEmitter.render(renderQueue);
    }
    for (int i = 0; i < renderable.size(); ++i) {
      e = renderable.get(i);
      e.render(renderQueue);
    }
  }

  /**
   * Links the segment into the track and builds it at once; except for the first segment, prev
   * must already be placed.
   */
  public void setNeighbors(Sequence prev, Sequence next) {
    seqPrev = prev;
    seqNext = next;
    reset();
  }

  public Type getType() {
    return type;
  }

  public Entity[] getCollision() {
    return cBlocks;
  }

  public int getId() { return seqID; }

  /**
   * Turns the segment into debris. It hides the segment and sets the emitter at the segment's x
   * midpoint with y -320, a camera-wide, 320-high area. It then notifies the listener and removes
   * the ground block until the next reset.
   */
  public void onBombExplode() {
    visible = false;
    debrisEmitter.setEmitAngleRange((float) Math.toRadians(-720), (float) Math.toRadians(720));
    debrisEmitter.setEmitVelocityMin(0, -200, 0);
    debrisEmitter.setEmitVelocityMax(0,  100, 0);
    debrisEmitter.setEmitGravity(150);
    debrisEmitter.position.x = position.x + size.x / 2;
    debrisEmitter.position.y = -320;
    debrisEmitter.size.x = Global.cameraExtentX;
    debrisEmitter.size.y = 320;
    debrisEmitter.size.z = size.z;
    debrisEmitter.reset();
    debrisEmitter.start(true, 0);
    bombListener.onBombExplode();
    cBlocks[0] = null;
  }

  /**
   * Rebuilds the segment in a fixed order: choose the type, place it from seqPrev, veto
   * unsupported hazards, lay out collision, build the model, add doves, hazards and obstacles,
   * then set cull bounds and advance seqIndex. The type must be chosen before
   * resetSizeAndPosition, which reads it.
   */
  private void reset() {
    long t0 = System.nanoTime();
    clear();
    obstaclesPoolIndex = 0;
    passed = false;
    type = Type.ROOF;
    // On reaching eventIndex this segment takes the queued type, and the next event is scheduled
    // intRange(1, 3), (2, 4) or (3, 8) segments later.
    if (seqIndex == eventIndex) {
      type = eventType;
      if (GameType.WINDOWS == CanabaltGlobal.gameType) {
        eventIndex += GlobalRand.intRange(1, 3);
        eventType = Type.HALLWAY;
      } else if (GameType.LEGS == CanabaltGlobal.gameType) {
        eventIndex += GlobalRand.intRange(2, 4);
        eventType = Type.LEG;
      } else {
        eventIndex += GlobalRand.intRange(3, 8);
        eventType = types[GlobalRand.intRange(0, types.length)];
      }
    }
    // Mode overrides: BOMBS and COLLAPSE turn about 90% of plain roofs into their hazard,
    // INVISIBLE forces plain roofs, and PURE swaps hallways and collapses for billboards and bombs
    // and legs for cranes.
    if (GameType.BOMBS == CanabaltGlobal.gameType) {
      if (type == Type.ROOF && GlobalRand.floatRange(0, 1) < 0.9f)
        type = Type.BOMB;
    } else if (GameType.COLLAPSE == CanabaltGlobal.gameType) {
      if (type == Type.ROOF && GlobalRand.floatRange(0, 1) < 0.9f)
        type = Type.COLLAPSE;
    } else if (GameType.INVISIBLE == CanabaltGlobal.gameType) {
      type = Type.ROOF;
    } else if (GameType.PURE == CanabaltGlobal.gameType) {
      if (type == Type.HALLWAY || type == Type.COLLAPSE)
        type = Type.BILLBOARD;
      else if (type == Type.BOMB || type == Type.LEG)
        type = Type.CRANE;
    }
    resetSizeAndPosition(seqPrev);
    int hallHeight = getHallwayHeight();
    // Vetoes a hazard the geometry cannot hold, falling back to ROOF and moving eventIndex to the
    // next segment so the pending eventType comes up there. At speed 400 the collapse ratio limit
    // is 6, so a roof 640 wide and 96 high (6.67) is refused; a bomb needs width 600 or more.
    if ((Type.COLLAPSE == type && size.x / size.y > CanabaltGlobal.playerProxy.velocity.x * 0.015f) ||
        (Type.BOMB == type && size.x < CanabaltGlobal.playerProxy.velocity.x * 1.5f) ||
        (Type.CRANE == type && (size.y < 32 || size.x < 384)) ||
        (Type.LEG == type && size.x > 448)) {
      type = Type.ROOF;
      eventIndex = seqIndex + 1;
    }
    if (Type.LEG == type) {
      // A leg segment collides only through a 140-wide column near its middle, topped 3 below the
      // previous roof.
      cBlockLower.position.set(position.x + (size.x - 120f) / 2, seqPrev.position.y + 3, 0);
      cBlockLower.size.set(140, heightMax, 0);
    } else if (Type.CRANE == type || Type.BILLBOARD == type || Type.IBEAM == type) {
      // Rounds the width up to a multiple of 32: 600 becomes 19 × 32 = 608.
      size.x = (float)Math.ceil(size.x / 32) * 16 * 2;
      if (Type.BILLBOARD == type) {
        // A billboard's hall height here is in pixels. A segment wider than twice that is narrowed
        // to it and shifted right by at most 64.
        hallHeight = GlobalRand.intRange(3, 8) * 16 * 2;
        float widthNew = hallHeight * 2;
        if (size.x > widthNew) {
          position.x += Math.min(size.x - widthNew, 64);
          size.x = hallHeight * 2;
        }
      } else if (Type.IBEAM == type) {
        // An I-beam is 16 wider, and its top drops 64 when above y 416 or 32 when between 416 and
        // 448.
        size.x += 16;
        if (position.y < 416)
          position.y += 64;
        else if (position.y < 448)
          position.y += 32;
      }
      // These types stand on a 32-high slab at the roof line instead of a full-height block.
      cBlockLower.position.set(position);
      cBlockLower.size.set(size.x + 10, 32, 0);
    } else {
      // All other types use one block over the whole building, 10 wider and 32 taller than it.
      cBlockLower.position.set(position);
      cBlockLower.size.set(size.x + 10, size.y + 32, 0);
    }
    t0 = System.nanoTime();
    BuildingBase currentBuilding;
    // Roof, collapse, bomb and leg share the generic building, which is given the type; hallway
    // height is passed in pixels, tiles × 16.
    if (Type.CRANE == type) {
      crane.set(position.x, position.y, size.x, size.y);
      t0 = crane.timeMergeNS;
      renderable.add(crane);
      currentBuilding = crane;
    } else if (Type.BILLBOARD == type) {
      billboard.set(position.x, position.y, size.x, size.y, hallHeight);
      t0 = billboard.timeMergeNS;
      renderable.add(billboard);
      currentBuilding = billboard;
    } else if (Type.HALLWAY == type) {
      hallway.set(position.x, position.y, size.x, size.y, hallHeight * 16);
      t0 = hallway.timeMergeNS;
      renderable.add(hallway);
      currentBuilding = hallway;
    } else if (Type.IBEAM == type) {
      ibeam.set(position.x, position.y, size.x, size.y);
      t0 = ibeam.timeMergeNS;
      renderable.add(ibeam);
      currentBuilding = ibeam;
    } else {
      building.set(position.x, position.y, size.x, size.y, type);
      t0 = building.timeMergeNS;
      renderable.add(building);
      currentBuilding = building;
    }
    t0 = System.nanoTime();
    float dovesThrehold;
    if (GameType.INVISIBLE == CanabaltGlobal.gameType)
      dovesThrehold = 2;  // Force
    else
      dovesThrehold = 0.35f;
    // Hallways and I-beams get no doves; INVISIBLE's threshold of 2 lies above the 0-to-1 roll
    // range.
    if (Type.HALLWAY != type && Type.IBEAM != type && GlobalRand.floatRange(0, 1) < dovesThrehold) {
      doves.reset(position, size, Type.BILLBOARD == type ? hallHeight : 0);
      renderable.add(doves);
    }
    if (Type.BOMB == type) {
      bomb.reset(position.x + size.x / 2, position.y);
    } else if (Type.LEG == type) {
      leg.reset(position.x + size.x / 2, seqPrev.position.y);
    } else if (Type.COLLAPSE == type) {
      // The collapser receives the building and ground block before the segment's own height is
      // cut below.
      collapser.reset(building, cBlockLower);
    } else if (Type.IBEAM == type) {
      ibeamLifter.reset(ibeam, cBlockLower);
    } else if (Type.ROOF == type && seqIndex > 1 && GameType.INVISIBLE != CanabaltGlobal.gameType) {
      // Obstacles, static:
      for (int i = 0; i < obstaclesCountMax; ++i) {
        // Up to obstaclesCountMax rolls each add an obstacle with chance 0.15, 0.075 in LEGS or
        // 0.65 in OBSTACLES. Each lands between 1/8 and 5/8 of the width, so a 640 roof spans x+80
        // to x+400.
        float obstacleThreshold = 0.15f;
        if (GameType.LEGS == CanabaltGlobal.gameType)
          obstacleThreshold *= 0.5f;
        else if (GameType.OBSTACLES == CanabaltGlobal.gameType)
          obstacleThreshold = 0.65f;
        if (GlobalRand.floatRange(0.f, 1.f) < obstacleThreshold) {
          float x = GlobalRand.floatRange(0.f, 1.f);
          addObstacle(position.x + size.x / 8 + size.x / 2 * x, position.y, true);
        }
      }
    }
    if (Type.HALLWAY == type) {
      // hallHeight becomes pixels; the ceiling block runs from y -128 down to the hall's top, with
      // a window at each end.
      hallHeight *= 16;
      cBlockUpper.position.set(position.x, -128, 0);
      cBlockUpper.size.set(size.x, position.y - hallHeight + 128, 0);
      cBlocks[1] = cBlockUpper;
      hallWindowLeft.position.set(position.x, position.y - hallHeight, 0);
      hallWindowLeft.reset(hallHeight);
      renderable.add(hallWindowLeft);
      hallWindowRight.position.set(position.x + size.x - Window.width, position.y - hallHeight, 0);
      hallWindowRight.reset(hallHeight);
      renderable.add(hallWindowRight);
      // The opening hallway gets fixed obstacles at x 512 and 768 except in LEGS. Later hallways
      // roll floor obstacles at 0.35 in WINDOWS, 0.65 otherwise.
      if (seqIndex == 0) {
        if (GameType.LEGS != CanabaltGlobal.gameType) {
          addObstacle(16 * 32, position.y, false);
          addObstacle(16 * 48, position.y, false);
        }
      } else {
        // Obstacles along floor:
        for (int i = 0; i < obstaclesCountMax; ++i) {
          float obstacleThreshold = GameType.WINDOWS == CanabaltGlobal.gameType ? 0.35f : 0.65f;
          if (GlobalRand.floatRange(0.f, 1.f) < obstacleThreshold) {
            float x = GlobalRand.floatRange(0.f, 1.f);
            addObstacle(position.x + size.x / 8 + size.x / 2 * x, position.y, false);
          }
        }
      }
    }
    if (Type.COLLAPSE == type) {
      // Lowers the top by min(half the width, height minus 16) after model and colliders are set,
      // so only cull bounds and later reads see it: 320 wide and 200 high gives delta 160, height
      // 40.
      float delta = Math.min(size.x / 2, size.y - 16);
      size.y -= delta;
      position.y += delta;
    }
    // Depth comes from the chosen model; the generic building reports width through getWidth
    // instead of size.x.
    cullMin.set(position);
    cullMin.z += currentBuilding.size.z;
    cullMax.set(position);
    if (building == currentBuilding) {
      cullMax.add(building.getWidth(), building.size.y, building.size.z);
    } else {
      cullMax.add(currentBuilding.size);
    }
    visible = true;
    seqID = seqIndex;
    ++seqIndex;
    t0 = System.nanoTime();
  }

  private void clear() {
    cBlockLower.velocity.set(0);
    cBlockLower.acceleration.set(0);
    cBlocks[0] = cBlockLower;
    cBlocks[1] = null;
    building.dynamic = false;
    cBlockLower.dynamic = false;
    renderable.clear();
  }

  /**
   * Places the segment after seq in 16-unit tiles. The first is a fixed hallway at (-64, 80), 960
   * wide, and the second sits 10 tiles after it at y 256, 42 tiles wide.
   */
  private void resetSizeAndPosition(Sequence seq) {
    final int gapTileSpeedMax = 6;
    final int gapTileDefault = 4;

    int tilesGapX;
    int tilesWidth;
    int tilesDrop;
    if (seqIndex == 0) {
      position.set(-64, 4 * 16 + 16, 0);
      size.set(960, heightMax - position.y, 0);
      type = Type.HALLWAY;
    } else if (1 == seqIndex) {
      position.set(seq.position.x + seq.size.x + (gapTileDefault + gapTileSpeedMax) * 16, 16 * 16, 0);
      size.set(42 * 16, heightMax - position.y, 0);
    } else if (seqIndex > 1) {
      // At speed 400, gapMax = max(4, 400 × 0.75 / 20 × 0.75) = 11.25 and gapMin = 4.5, so a
      // gapScale of 0.5 gives 7 tiles.
      float gapScale = GlobalRand.floatRange(0, 1);
      float gapMax = Math.max(gapTileDefault, CanabaltGlobal.playerProxy.velocity.x * .75f / decSize * 0.75f);
      float gapMin = Math.max(gapTileDefault, 0.4f * gapMax);
      tilesGapX = (int)((gapMax - gapMin) * gapScale + gapMin);
      // Wider gaps lower widthMin (32 - 7 = 25), floored at 15 below 80% of top speed, else 6. The
      // width is widthMin plus a roll up to twice that, made even.
      int widthMin = 32 - tilesGapX;
      if (widthMin < 15 && CanabaltGlobal.playerProxy.velocity.x < CanabaltGlobal.playerProxy.maxVelocity.x * 0.80f)
        widthMin = 15;
      else if (widthMin < 6)
        widthMin = 6;
      int widthMax = widthMin * 2;
      tilesWidth = widthMin + GlobalRand.intRange(0, widthMax);
      if (GameType.LEGS == CanabaltGlobal.gameType && Type.LEG == type && tilesWidth > 28)
        tilesWidth = GlobalRand.intRange(20, 28);
      if (tilesWidth % 2 > 0)
        ++tilesWidth;
      // jumpMax is how many tiles the roof may rise: room above seq's roof, less 2 and this
      // segment's hall height, capped by the player's jump and shrunk as gapScale grows.
      float jumpPlayerMax = CanabaltGlobal.playerProxy.jumpLimit * 6 / 0.35f;
      float jumpMax = seq.position.y / 16 - 2 - getHallwayHeight();
      jumpMax = Math.min(jumpMax, jumpPlayerMax);
      if (jumpMax > 0)
        jumpMax = (float)Math.ceil((1 - gapScale) * jumpMax);
      // The drop is a random fraction of dropMax minus jumpMax, with dropMax at most 10 and 4
      // under seq's height in tiles. A zero becomes -1, a one-tile rise, so neighbouring roofs
      // never share a height.
      float dropMax = Math.min(10, seq.size.y / 16 - 4);
      tilesDrop = (int)(GlobalRand.floatRange(0, 1) * (dropMax - jumpMax));
      if (Type.HALLWAY == type && tilesGapX < 10)
        tilesDrop /= 2;
      if (tilesDrop == 0)
        tilesDrop = -1;
      position.x = seq.position.x + seq.size.x + tilesGapX * 16;
      position.y = seq.position.y + tilesDrop * 16;
      size.x = tilesWidth * 16;
      size.y = heightMax - position.y;
      // BOMBS widens to at least speed × 1.5 + 1 tiles, capped at widthMax and made even. A
      // collapse segment too wide for its height is narrowed to height × speed × 0.015 / 16 tiles,
      // made even, when that still meets widthMin.
      if (GameType.BOMBS == CanabaltGlobal.gameType) {
        int widthSafe = (int)(CanabaltGlobal.playerProxy.velocity.x * 1.5f) + 1;
        widthSafe = Math.min(widthSafe, widthMax);
        if (widthSafe % 2 > 0)
          ++widthSafe;
        size.x = Math.max(size.x, widthSafe * 16);
      } else if (GameType.COLLAPSE == CanabaltGlobal.gameType && Type.COLLAPSE == type) {
        float playerSpeedScaled = CanabaltGlobal.playerProxy.velocity.x * 0.015f;
        if (size.x / size.y > playerSpeedScaled) {
          int widthSafe = (int)(size.y * playerSpeedScaled / 16);
          if (widthSafe % 2 > 0)
            ++widthSafe;
          if (widthSafe >= widthMin)
            size.x = widthSafe * 16;
        }
      }
    }
  }

  /**
   * Hall height in tiles for hallways, 0 otherwise: above speed 640 gives 7, above 480 gives 6,
   * above 320 gives 5, else 4, or 3 for the first segment.
   */
  private int getHallwayHeight() {
    int hallHeight = 0;
    if (Type.HALLWAY == type) {
      float playerVelocity = CanabaltGlobal.playerProxy.velocity.x;
      hallHeight =
          playerVelocity > 640 ? 7 :
          playerVelocity > 480 ? 6 :
          playerVelocity > 320 ? 5 :
          seqIndex > 0 ? 4 : 3;
    }
    return hallHeight;
  }

  private void addObstacle(float x, float y, boolean altModel) {
    // PURE mode and a dead player add no obstacles; altModel is true for roof obstacles and false
    // in hallways.
    if (GameType.PURE == CanabaltGlobal.gameType || CanabaltGlobal.isAPlayerDead())
      return;
    if (obstaclesCountMax == obstaclesPoolIndex)
      throw new RuntimeException("Obstacle overflow?!");
    Obstacle obstacle = obstaclesPool[obstaclesPoolIndex++];
    obstacle.position.set(x, y, 0);
    obstacle.reset(altModel);
    renderable.add(obstacle);
  }

  /**
   * Called by the previous segment on its first player entry, so this segment's bomb or leg is
   * warned ahead.
   */
  private void triggerWarning() {
    if (Type.BOMB == type) {
      bomb.warn();
    } else if (Type.LEG == type) {
      leg.warn();
    }
  }
}
