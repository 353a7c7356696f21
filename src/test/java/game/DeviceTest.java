package game;

import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * What every phone layout must do; the subclasses start the game with their device properties.
 */
public abstract class DeviceTest {

	/**
	 * Starts the game with the device type and command layout, and waits for the main menu.
	 */
	static void start(int type, int commands) throws Exception {
		Emulator.start("device_type: " + type, "device_needs_commands: " + commands);
		Emulator.waitFor(3, 20000);
	}

	@Test
	public void everyScreenIsLaidOutOnTheScreen() throws Exception {
		synchronized (AppMidlet.gameCanvas) {
			Image image = Image.createImage(AppMidlet.clipWidth, AppMidlet.clipHeight);
			Graphics g = image.getGraphics();
			for (Enumeration e = AppMidlet.screens.elements(); e.hasMoreElements(); ) {
				Screen screen = (Screen) e.nextElement();
				if (screen instanceof GameScreen || screen == Emulator.scene()) {
					continue;
				}
				screen.load();
				screen.paint(g);
				if (screen instanceof OptionMenu) {
					int width = ((Integer) Emulator.field(screen, "contentWidth")).intValue();
					assertTrue("menu " + screen.id + " fits", width <= AppMidlet.clipWidth);
				}
				screen.unload();
			}
		}
	}

	/**
	 * In this layout the first command chooses the menu row and the second goes back.
	 */
	static void commandsActAsTheKeys(Command select, Command back) throws Exception {
		AppMidlet.gameCanvas.commandAction(select, AppMidlet.gameCanvas);
		Emulator.waitFor(8, 2000);
		AppMidlet.gameCanvas.commandAction(back, AppMidlet.gameCanvas);
		Emulator.waitFor(3, 2000);
	}
}
