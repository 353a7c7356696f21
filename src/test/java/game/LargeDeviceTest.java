/*
 * Runs the shared layout checks on device type 2 with command layout 2, where OK and Cancel act
 * swapped.
 */
package game;

import org.junit.BeforeClass;
import org.junit.Test;

public class LargeDeviceTest extends DeviceTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start(2, 2);
	}

	@Test
	public void swappedCommandsSelectWithBackAndGoBackWithOk() throws Exception {
		commandsActAsTheKeys(AppMidlet.app.cmdCancel, AppMidlet.app.cmdOk);
	}
}
