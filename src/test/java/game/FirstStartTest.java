/*
 * Starts the game under a locale with no texts, so the language picker, screen 2, shows before the
 * main menu; then picks its second row and checks that the German texts are loaded.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest {

	@Test
	public void withNoTextsForThePhonesLanguageThePickerComesFirst() throws Exception {
		// Set before starting, because Emulator.start only supplies a locale when none is set.
		System.setProperty("microedition.locale", "xx-YY");
		Emulator.start();
		Emulator.waitFor(2, 20000);
		Emulator.keys(Emulator.DOWN, Emulator.SELECT);
		Emulator.waitFor(3, 2000);
		assertEquals("de", AppMidlet.localeCode);
		Object[][] main = (Object[][]) Emulator.field(Emulator.scene(), "items");
		assertEquals("Spielen", main[0][1]);
	}
}
