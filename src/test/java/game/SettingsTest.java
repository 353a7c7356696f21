/*
 * Runs the game on a phone with an accelerometer and a private home directory, and goes through
 * settings, tilt, widescreen, language, help and about, saving a picture and quitting. The tests
 * share one running game and must run in name order, each starting on the screen the previous one
 * left. The local choose helper moves the selection with DOWN presses until the row of a menu id
 * is selected, and reading the saved state back checks what each setting stored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mm3d.Stage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings, languages, help and about, saving to the phone and quitting, on a phone with an
 * accelerometer, each test going on where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	/**
	 * A temporary home for the emulator, read again by test f to find the saved picture.
	 */
	static File home;

	@BeforeClass
	public static void startGame() throws Exception {
		// The temporary file is deleted so its name can be reused as a directory, holding the
		// pictures folder the emulator's file system exposes.
		home = File.createTempFile("phone", "");
		home.delete();
		new File(home, ".microemulator/filesystem/c:/pictures").mkdirs();
		// Set before the emulator starts so its file system lives under this home.
		System.setProperty("user.home", home.getPath());
		Emulator.start("device_sensor: 1");
		Emulator.waitFor(3, 20000);
	}

	/**
	 * Finds the menu position of the row whose id, item index 0, matches; -1 when no row has it.
	 */
	private static int row(int id) {
		Object[][] items = (Object[][]) Emulator.field(Emulator.scene(), "items");
		for (int i = 0; i < items.length; i++) {
			if (((Integer) items[i][0]).intValue() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the settings' selection to the row of the id and chooses it.
	 */
	private static void choose(int id) throws InterruptedException {
		// The id must be in the shown menu, or the loop never finds its row.
		OptionMenu menu = (OptionMenu) Emulator.scene();
		while (menu.getSelectedIndex() != row(id)) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
	}

	@Test
	public void a_theSettingsSwitchAndAreSavedOnLeaving() throws Exception {
		// Row id 3 on the main menu opens the settings, screen 4.
		choose(3);
		Emulator.waitFor(4, 2000);
		choose(10);
		assertFalse(AppMidlet.soundOn);
		// Turning sound off also drops the music player.
		assertEquals(null, AppMidlet.musicPlayer);
		choose(11);
		choose(12);
		assertFalse(AppMidlet.effectsOn);
		assertTrue(AppMidlet.vibrationOn);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(3, 2000);

		// The in-memory flags are flipped so that the reload must bring back the values saved when
		// leaving the settings.
		AppMidlet.soundOn = AppMidlet.effectsOn = true;
		AppMidlet.vibrationOn = false;
		AppMidlet.loadGameState();
		assertFalse(AppMidlet.soundOn);
		assertFalse(AppMidlet.effectsOn);
		assertTrue(AppMidlet.vibrationOn);
	}

	@Test
	public void b_withTiltOnTheMarbleRollsTheWayThePhoneLeans() throws Exception {
		// The tilt that the emulated sensor reports; with it the marble must move right by more
		// than 200 posture units with no key held.
		System.setProperty("sensor.tilt", "-4,0,-9");
		Emulator.choose(0x100000 | AppMidlet.levelLoaderId(0, 0));
		Emulator.waitFor(AppMidlet.levelScreenId(0, 0), 15000);
		Stage stage = (Stage) Emulator.field(Emulator.scene(), "engine");
		int start = stage.player.posture[0];
		Emulator.until("rolls right with no key held", 2000, () -> stage.player.posture[0] > start + 200);

		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(0, 2000);
		// In the pause menu id 10 turns tilt off and id 1 continues the level.
		choose(10);                                                   // tilt off
		assertFalse(AppMidlet.tiltOn);
		choose(1);                                                    // continue
		stage.player.posture[3] = 0;
		int x = stage.player.posture[0];
		Emulator.sleep(600);
		// Compared with a tolerance of 64, so small drift still counts as lying still over 600 ms.
		assertEquals("lies still", x, stage.player.posture[0], 64);
		// Cleared before quitting so later tests run with no tilt.
		System.clearProperty("sensor.tilt");
		Emulator.keys(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.SELECT);
		Emulator.waitFor(3, 3000);
	}

	@Test
	public void c_widescreenTurnsTheDisplayAndTheKeys() throws Exception {
		int width = AppMidlet.clipWidth;
		int height = AppMidlet.clipHeight;
		choose(3);
		Emulator.waitFor(4, 2000);
		// Widescreen swaps the clip width and height.
		choose(16);
		assertTrue(AppMidlet.widescreen);
		assertEquals(height, AppMidlet.clipWidth);
		assertEquals(width, AppMidlet.clipHeight);
		OptionMenu menu = (OptionMenu) Emulator.scene();
		int selected = menu.getSelectedIndex();
		// When turned, RIGHT moves the selection down one row and LEFT moves it back, so SELECT
		// then hits the same widescreen row and turns it off.
		Emulator.key(Emulator.RIGHT);                                 // turned: the right arrow moves down
		assertEquals(selected + 1, menu.getSelectedIndex());
		Emulator.key(Emulator.LEFT);                                  // and the left one up
		assertEquals(selected, menu.getSelectedIndex());
		Emulator.key(Emulator.SELECT);
		assertFalse(AppMidlet.widescreen);
		assertEquals(width, AppMidlet.clipWidth);
	}

	@Test
	public void d_theLanguagePickerLoadsTheTextsAndRebuildsTheMenus() throws Exception {
		// Row 15 opens the language picker, screen 14; its second row is German, after which the
		// settings show again.
		choose(15);
		Emulator.waitFor(14, 2000);
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);                // Deutsch
		Emulator.waitFor(4, 2000);
		assertEquals("de", AppMidlet.localeCode);
		Object[][] main = (Object[][]) Emulator.field(AppMidlet.findScreen(3), "items");
		// The main menu is rebuilt with the new text 19, no longer the English label.
		assertEquals(Strings.texts[19], main[0][1]);
		assertFalse("Play".equals(main[0][1]));
		// Reloading the state must restore the saved de over the in-memory en.
		AppMidlet.localeCode = "en";
		AppMidlet.loadGameState();
		assertEquals("de", AppMidlet.localeCode);
	}

	@Test
	public void e_helpAndAboutShowTheirTextsWrappedAndGoBack() throws Exception {
		// Help, screen 6, lays out its lines after it shows, so the test waits for them.
		choose(13);
		Emulator.waitFor(6, 2000);
		Emulator.until("the text is laid out", 2000, () -> Emulator.field(Emulator.scene(), "lines") != null);
		String[] lines = (String[]) Emulator.field(Emulator.scene(), "lines");
		assertTrue("wrapped to the screen", lines.length > 5);
		for (int i = 0; i < lines.length; i++) {
			// Every wrapped line must fit the clip width in font 1.
			assertTrue(lines[i], AppMidlet.textWidth(1, lines[i]) <= AppMidlet.clipWidth);
		}
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(4, 2000);
		// The first back returns to the settings, the second to the main menu, where row 4 opens
		// About, screen 7.
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(3, 2000);
		choose(4);                                                    // About
		Emulator.waitFor(7, 2000);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(3, 2000);
	}

	@Test
	public void f_saveToPhoneCopiesThePictureAndSaysSo() throws Exception {
		// The saved world and the rebuilt level items set up the menu state in which option 114 is
		// chosen.
		AppMidlet.savedWorld = 1;
		AppMidlet.app.refreshLevelItems();
		// Option 114 leads to screen 28; SELECT there saves the picture and returns to the levels
		// list with a message.
		Emulator.choose(114);
		Emulator.waitFor(28, 2000);
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(9, 2000);
		Emulator.until("the message shows", 3000, () -> Emulator.field(AppMidlet.gameCanvas, "messageLines") != null);
		assertEquals(Strings.texts[147], ((String[]) Emulator.field(AppMidlet.gameCanvas, "messageLines"))[0]);
		File[] saved = new File(home, ".microemulator/filesystem/c:/pictures").listFiles();
		assertEquals(1, saved.length);
		// The saved file must hold as many bytes as the title image resource reports.
		assertEquals(AppMidlet.class.getResourceAsStream("/res/title.jpg").available(), saved[0].length());
	}

	@Test
	public void g_quitOnTheMainMenuEndsTheGame() throws Exception {
		// Three backs lead from the levels list to the main menu; a further back on the main menu
		// stops the canvas's running flag.
		Emulator.keys(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
		Emulator.waitFor(3, 2000);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertFalse(((Boolean) Emulator.field(AppMidlet.gameCanvas, "running")).booleanValue());
	}
}
