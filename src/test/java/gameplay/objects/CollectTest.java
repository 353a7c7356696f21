/*
 * Builds levels with one collectable object each, runs the marble forward with Recorder for a set
 * time, and checks the points, score, clock, played sounds and whether the object is still in the
 * stage.
 */
package gameplay.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mm3d.LevelWriter;

import java.io.DataOutputStream;

import org.junit.Test;

public class CollectTest {

	@Test
	public void aCoinAddsItsPointsAndLeavesTheLevel() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x31);
		o.writeByte(12);
		o.writeByte(9);
		o.writeByte(4);
		o.writeByte(8);
		// The coin's point value; collecting it must add exactly 150 to both the player and the
		// score.
		o.writeShort(150);
		Recorder r = new Recorder(level);
		Object coin = r.find(CoinObject.class);
		r.run(Recorder.FORWARD, 2000);
		assertEquals(150, r.stage.player.points);
		assertEquals(150, r.score);
		assertTrue(r.heard(5));
		// A collected coin is removed from the stage's object list.
		assertFalse(r.stage.objects.contains(coin));
	}

	@Test
	public void aChestAddsItsSecondsToTheClockOnce() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x0f);
		o.writeByte(12);
		o.writeByte(9);
		// The chest's seconds: 20 becomes 20000 ms on the clock.
		o.writeShort(20);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2400);
		// The clock starts at 60000 ms, loses the 2400 ms run and gains 20000, giving 77600.
		assertEquals(60000 - 2400 + 20000, r.stage.getTimeLeft());
		assertTrue(r.heard(32));
	}

	@Test
	public void aBonusAreaGivesItsBonusOnce() throws Exception {
		LevelWriter level = Recorder.area(-1, 2);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2400);
		assertEquals(200, r.stage.player.points);
		// The area adds 200 points and 3000 ms, so the clock reads 60000 - 2400 + 3000 = 60600.
		assertEquals(60000 - 2400 + 3000, r.stage.getTimeLeft());
	}
}
