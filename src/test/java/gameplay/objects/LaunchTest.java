/*
 * Each test puts one record that moves the marble on Recorder's flat field, most on the cell
 * FORWARD reaches first. It then checks where the marble went through Recorder.highest, the
 * player's posture and tile, and the queued sounds. posture[0] and [1] are x and z, [2] the
 * height, and [3] and [4] the velocities along x and z.
 */
package gameplay.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mm3d.LevelWriter;

import java.io.DataOutputStream;

import org.junit.Test;

public class LaunchTest {

	/**
	 * Starts a record of the type on cell 12, 9, the one the marble rolls onto first.
	 */
	private static DataOutputStream onTheWay(LevelWriter level, int type) throws Exception {
		DataOutputStream o = level.object(type);
		o.writeByte(12);
		o.writeByte(9);
		return o;
	}

	@Test
	public void aJumpFieldThrowsTheMarbleUp() throws Exception {
		LevelWriter level = Recorder.field();
		onTheWay(level, 0x07).writeShort(0);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2000);
		// Heights are 1024 units to a cell, so this asks for a peak more than one cell above the
		// flat field at height 0.
		assertTrue(r.highest > 1024);
		assertTrue(r.heard(22));
	}

	@Test
	public void aSpringThrowsTheMarbleUp() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = onTheWay(level, 0x11);
		o.writeByte(0);
		o.writeShort(0);
		o.writeByte(0);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2000);
		assertTrue(r.highest > 1024);
	}

	@Test
	public void aCatapultThrowsTheMarbleFromItsCellByItsPush() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = onTheWay(level, 0x08);
		o.writeByte(4);
		o.writeShort(16000);
		o.writeShort(0);
		o.writeShort(20000);
		o.writeShort(500);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 1000);
		// Keys are released so the throw can land; a tileX past 16 while tileY stays 9 means the
		// marble was thrown along +x from the catapult's cell.
		r.run(Recorder.NONE, 1500);
		assertTrue(r.stage.player.tileX > 16);
		assertEquals(9, r.stage.player.tileY);
		assertTrue(r.heard(9));
	}

	@Test
	public void aFanBlowsTheMarbleAlongItsDirection() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x14);
		o.writeByte(14);
		o.writeByte(9);
		o.writeByte(3);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 2000);
		// The marble started in column 12, so ending with x below 12 << 10 (12288) means it was
		// blown toward -x.
		assertTrue(r.stage.player.posture[0] < (12 << 10));
	}

	@Test
	public void aHooverPullsTheMarbleInAndSwallowsIt() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x13);
		o.writeByte(12);
		o.writeByte(10);
		o.writeShort(5120);
		o.writeByte(0);
		o.writeShort(0);
		Recorder r = new Recorder(level);
		r.run(Recorder.NONE, 2500);
		assertTrue(r.heard(20));
		assertTrue("lost, it came back", r.heard(24));
	}

	@Test
	public void aBumperThrowsTheMarbleBackDizzy() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x05);
		o.writeByte(2);
		o.writeByte(10);
		o.writeByte(10);
		o.writeByte(14);
		o.writeByte(10);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 1100);
		// With keys released, the marble must be moving back toward -z (posture[4] < 0) and be in
		// state 2.
		r.run(Recorder.NONE, 400);
		assertTrue(r.stage.player.posture[4] < 0);
		assertEquals(2, r.stage.player.state);
	}

	@Test
	public void aTubeCarriesTheMarbleToItsWayOut() throws Exception {
		Recorder r = new Recorder(Recorder.tube(0x30, 9, 2000));
		r.run(Recorder.FORWARD, 1000);
		// After rolling into the way in at cell 12, 9, the marble is in state 1.
		assertEquals(1, r.stage.player.state);
		r.run(Recorder.NONE, 1000);
		// It ends in row 21, at column 21 or past it, moving toward +x.
		assertEquals(21, r.stage.player.tileY);
		assertTrue(r.stage.player.tileX >= 21);
		assertTrue(r.stage.player.posture[3] > 0);
		assertTrue(r.heard(27));
	}
}
