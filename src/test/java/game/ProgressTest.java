/*
 * Checks progress in one running game whose tests depend on their name order: each continues on
 * the screen and stored state the previous left. Tests a to d go through the menus with keys,
 * while e to g call the static progress rules and the record tables directly. loadGameState and
 * loadRecords are called throughout to read back what was saved, as a restart would.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue, the high-score tables and the menu cheats, and the rules of progress they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Emulator.waitFor(3, 20000);
	}

	/**
	 * The main menu is found by id 3 even when another screen shows; each row holds its id, label
	 * and an enabled flag at index 2.
	 */
	private static Object[][] mainMenu() {
		return (Object[][]) Emulator.field(AppMidlet.findScreen(3), "items");
	}

	@Test
	public void a_continueResumesTheLevelLeftInItsMode() throws Exception {
		// On a fresh game the Continue row, index 1, is disabled.
		assertEquals("no Continue before a level was played", new Integer(0), mainMenu()[1][2]);
		Emulator.choose(0x100000 | AppMidlet.levelLoaderId(0, 0));
		Emulator.waitFor(AppMidlet.levelScreenId(0, 0), 15000);
		// Pause, then UP wraps to the last pause row to quit to the main menu.
		Emulator.keys(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.SELECT);      // pause, quit
		Emulator.waitFor(3, 3000);
		assertEquals(new Integer(1), mainMenu()[1][2]);

		// Reading the saved state back must give game mode 2 for the level just left.
		AppMidlet.loadGameState();                                             // as after a restart
		assertEquals(2, AppMidlet.gameMode);
		// DOWN reaches the now enabled Continue row, and choosing it reopens the same level.
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);
		Emulator.waitFor(AppMidlet.levelScreenId(0, 0), 15000);
	}

	@Test
	public void b_theHighScoreTablesShowEachLevelAndEachWorld() throws Exception {
		// Quits the level that test a continued, back to the main menu.
		Emulator.keys(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.SELECT);
		Emulator.waitFor(3, 3000);
		// Marks the top row of world 1 level 2 and of the world 1 classic table in memory, so the
		// screens can be shown to read from these tables.
		AppMidlet.levelRecords[0][1][0][0] = "LEVEL";
		AppMidlet.classicRecords[0][0][0] = "WORLD";
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);          // High scores
		Emulator.waitFor(19, 2000);
		Emulator.keys(Emulator.SELECT, Emulator.SELECT);                       // world 1, its levels
		Emulator.waitFor(23, 2000);
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);                         // level 2
		Emulator.waitFor(26, 2000);
		assertEquals("LEVEL", ((Object[][]) Emulator.field(Emulator.scene(), "items"))[0][1]);
		// The level table has no row to choose, so key 5 must leave the screen as it is.
		Emulator.key('5');                                                     // no row to choose
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(23, 2000);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(20, 2000);
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);                         // the world's table
		Emulator.waitFor(26, 2000);
		assertEquals("WORLD", ((Object[][]) Emulator.field(Emulator.scene(), "items"))[0][1]);
		// Two backs from the world table return to the high scores menu, screen 19, where test c
		// starts.
		Emulator.keys(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
		Emulator.waitFor(19, 2000);
	}

	@Test
	public void c_resetEmptiesTheTablesOnlyAfterYes() throws Exception {
		// Places KEPT at the top of world 1 level 1 and saves that table, so the reset can be seen
		// to keep or clear it.
		AppMidlet.app.recordScore("KEPT", 5000, 0, 0);
		AppMidlet.app.saveLevelRecords(0, 0);
		Emulator.keys(Emulator.UP, Emulator.SELECT);                           // Reset
		Emulator.waitFor(27, 2000);
		// Choosing No on the confirmation, screen 27, returns to the high scores menu with the
		// saved table unchanged.
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);                         // No
		Emulator.waitFor(19, 2000);
		AppMidlet.app.loadRecords();
		assertEquals("KEPT", AppMidlet.levelRecords[0][0][0][0]);

		Emulator.keys(Emulator.UP, Emulator.SELECT, Emulator.SELECT);          // Reset, Yes
		Emulator.waitFor(3, 2000);
		// After Yes the top row holds the default name, text 9 cut to the record name length, and
		// the stored score is 1000.
		assertEquals(Strings.texts[9].substring(0, Math.min(AppMidlet.recordNameLength, Strings.texts[9].length())),
				AppMidlet.levelRecords[0][0][0][0]);
		AppMidlet.app.loadRecords();
		assertEquals(new Integer(1000), AppMidlet.levelRecords[0][0][0][1]);
	}

	@Test
	public void d_theCheatsOpenEverythingOrStartAfresh() throws Exception {
		// The second cheat, typed on the main menu, marks every level of world 3 as open and saves
		// that world as unlocked.
		Emulator.keys(GameScreen2.cheatCodes[1]);
		Object[][] levels = (Object[][]) Emulator.field(AppMidlet.app, "world3Levels");
		for (int i = 0; i < levels.length; i++) {
			assertEquals("level " + i + " shows open", new Integer(1), levels[i][2]);
		}
		AppMidlet.loadGameState();
		assertTrue("saved", AppMidlet.worldUnlocked[2]);

		// The third cheat wipes the saved progress: no world unlocked, level 0 and game mode 0
		// after a reload.
		Emulator.keys(GameScreen2.cheatCodes[2]);
		Emulator.waitFor(3, 2000);
		AppMidlet.loadGameState();
		assertFalse(AppMidlet.worldUnlocked[0]);
		assertEquals(0, AppMidlet.savedLevel);
		assertEquals(0, AppMidlet.gameMode);
	}

	@Test
	public void e_advancingSkipsEachWorldsLastLevelAndStopsAtTheEnd() {
		int[] next = new int[2];
		// Within a world the cursor moves one level on, from level 1 to 2.
		assertTrue(AppMidlet.advanceCursor(new int[]{0, 1}, next));
		assertArrayEquals(new int[]{0, 2}, next);
		// Level 4 of world 0 leads to world 1 level 0, so level 5 there is skipped.
		assertTrue(AppMidlet.advanceCursor(new int[]{0, 4}, next));
		assertArrayEquals(new int[]{1, 0}, next);
		// In world 2 level 4 still leads on to level 5, and from level 5 advanceCursor returns
		// false because nothing follows.
		assertTrue(AppMidlet.advanceCursor(new int[]{2, 4}, next));
		assertArrayEquals(new int[]{2, 5}, next);
		assertFalse(AppMidlet.advanceCursor(new int[]{2, 5}, next));
	}

	@Test
	public void f_levelsOpenUpToTheSavedOneAndTheLastWithItsWorld() {
		Object[][] items = new Object[7][];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Object[]{null, null, null};
		}
		// With no cheat and world 1 saved at level 2, only entries 0 to 2 open, since the world
		// itself is not yet unlocked.
		AppMidlet.unlockAll = false;
		AppMidlet.savedWorld = 1;
		AppMidlet.savedLevel = 2;
		AppMidlet.worldUnlocked[1] = false;
		AppMidlet.updateLevelUnlocks(items, 1);
		int[] open = new int[7];
		for (int i = 0; i < open.length; i++) {
			open[i] = ((Integer) items[i][2]).intValue();
		}
		assertArrayEquals(new int[]{1, 1, 1, 0, 0, 0, 0}, open);

		AppMidlet.worldUnlocked[1] = true;
		AppMidlet.updateLevelUnlocks(items, 1);
		// Unlocking the world opens entry 5, but entry 6 stays closed.
		assertEquals(new Integer(1), items[5][2]);
		assertEquals("the extra entry waits for the world to be passed", new Integer(0), items[6][2]);
	}

	@Test
	public void g_aTiedScoreRanksBelowAndATableOfAnotherSizeIsNotRead() throws Exception {
		// Starts from the stored tables, where test c's reset left 1000 as the top score of every
		// table.
		AppMidlet.app.loadRecords();
		// A score equal to row 0 is ranked at row 1, below it; a score of 10 is too low and gives
		// -1.
		assertEquals("a tie goes below the entry it ties", 1, AppMidlet.app.recordScore("TIE", 1000, 1, 1));
		assertEquals(-1, AppMidlet.app.recordScore("LOW", 10, 1, 1));
		AppMidlet.app.saveLevelRecords(1, 1);

		int count = AppMidlet.recordCount;
		// With the table size one smaller, the saved table no longer matches and is not read, so
		// TIE is gone; the old size reads it back.
		AppMidlet.recordCount = count - 1;
		AppMidlet.app.loadRecords();
		assertFalse("TIE".equals(AppMidlet.levelRecords[1][1][1][0]));
		AppMidlet.recordCount = count;
		AppMidlet.app.loadRecords();
		assertEquals("TIE", AppMidlet.levelRecords[1][1][1][0]);
	}
}
