/*
 * Each test builds a small level with LevelWriter, runs it through Recorder, and checks the
 * marble's position, height or sounds, or the terrain grid Stage built.
 */
package mm3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gameplay.objects.Recorder;

import org.junit.Test;

/**
 * The rules the marble rolls by, through Stage loading short levels.
 */
public class PhysicsTest {

	@Test
	public void aWallStopsTheMarble() throws Exception {
		LevelWriter level = Recorder.field();
		// A block two cells high (2048) over row 34, just past the field's last row 33, stands
		// across the way forward.
		level.flat(4, 34, 20, 1, 2048);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 6000);
		assertTrue("held back before the wall", r.stage.player.posture[1] < 34 * 1024);
		assertTrue(r.heard(10) || r.heard(11));
		// The marble's peak height stayed at Player2.RADIUS, so it never left the ground.
		assertEquals("never climbed it", Player2.RADIUS, r.highest);
	}

	@Test
	public void aSlopeRollsTheMarbleDownWhileTheClockRuns() throws Exception {
		LevelWriter level = new LevelWriter(60);
		// Corners 2 and 3, at z + d, are 12 cells lower, so the block falls toward +z.
		level.block(4, 4, 20, 30, 0, 0, -12288, -12288, 0);
		level.start(12, 6);
		Recorder r = new Recorder(level);
		int z = r.stage.player.posture[1];
		r.run(Recorder.NONE, 2000);
		assertTrue("rolled towards +z with no key held", r.stage.player.posture[1] > z + 1024);
		// The 60 s limit less the 2000 ms run.
		assertEquals(58000, r.stage.getTimeLeft());
	}

	@Test
	public void aBlockSplitAlongItsDiagonalIsSeamless() throws Exception {
		LevelWriter level = new LevelWriter(60);
		// Split 2 cuts along corners 1 to 3 with only corner 3 raised; split goes back to 0 before
		// the flat block.
		level.split = 2;
		level.block(10, 10, 3, 3, 0, 0, 0, 3072, 0);
		level.split = 0;
		level.flat(10, 4, 3, 6, 0);
		level.start(11, 6);
		Tile[][] grid = new Recorder(level).stage.terrain.tileGrid;
		// Each cell's corner heights must equal its neighbour's on the shared edge, in x and in z.
		for (int x = 10; x < 13; x++) {
			for (int z = 10; z < 13; z++) {
				short[] h = grid[x][z].heights;
				if (x < 12) {
					assertEquals("cell " + x + "," + z + " meets the next in x", h[1], grid[x + 1][z].heights[0]);
					assertEquals(h[2], grid[x + 1][z].heights[3]);
				}
				if (z < 12) {
					assertEquals("cell " + x + "," + z + " meets the next in z", h[3], grid[x][z + 1].heights[0]);
					assertEquals(h[2], grid[x][z + 1].heights[1]);
				}
			}
		}
	}

	@Test
	public void aFallBreaksTheMarbleWhichComesBackOnTheCourse() throws Exception {
		LevelWriter level = new LevelWriter(60);
		// The course covers only columns 10 to 12 by rows 4 to 11, so holding FORWARD runs the
		// marble off its far end.
		level.flat(10, 4, 3, 8, 0);
		level.start(11, 6);
		Recorder r = new Recorder(level);
		r.run(Recorder.FORWARD, 4000);
		assertTrue(r.heard(6));
		assertTrue("the break vibrates", r.vibrations > 0);
		r.run(Recorder.NONE, 3000);
		Player2 marble = r.stage.player;
		assertNotNull("back on a cell of the course", r.stage.terrain.tileGrid[marble.tileX][marble.tileY]);
		// Back resting on the ground: its height equals the radius.
		assertEquals(Player2.RADIUS, marble.posture[2]);
		assertTrue(r.heard(24));
	}
}
