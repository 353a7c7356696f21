/*
 * Drives the game in an emulator through world 1's classic levels. Tests run in name order and
 * share one running app, so each starts on the screen the previous one left. playFromRecordScreen
 * is the shared step: it waits for a level's loader, lets it load, starts the level, waits for its
 * game screen, then types the first cheat code so the level ends. The first test checks what a
 * finished level passes to the next; the second plays the remaining levels and checks what the
 * world's end unlocks and saves.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mm3d.Stage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A classic run through world 1, each test going on where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Emulator.waitFor(3, 20000);
	}

	/**
	 * From a record screen: waits for its level to load, starts it, and finishes it by the cheat.
	 */
	private static GameScreen playFromRecordScreen(int level) throws Exception {
		Emulator.waitFor(AppMidlet.classicLoaderId(0, level), 5000);
		waitUntilLoaded();
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(AppMidlet.classicScreenId(0, level), 5000);
		Emulator.sleep(300);
		GameScreen screen = (GameScreen) Emulator.scene();
		Emulator.keys(GameScreen2.cheatCodes[0]);
		return screen;
	}

	@Test
	public void a_aFinishedLevelLeadsToTheNextRecordScreenWithTheTimeLeftCarriedIn() throws Exception {
		Emulator.keys(Emulator.SELECT, Emulator.SELECT, Emulator.DOWN, Emulator.SELECT);   // Play, world 1, classic
		UiMetrics record = (UiMetrics) Emulator.scene();
		assertTrue("the level's text and time", ((String) Emulator.field(record, "text")).startsWith(Strings.texts[69]));

		GameScreen first = playFromRecordScreen(0);
		// Finishing level 0 should lead to level 1's loader; the carried time is read only once
		// that screen is up.
		Emulator.waitFor(AppMidlet.classicLoaderId(0, 1), 3000);
		int carried = AppMidlet.carriedTime;
		assertTrue(carried > 0);
		assertTrue(((String) Emulator.field(Emulator.scene(), "text")).indexOf(Strings.texts[100]) > 0);

		waitUntilLoaded();
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(AppMidlet.classicScreenId(0, 1), 5000);
		Stage stage = (Stage) Emulator.field(Emulator.scene(), "engine");
		int limit = ((Integer) AppMidlet.app.levelTimes[0][1][0]).intValue();
		// The limit is in seconds and getTimeLeft in ms; the -1 allows up to a second already
		// spent. With limit 60 and 5 carried, more than 64000 ms must be left.
		assertTrue("the time left is added to the limit", stage.getTimeLeft() > (limit + carried - 1) * 1000);
		assertEquals(AppMidlet.carriedScore, ((Integer) Emulator.field(Emulator.scene(), "score")).intValue());
		Emulator.keys(GameScreen2.cheatCodes[0]);
	}

	@Test
	public void b_theWorldsLastLevelOpensTheWorldTableAndTheLastLevel() throws Exception {
		for (int level = 2; level < 6; level++) {
			GameScreen screen = playFromRecordScreen(level);
			if (level == 4) {
				Emulator.waitFor(AppMidlet.classicLoaderId(0, 5), 3000);
				assertTrue("the world's last level opens", AppMidlet.worldUnlocked[0]);
			}
			if (level == 5) {
				// Phase 1 is taken as the results being shown.
				Emulator.until("the results show", 8000, () -> ((Integer) Emulator.field(screen, "phase")).intValue() == 1);
				int row = ((Integer) Emulator.field(screen, "selectedRow")).intValue();
				assertTrue("the world table takes a name", row >= 0);
				Emulator.keys('9', Emulator.SELECT);
				assertEquals("W", AppMidlet.classicRecords[0][row][0]);
				Emulator.waitFor(8, 3000);
			}
		}
		// Reloading reads the saved table back, so the next assertion checks the saved copy rather
		// than the in-memory one.
		AppMidlet.app.loadRecords();
		assertEquals("the table was saved", "W", AppMidlet.classicRecords[0][row(AppMidlet.classicRecords[0], "W")][0]);
		Object[][] levels = (Object[][]) Emulator.field(AppMidlet.app, "world1Levels");
		assertEquals(new Integer(1), levels[5][2]);
		assertEquals("the save-to-phone entry opens", new Integer(1), levels[6][2]);
	}

	/**
	 * Waits until the record screen has loaded its level.
	 */
	private static void waitUntilLoaded() throws InterruptedException {
		Emulator.until("the level loads", 20000, () -> ((Integer) Emulator.field(Emulator.scene(), "progress")).intValue() > 100);
	}

	/**
	 * Returns the first row whose first column equals name, or -1 when none does; the caller then
	 * fails on the array index.
	 */
	private static int row(Object[][] table, String name) {
		for (int i = 0; i < table.length; i++) {
			if (name.equals(table[i][0])) {
				return i;
			}
		}
		return -1;
	}
}
