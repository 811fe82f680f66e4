package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import valrarix.canabalt.BuildingBase.Type;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {
	@Test
	public void buildingsAreLaidAheadWithTheGapsTheSpeedAllows() {
		Launch.toTitle();
		CanabaltGlobal.gameType = GameType.ORIGIN;
		CanabaltGlobal.playersActive = 1;
		// The world as the game thread builds and resets it: players, then a ring of three segments.
		CanabaltGlobal.players[0].reset();
		Player proxy = CanabaltGlobal.playerProxy;
		proxy.reset();
		Shards shardsA = new Shards(), shardsB = new Shards();
		Sequence[] seqs = new Sequence[3];
		for (int i = 0; i < seqs.length; i++)
			seqs[i] = new Sequence(shardsA, shardsB, () -> {});
		Sequence.resetProgression();
		for (int i = 0; i < seqs.length; i++)
			seqs[i].setNeighbors(seqs[(i + 2) % 3], seqs[(i + 1) % 3]);

		// The opening: a hallway at -64, then a 672-wide roof 10 tiles after it.
		assertEquals(Type.HALLWAY, seqs[0].getType());
		assertEquals(-64, seqs[0].position.x, 0);
		assertEquals(seqs[0].position.x + seqs[0].size.x + 160, seqs[1].position.x, 0);
		assertEquals(672, seqs[1].size.x, 0);

		// At speed 480 a gap is 5 to 13 tiles, and a roof rises by no more than the jump allows.
		proxy.velocity.x = 480;
		proxy.jumpLimit = 480 / (proxy.maxVelocity.x * 2.5f);
		float gapMax = 480 * .75f / 20 * .75f;
		int riseMax = (int) Math.ceil(proxy.jumpLimit * 6 / 0.35f);
		for (int id = 3; id < 60; id++) {
			Sequence prev = seqs[(id + 2) % 3], seq = seqs[id % 3];
			seq.setNeighbors(prev, seqs[(id + 1) % 3]);
			assertEquals(id, seq.getId());
			float gap = seq.position.x - (prev.position.x + prev.size.x);
			// A billboard may start up to 64 further on.
			float extra = Type.BILLBOARD == seq.getType() ? 64 : 0;
			String at = "segment " + id + " " + seq.getType() + " gap " + gap;
			assertEquals(at, 0, gap % 16, 0);
			assertTrue(at, gap >= 16 * (int) (0.4f * gapMax) && gap <= 16 * gapMax + extra);
			assertTrue(at, seq.size.x >= 16 * 6);
			// The drop range shrinks under a low previous roof (a collapse sinks), widening the rise.
			float dropMax = Math.min(10, prev.size.y / 16 - 4);
			assertTrue(at, prev.position.y - seq.position.y <= 16 * (riseMax - Math.min(0, dropMax)));
			assertTrue(at, seq.position.y < 480);
		}
	}

	@Test
	public void aBuildingSetAgainAsAHallwayDropsItsRoofProps() {
		Launch.toTitle();
		CanabaltGlobal.gameType = GameType.ORIGIN;
		Building building = new Building();
		// Roof props (air conditioners, antennas, a fire escape) are random; a wide roof soon gets some.
		do
			building.set(0, 240, 640, 240, Type.ROOF);
		while (ReflectionHelpers.<Integer>getField(building, "propsCount") == 0);
		building.set(0, 240, 640, 240, Type.HALLWAY);
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(building, "propsCount"));
	}
}
