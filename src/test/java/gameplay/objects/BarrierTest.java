/*
 * Builds small levels in memory with LevelWriter, starting from the empty field or tube levels
 * that Recorder gives, and adds doors, switches, buttons and tubes. Each object is written as a
 * type code followed by its fields. Recorder then runs the stage for a number of milliseconds with
 * a given input, and the tests check where the marble stopped and which sound ids were played.
 */
package gameplay.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mm3d.LevelWriter;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BarrierTest {

	/**
	 * A door across the field on the row, cells 10 to 14, opened by index 1.
	 */
	private static void door(LevelWriter level, int row) throws IOException {
		// Object type 0x0a followed by seven byte fields: start cell 10, the row, width 5, then
		// index 1 as the javadoc says.
		DataOutputStream o = level.object(0x0a);
		o.writeByte(10);
		o.writeByte(row);
		o.writeByte(5);
		o.writeByte(1);
		o.writeByte(0);
		o.writeByte(1);
		o.writeByte(0);
	}

	@Test
	public void aClosedDoorHoldsTheMarbleBack() throws Exception {
		LevelWriter level = Recorder.field();
		door(level, 10);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 3000);
		// Posture coordinates are compared with the row shifted left by ten bits, so the marble
		// must stay before 10240, the door's row.
		assertTrue(r.stage.player.posture[1] < 10 << 10);
		assertTrue(r.heard(11));
	}

	@Test
	public void aSwitchOpensTheDoorOfItsIndex() throws Exception {
		LevelWriter level = Recorder.field();
		// A switch, type 0x09, whose last byte 1 matches the door's index.
		DataOutputStream o = level.object(0x09);
		o.writeByte(12);
		o.writeByte(8);
		o.writeByte(1);
		o.writeByte(1);
		o.writeByte(1);
		door(level, 11);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 3000);
		// Passing row 11 shows the switch opened the door on that row.
		assertTrue(r.stage.player.tileY > 11);
		assertTrue(r.heard(7));
	}

	@Test
	public void aButtonClosesItsDoorAgainAfterItsTime() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x10);
		o.writeByte(12);
		o.writeByte(8);
		o.writeShort(1);
		o.writeByte(1);
		o.writeByte(1);
		o.writeByte(0);
		// The button's time field; after it the door on row 13 shuts again and the marble stays
		// before 13 << 10.
		o.writeShort(200);
		o.writeShort(0);
		o.writeShort(0);
		door(level, 13);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 4000);
		assertTrue(r.stage.player.posture[1] < 13 << 10);
		assertTrue(r.heard(7));
		assertTrue(r.heard(8));
	}

	@Test
	public void aTubeOfAnIndexTakesTheMarbleOnlyOnceItsSwitchIsPressed() throws Exception {
		LevelWriter level = Recorder.tube(0x16, 8, 0);
		// Appends index 2 to the tube level's own fields; the switch below carries the same index
		// in its last byte.
		level.o.writeShort(2);
		DataOutputStream o = level.object(0x09);
		o.writeByte(12);
		o.writeByte(10);
		o.writeByte(1);
		o.writeByte(1);
		o.writeByte(2);
		Recorder r = new Recorder(level);
		// Forward rolls the marble past the switch on row 10; then it is rolled back and left
		// still.
		r.run(Recorder.FORWARD, 1400);
		assertTrue(r.stage.player.tileY > 10);
		r.run(Recorder.BACK, 2800);
		r.run(Recorder.NONE, 1200);
		// Ending at tile 21, 21 shows the tube carried the marble once its switch had been
		// pressed.
		assertEquals(21, r.stage.player.tileX);
		assertEquals(21, r.stage.player.tileY);
	}
}
