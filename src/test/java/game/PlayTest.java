/*
 * Plays world 1 in one emulator started once for the class, so the tests share the running game
 * and depend on their name order. Test a goes from the main menu to the levels list (screen 9) and
 * opens the first level with keys. Tests b, c and d open the second level through open and leave
 * by the results or by the pause menu, screen 0. Test e uses the level that d left running, and f
 * calls the level screen's score method directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mm3d.Stage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the levels of world 1 in the emulator, in order: each test starts where the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Emulator.waitFor(3, 20000);
	}

	/**
	 * Opens a level from its loader, as its level list entry does, and waits until it plays.
	 */
	private static GameScreen open(int level) throws Exception {
		// The option id is the level's loader id with bit 0x100000 set, as the javadoc says its
		// list entry uses; the level's screen is awaited for up to ten seconds.
		Emulator.choose(0x100000 | AppMidlet.levelLoaderId(0, level));
		Emulator.waitFor(AppMidlet.levelScreenId(0, level), 10000);
		// Gives the level time to run before the caller reads its stage.
		Emulator.sleep(300);
		return (GameScreen) Emulator.scene();
	}

	private static Stage stage(GameScreen level) {
		return (Stage) Emulator.field(level, "engine");
	}

	private static int phase(GameScreen level) {
		return ((Integer) Emulator.field(level, "phase")).intValue();
	}

	@Test
	public void a_rollingToTheExitScoresTheTimeLeftAndTakesAName() throws Exception {
		Emulator.keys(Emulator.SELECT, Emulator.SELECT, Emulator.SELECT);   // Play, world 1, levels
		Emulator.waitFor(9, 2000);
		Emulator.key(Emulator.SELECT);                                        // level 1
		Emulator.waitFor(AppMidlet.levelScreenId(0, 0), 10000);
		GameScreen level = (GameScreen) Emulator.scene();
		Stage stage = stage(level);
		Emulator.sleep(300);
		// Taken after the 300 ms pause, so the later drop proves the clock runs while the key is
		// held.
		int clock = stage.getTimeLeft();

		AppMidlet.gameCanvas.keyPressed(Emulator.UP);
		// Holding UP rolls the marble until the stage freezes the player at the exit, with up to
		// 15 seconds allowed.
		Emulator.until("the marble reaches the exit", 15000, () -> stage.player.frozen);
		AppMidlet.gameCanvas.keyReleased(Emulator.UP);
		assertTrue("the clock ran", stage.getTimeLeft() < clock);
		int secondsLeft = stage.getTimeLeft() / 1000;

		Emulator.until("the results show", 6000, () -> phase(level) == 1);
		int score = ((Integer) Emulator.field(level, "score")).intValue();
		// Each second left is worth at least one block size of score, so 12 seconds left with a
		// block size of 64 must give at least 768.
		assertTrue("the time left is drained into the score", score >= secondsLeft * Stage.getBlockSize());
		// A rank of -1 would mean the score made no table and no name is taken.
		int row = ((Integer) Emulator.field(level, "selectedRow")).intValue();
		assertTrue("the score is ranked", row >= 0);

		// Two presses of key 2 cycle to B; the 1600 ms wait then closes that letter, so key 3
		// starts a new one.
		Emulator.keys('2', '2');                 // B
		Emulator.sleep(1600);
		// CLEAR removes the P from key 7 before key 8 adds T, leaving BDT in the table row that
		// was ranked.
		Emulator.keys('3', '7', Emulator.CLEAR, '8');   // D, then P deleted, T
		assertEquals("BDT", AppMidlet.levelRecords[0][0][row][0]);
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(9, 3000);

		OptionMenu levels = (OptionMenu) Emulator.scene();
		// After a finished level the list moves its selection to the next one, index 1, and the
		// saved level follows.
		assertEquals("the next level is selected", 1, levels.getSelectedIndex());
		assertEquals(1, AppMidlet.savedLevel);

		// what a restart reads back
		AppMidlet.loadGameState();
		// Reloading the game state and the tables from storage proves both were saved, not just
		// held in memory.
		AppMidlet.app.loadRecords();
		assertEquals(1, AppMidlet.savedLevel);
		assertEquals("BDT", AppMidlet.levelRecords[0][0][row][0]);
		assertEquals(new Integer(score), AppMidlet.levelRecords[0][0][row][1]);
	}

	@Test
	public void b_theClockAtZeroEndsTheLevelWithTimeUp() throws Exception {
		GameScreen level = open(1);
		// Energy is what getTimeLeft reports, as test d checks, so 30 leaves the clock about to
		// run out.
		stage(level).player.energy = 30;
		Emulator.until("the results show", 3000, () -> phase(level) == 1);
		// Result 5 with no ranked row is the time-up ending; only SELECT is then needed to get
		// back to the levels list.
		assertEquals(5, ((Integer) Emulator.field(level, "levelResult")).intValue());
		assertEquals("no name to enter", -1, ((Integer) Emulator.field(level, "selectedRow")).intValue());
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(9, 3000);
	}

	@Test
	public void c_theRightSoftKeyPausesAndThePauseMenuContinuesOrQuits() throws Exception {
		GameScreen level = open(1);
		Emulator.key(Emulator.SOFT_RIGHT);
		// The right soft key opens the pause menu, screen 0; the clock must then hold across half
		// a second.
		Emulator.waitFor(0, 2000);
		int clock = stage(level).getTimeLeft();
		Emulator.sleep(500);
		assertEquals("the clock stops", clock, stage(level).getTimeLeft());

		Emulator.key(Emulator.SELECT);                               // continue
		Emulator.waitFor(level.id, 2000);
		Emulator.until("the clock runs again", 3000, () -> stage(level).getTimeLeft() < clock);

		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(0, 2000);
		// UP from the first row wraps to the pause menu's last row, which quits to the main menu.
		Emulator.keys(Emulator.UP, Emulator.SELECT);                 // the last row: quit
		Emulator.waitFor(3, 3000);
		// Back on the main menu the demo level is active again.
		assertTrue("the demo runs again", AppMidlet.app.isLevelActive());
	}

	@Test
	public void d_theHostsPauseShowsThePauseMenu() throws Exception {
		GameScreen level = open(1);
		// hideNotify is how the host pauses the canvas; it must open the same pause menu as the
		// soft key.
		AppMidlet.gameCanvas.hideNotify();
		Emulator.waitFor(0, 2000);
		int clock = stage(level).player.energy /= 2;   // below the limit, so a restart would show
		Emulator.sleep(500);
		assertEquals("the clock stops", clock, stage(level).getTimeLeft());
		AppMidlet.gameCanvas.showNotify();
		Emulator.sleep(500);
		// showNotify alone must not resume: the pause menu stays until SELECT chooses continue.
		assertEquals("it stays paused until continued", 0, Emulator.sceneId());
		assertEquals("the clock holds after showNotify", clock, stage(level).getTimeLeft());
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(level.id, 2000);
		// The clock may only have gone down from where the pause left it, never been reset to a
		// fresh level.
		assertTrue("the level goes on where it stood", stage(level).getTimeLeft() <= clock);
		Emulator.until("the clock runs again", 3000, () -> stage(level).getTimeLeft() < clock);
	}

	@Test
	public void e_theFirstCheatFinishesTheLevel() throws Exception {
		// Relies on test d leaving its level running, with the marble not yet frozen.
		GameScreen level = (GameScreen) Emulator.scene();
		assertFalse(stage(level).player.frozen);
		// Typing the first cheat's key codes must put the level straight into phase 2, where the
		// time left drains.
		Emulator.keys(GameScreen2.cheatCodes[0]);
		assertEquals("the time left drains", 2, phase(level));
	}

	@Test
	public void f_theScoreStaysWithinItsFiveDigits() throws Exception {
		// Found by id rather than as the shown screen, since the screen only needs to exist for
		// the clamp to be tested.
		GameScreen level = (GameScreen) AppMidlet.findScreen(AppMidlet.levelScreenId(0, 0));
		// 200000 is clamped to 99999 and then subtracting 300000 is clamped to 0.
		level.addScore(200000);
		assertEquals(99999, ((Integer) Emulator.field(level, "score")).intValue());
		level.addScore(-300000);
		assertEquals(0, ((Integer) Emulator.field(level, "score")).intValue());
	}
}
