/*
 * Each test adds one hazard record to Recorder's flat field (or an area record through
 * Recorder.area), rolls the marble into it or waits for it, and checks the queued sounds and
 * player.state. As the assertion messages say, state 3 is broken and 5 is lost; state 0 is where
 * the marble is once it has come back.
 */
package gameplay.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mm3d.LevelWriter;

import java.io.DataOutputStream;

import org.junit.Test;

public class HazardTest {

	@Test
	public void spikesThatAreUpBreakTheMarbleAndItComesBack() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x0c);
		o.writeByte(10);
		o.writeByte(9);
		o.writeByte(5);
		o.writeByte(1);
		o.writeShort(2000);
		o.writeShort(1000);
		o.writeShort(0);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 1200);
		assertEquals("broken", 3, r.stage.player.state);
		// back 3.5 s later, while the spikes are down
		r.run(Recorder.NONE, 3600);
		assertEquals(0, r.stage.player.state);
	}

	@Test
	public void aHammerComingDownHitsTheMarble() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x06);
		o.writeByte(0);
		o.writeByte(12);
		o.writeByte(9);
		o.writeByte(4);
		o.writeByte(0);
		o.writeByte(-1);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 1400);
		assertTrue(r.heard(19));
		assertEquals(5, r.stage.player.state);
	}

	@Test
	public void aCrawlerBreaksTheMarbleItMeets() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x04);
		o.writeByte(16);
		o.writeByte(2);
		o.writeByte(12);
		o.writeByte(16);
		o.writeByte(12);
		o.writeByte(8);
		o.writeByte(-1);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2000);
		assertTrue(r.heard(12));
		assertEquals(3, r.stage.player.state);
	}

	@Test
	public void aHazardAreaLosesTheMarbleAndItComesBackOutside() throws Exception {
		LevelWriter level = Recorder.area(15, 0);
		Recorder r = new Recorder(level);
		// Holding FORWARD for 1.2 s rolls the marble from its start row 6 into the area's rows.
		r.run(Recorder.FORWARD, 1200);
		assertEquals("lost", 5, r.stage.player.state);
		assertTrue(r.heard(15));
		r.run(Recorder.NONE, 1000);
		assertEquals(0, r.stage.player.state);
		// The area covers rows 9 to 11, so a tileY below 9 puts the returned marble on the near
		// side, back toward its start row 6.
		assertTrue(r.stage.player.tileY < 9);
	}

	@Test
	public void aCannonBallBreaksTheMarbleItReaches() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x15);
		o.writeByte(12);
		o.writeByte(16);
		o.writeShort(4000);
		o.writeShort(12000);
		o.writeByte(0);
		o.writeByte(-1);
		o.writeByte(32);
		Recorder r = new Recorder(level);
		// With no key held the marble stays near its start cell, so it is the ball that has to
		// reach it.
		r.run(Recorder.NONE, 3000);
		assertTrue(r.heard(28));
		assertEquals(3, r.stage.player.state);
	}
}
