/*
 * Runs the shared layout checks on device type 0 with command layout 1, where OK selects and
 * Cancel goes back.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmallDeviceTest extends DeviceTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start(0, 1);
	}

	@Test
	public void labelledCommandsSelectWithOkAndGoBackWithBack() throws Exception {
		// A label of more than one character is what the test takes as a labelled command.
		assertTrue(AppMidlet.app.cmdOk.getLabel().length() > 1);
		commandsActAsTheKeys(AppMidlet.app.cmdOk, AppMidlet.app.cmdCancel);
	}
}
