/*
 * Starts the game with the built JAD and waits for screen 1 and then the main menu, screen 3,
 * checking that the demo level behind the menu is active and its marble moves. It then moves the
 * selection and opens and leaves the first menu row.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mm3d.Stage;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheMainMenuOverTheDemoAndNavigates() throws Exception {
		Emulator.start();
		Emulator.waitFor(1, 10000);
		Emulator.waitFor(3, 20000);

		Stage demo = (Stage) Emulator.field(AppMidlet.app, "renderer");
		assertTrue(AppMidlet.app.isLevelActive());
		int before = demo.player.posture[1];
		Emulator.until("the demo marble rolls", 3000, () -> demo.player.posture[1] != before);

		OptionMenu menu = (OptionMenu) Emulator.scene();
		assertEquals(0, menu.getSelectedIndex());
		Emulator.key(Emulator.DOWN);
		// DOWN from row 0 lands on row 2, because on a fresh game the Continue row at index 1 is
		// disabled and skipped.
		assertEquals(2, menu.getSelectedIndex());
		Emulator.key(Emulator.UP);
		assertEquals(0, menu.getSelectedIndex());

		Emulator.key(Emulator.SELECT);
		// The first row opens screen 8, and the right soft key returns to the main menu.
		Emulator.waitFor(8, 2000);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(3, 2000);
	}
}
