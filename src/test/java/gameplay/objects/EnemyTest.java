/*
 * Places an object record of type 0x33 on Recorder's flat field, runs 2.5 s with no key held, and
 * expects sound 10 and a z velocity (posture[4]) below -2000: the marble was knocked back.
 */
package gameplay.objects;

import static org.junit.Assert.assertTrue;

import mm3d.LevelWriter;

import java.io.DataOutputStream;

import org.junit.Test;

public class EnemyTest {

	@Test
	public void anEnemyMarbleRollsAfterThePlayerAndKnocksIntoIt() throws Exception {
		LevelWriter level = Recorder.field();
		DataOutputStream o = level.object(0x33);
		o.writeByte(12);
		o.writeByte(14);
		o.writeByte(0);
		o.writeByte(0);
		o.writeShort(0);
		o.writeShort(-1);
		o.writeShort(0);
		Recorder r = new Recorder(level);
		r.run(Recorder.NONE, 2500);
		assertTrue(r.heard(10));
		assertTrue("knocked back", r.stage.player.posture[4] < -2000);
	}
}
