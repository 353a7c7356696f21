/*
 * Plays shipped levels through Stage as the game loads them: a steering bot follows each ROUTES
 * entry from both start cells, and the l1 attract demo replays its recorded keys. load seeds
 * stage.random to choose the start cell. play then steps the Stage 40 ms at a time, reads
 * MarbleActor's private state and isInAir by reflection, and turns each waypoint into held
 * direction keys.
 */
package mm3d;

import static org.junit.Assert.assertTrue;

import game.AppMidlet;
import game.Emulator;
import gameplay.objects.MarbleActor;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each shipped level loads as the game loads it and a small waypoint bot rolls its marble from
 * either start cell to the exit before the clock runs out; the attract demo's key timeline
 * brings the marble of l1 to the exit too.
 */
public class LevelsTest {

	/**
	 * Per level: {world, level}, then its waypoints {x, z, speed}: a cell passed at up to speed
	 * cells a second, or {x, z, 0, period, from, to}: a cell to stop on until the time modulo the
	 * period (ms) lies in [from, to) (the way past a hazard). Switches come first.
	 */
	private static final int[][][] ROUTES = {
		{ { 0, 0 }, { 10, 41, 8 } },                                                     // l1
		{ { 0, 1 }, { 10, 20, 8 }, { 10, 49, 8 } },                                      // l2
		{ { 0, 2 }, { 11, 11, 3 }, { 21, 11, 3 }, { 21, 21, 3 }, { 9, 21, 3 }, { 9, 31, 3 },
			{ 21, 31, 3 }, { 21, 41, 8 } },                                              // l3
		{ { 0, 3 }, { 24, 7, 4 }, { 24, 14, 4 }, { 5, 14, 2 }, { 7, 21, 4 }, { 24, 21, 4 },
			{ 24, 28, 4 }, { 16, 28, 4 }, { 16, 37, 8 } },                               // l4
		{ { 0, 4 }, { 11, 15, 3 }, { 4, 15, 2 }, { 4, 20, 2 }, { 4, 15, 2 }, { 11, 15, 3 },
			{ 11, 39, 8 } },                                                             // l5
		{ { 0, 5 }, { 8, 29, 4 }, { 40, 29, 4 }, { 40, 40, 3 }, { 45, 41, 2 }, { 40, 42, 3 },
			{ 40, 52, 3 }, { 30, 54, 5 }, { 16, 52, 4 }, { 16, 60, 8 } },                // l6
		{ { 1, 0 }, { 11, 31, 2 }, { 27, 32, 2 }, { 27, 54, 8 } },                       // l7
		{ { 1, 2 }, { 11, 10, 0, 2000, 300, 600 }, { 11, 30, 8 }, { 11, 34, 4 }, { 11, 47, 3 },
			{ 11, 52, 3 }, { 22, 52, 8 } },                                              // l9
		{ { 1, 3 }, { 11, 10, 0, 2000, 300, 600 }, { 11, 18, 0, 2000, 1800, 100 },
			{ 11, 26, 0, 2000, 1300, 1600 }, { 11, 34, 0, 2000, 800, 1100 }, { 11, 47, 8 } }, // l10
		{ { 1, 4 }, { 10, 22, 6 }, { 24, 22, 8 }, { 35, 22, 4 }, { 44, 22, 4 }, { 54, 22, 8 } }, // l11
		{ { 1, 5 }, { 13, 21, 4 }, { 13, 25, 3 }, { 16, 25, 2 }, { 13, 25, 3 }, { 10, 28, 3 },
			{ 11, 32, 0, 2400, 600, 800 }, { 11, 39, 4 }, { 25, 46, 3 }, { 21, 48, 4 },
			{ 21, 54, 8 } },                                                             // l12
		{ { 1, 1 }, { 12, 11, 4 }, { 19, 16, 4 }, { 19, 19, 4 }, { 9, 22, 4 }, { 9, 25, 4 },
			{ 19, 28, 4 }, { 22, 32, 2 }, { 12, 34, 3 }, { 12, 44, 8 } },                // l13
		{ { 2, 0 }, { 11, 10, 5 }, { 11, 12, 5 }, { 11, 28, 5 }, { 11, 31, 5 }, { 11, 47, 5 },
			{ 11, 50, 5 }, { 11, 60, 8 } },                                              // l14
		{ { 2, 4 }, { 6, 23, 4 }, { 14, 24, 5 }, { 23, 24, 5 }, { 26, 22, 4 }, { 34, 22, 5 },
			{ 38, 24, 4 }, { 38, 36, 0, 4000, 1350, 1500 }, { 38, 45, 4 }, { 38, 48, 4 },
			{ 12, 48, 5 }, { 12, 59, 8 } },                                              // l15
		{ { 2, 5 }, { 11, 30, 5 }, { 24, 30, 4 }, { 32, 30, 0, 2000, 250, 450 }, { 40, 30, 4 },
			{ 49, 30, 4 }, { 51, 30, 4 }, { 57, 30, 8 } },                                                             // l16
		{ { 2, 1 }, { 15, 10, 6 }, { 15, 30, 6 }, { 15, 40, 6 }, { 15, 60, 8 } },                      // l17
		{ { 2, 3 }, { 13, 20, 4 }, { 13, 15, 2 }, { 13, 20, 3 }, { 22, 20, 4 }, { 24, 20, 4 },
			{ 34, 20, 4 }, { 39, 20, 8 } },                                              // l18
		{ { 2, 2 }, { 11, 12, 0, 2500, 1700, 1900 }, { 11, 22, 0, 4000, 2000, 2200 },
			{ 11, 35, 0, 2500, 1700, 1900 }, { 11, 43, 8 } },                            // l8
	};

	private static final InputHandler PHONE = new InputHandler() {
		public void onGoalReached() {
		}

		public void onTimeUp(int key) {
		}

		public void addScore(int points) {
		}

		public void playSound(int sound, int priority) {
		}

		public boolean isSoundPlaying(int sound) {
			return false;
		}

		public void vibrateDevice() {
		}
	};

	private static Field state;
	private static Field inAir;

	@BeforeClass
	public static void startPhone() throws Exception {
		Emulator.start();
		Emulator.waitFor(3, 20000);
		// Both fields are private to MarbleActor, so the bot reads them from the player by
		// reflection.
		state = MarbleActor.class.getDeclaredField("state");
		inAir = MarbleActor.class.getDeclaredField("isInAir");
		state.setAccessible(true);
		inAir.setAccessible(true);
	}

	/**
	 * Loads the level as the game does, its start record picking the first (pick 1) or the second
	 * cell (pick 0).
	 */
	private static Stage load(int world, int level, int pick, boolean enemies) {
		// Finds the smallest seed whose first nextInt(2) equals pick, so a first draw of
		// nextInt(2) from stage.random gives pick.
		long seed = 0;
		while (new Random(seed).nextInt(2) != pick) {
			seed++;
		}
		// The constructor takes the level before the world, the reverse of this method's
		// arguments.
		Stage stage = new Stage(level, world, false);
		stage.random = new Random(seed);
		stage.enableEnemies = enemies;
		stage.callback = PHONE;
		for (int step = 0; step <= 100; step += 10) {
			stage.loadStep(step);
		}
		stage.begin(false);
		return stage;
	}

	@Test
	public void theBotRollsEveryLevelToItsExitInTime() throws Exception {
		StringBuffer report = new StringBuffer();
		StringBuffer failures = new StringBuffer();
		// Failures are gathered, not asserted inside the loop, so the printed report covers every
		// level and both starts.
		for (int r = 0; r < ROUTES.length; r++) {
			String name = AppMidlet.resourceTable[ROUTES[r][0][0]][ROUTES[r][0][1]];
			report.append(name);
			for (int pick = 0; pick < 2; pick++) {
				Stage stage = load(ROUTES[r][0][0], ROUTES[r][0][1], pick, true);
				String result = play(ROUTES[r], stage);
				report.append(pick == 0 ? ": " : ", ").append(result);
				report.append(pick == 0 ? "" : " of " + stage.timeLimit + " ms");
				if (!stage.player.reachedGoal()) {
					failures.append(name).append(' ').append(result).append('\n');
				}
			}
			report.append('\n');
		}
		System.out.print(report);
		assertTrue(failures.toString(), failures.length() == 0);
	}

	/**
	 * Rolls the marble along the route; tells how long it took, or where the clock ran out.
	 */
	private static String play(int[][] route, Stage stage) throws Exception {
		Player2 marble = stage.player;
		// On these three levels the keys lie a quarter turn from the world axes, so the wanted x
		// and z pushes are swapped and one is negated.
		boolean rotated = stage.worldIndex == 1 && stage.levelIndex == 4
				|| stage.worldIndex == 2 && (stage.levelIndex == 3 || stage.levelIndex == 5);
		int[] p = marble.posture;
		// route[0] is {world, level}, so waypoints start at index 1. ax, az anchor the current
		// leg: the line steered along runs from them to the waypoint.
		int i = 1;
		int ax = p[0];
		int az = p[1];
		int t = 0;
		int flight = 0;
		int lost = 0;
		boolean broken = false;
		boolean carried = false;
		boolean[] keys = new boolean[15];
		while (!marble.reachedGoal()) {
			p = marble.posture;
			if (stage.getTimeLeft() <= 0) {
				return "out of time at waypoint " + i + " with the marble on " + (p[0] >> 10) + ", " + (p[1] >> 10);
			}
			int s = state.getInt(marble);
			for (int k = 0; k < keys.length; k++) {
				keys[k] = false;
			}
			flight = inAir.getBoolean(marble) ? flight + 40 : flight;
			// flight counts 40 ms per airborne step; state 1 (as in a tube) or more than 800 ms in
			// the air marks the marble as carried.
			if (s == 1 || flight > 800) {
				carried = true;
			}
			// broken stays set until the marble is on the ground in state 0 or 2, so lost counts
			// each loss once.
			if (s == 3 || s == 4 || s == 5 || s == 8) {
				lost += broken ? 0 : 1;
				broken = true;
			} else if ((s == 0 || s == 2) && !inAir.getBoolean(marble)) {
				flight = 0;
				// A loss just after a waiting waypoint is taken as a loss to that hazard; i--
				// makes the bot wait there again.
				if (broken && route[i - 1].length > 3) {
					i--;    // lost past a hazard: back to its waiting cell
				}
				if (carried && !broken) {
					// moved on by a tube or a throw: on from the nearer of the next two waypoints
					i = i + 2 < route.length && distance(p, route[i + 2]) < distance(p, route[i + 1]) ? i + 2 : i + 1;
				}
				if (broken || carried) {
					ax = p[0];
					az = p[1];
				}
				broken = carried = false;
				int[] w = route[i];
				// Waypoints aim at cell centres: {10, 41} gives tx = 10 * 1024 + 512 = 10752.
				int tx = (w[0] << 10) + 512;
				int tz = (w[1] << 10) + 512;
				double ux = tx - ax;
				double uz = tz - az;
				double length = Math.sqrt(ux * ux + uz * uz);
				// An anchor within 100 units of the target gives no usable direction, so the leg
				// runs from the marble instead; max(1, …) keeps the division below from being by
				// zero.
				if (length < 100) {
					ux = tx - p[0];
					uz = tz - p[1];
					length = Math.max(1, Math.sqrt(ux * ux + uz * uz));
				}
				ux /= length;
				uz /= length;
				// along is how far the target still lies ahead along the leg, negative once it is
				// passed; cx, cz are the sideways offset from the leg line.
				double along = (tx - p[0]) * ux + (tz - p[1]) * uz;
				double cx = tx - p[0] - along * ux;
				double cz = tz - p[1] - along * uz;
				boolean wait = w.length > 3;
				int speed = (int) Math.sqrt((double) p[3] * p[3] + (double) p[4] * p[4]);
				// A passing waypoint is done once along < 0. A waiting one is done once the marble
				// is within 350 units, slower than 600, and the clock is in its window. The last
				// waypoint is never left, and continue re-plans at once without stepping the
				// Stage.
				if (i < route.length - 1 && (wait ? distance(p, w) < 350 && speed < 600 && within(t, w) : along < 0)) {
					ax = tx;
					az = tz;
					i++;
					continue;
				}
				double brake = 4000;
				// Nine samples are taken from the marble to the target (k / 8); one tile with
				// friction under 1024 lowers brake to 900 and it stays there, while null cells
				// leave it as it is.
				for (int k = 0; k <= 8; k++) {
					// ice on the way ahead brakes badly
					Tile tile = stage.terrain.tileGrid[p[0] + (tx - p[0]) * k / 8 >> 10][p[1] + (tz - p[1]) * k / 8 >> 10];
					brake = tile != null && tile.friction < 1024 ? 900 : brake;
				}
				// This is the speed from which braking at brake brings the marble down to w[2]
				// cells a second at the waypoint, v² = target² + 2·brake·along, capped at 7800.
				// For w[2] = 0 and along = 1024 at brake 4000, v = sqrt(8192000) ≈ 2862.
				double v = Math.min(7800, Math.sqrt(Math.pow(along > 0 ? w[2] << 10 : 0, 2) + 2 * brake * Math.abs(along)));
				v = along < 0 ? -v : v;
				double vx = ux * v + clamp(cx * 4, 4000);
				double vz = uz * v + clamp(cz * 4, 4000);
				// A key is held only when the wanted velocity differs from the current one by more
				// than 300; otherwise neither key of that axis is held.
				int wx = vx - p[3] > 300 ? 1 : vx - p[3] < -300 ? -1 : 0;
				int wz = vz - p[4] > 300 ? 1 : vz - p[4] < -300 ? -1 : 0;
				int kx = rotated ? -wz : wx;
				int kz = rotated ? wx : wz;
				keys[0] = kx < 0;
				keys[1] = kx > 0;
				keys[2] = kz > 0;
				keys[3] = kz < 0;
			}
			stage.update(keys, t, t + 40);
			t += 40;
		}
		return t + " ms" + (lost > 0 ? " (lost " + lost + " times)" : "");
	}

	private static double distance(int[] p, int[] w) {
		return Math.hypot((w[0] << 10) + 512 - p[0], (w[1] << 10) + 512 - p[1]);
	}

	private static boolean within(int t, int[] w) {
		int m = t % w[3];
		// When from > to, the window wraps past the period: for {2000, 1800, 100}, t = 5900 gives
		// m = 1900 and t = 6050 gives m = 50, both inside.
		return w[4] <= w[5] ? m >= w[4] && m < w[5] : m >= w[4] || m < w[5];
	}

	private static double clamp(double v, double limit) {
		return Math.max(-limit, Math.min(limit, v));
	}

	@Test
	public void theDemoTimelineRollsToTheExitFromBothStarts() throws Exception {
		// l1.pb holds a count, then that many pairs of a time in ms and a key bitmask.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/l1.pb"));
		int[][] timeline = new int[in.readInt()][2];
		for (int i = 0; i < timeline.length; i++) {
			timeline[i][0] = in.readInt();
			timeline[i][1] = in.readInt();
		}
		for (int frame = 30; frame <= 90; frame += 60) {
			for (int pick = 0; pick < 2; pick++) {
				Stage stage = load(0, 0, pick, false);
				boolean[] keys = new boolean[15];
				int index = 0;
				for (int t = 0; !stage.player.reachedGoal(); t += frame) {
					// as AppMidlet.updateLevel: the last entry passed gives the keys
					int i = index;
					// Moves to the first entry at or after t + frame, then back one, to the last
					// entry before the frame ends. With none yet, the keys stay as they were, all
					// released at first.
					while (i < timeline.length && timeline[i][0] < t + frame) {
						i++;
					}
					if (i > 0) {
						i--;
						for (int k = 0; k < 15; k++) {
							keys[k] = (timeline[i][1] & 1 << k) != 0;
						}
					}
					index = i;
					// Reaching the last entry is taken as the demo restarting, so the marble must
					// reach the exit before that and before the clock runs out.
					assertTrue("the demo restarts before the exit (start " + pick + ", frame " + frame + ")",
							index < timeline.length - 1 && stage.getTimeLeft() > 0);
					int z = stage.player.posture[1];
					stage.update(keys, t, t + frame);
					// Between steps z may not fall by more than 64; a larger jump back counts as
					// the marble being lost.
					assertTrue("the demo marble is not lost", stage.player.posture[1] >= z - 64);
				}
			}
		}
	}
}
