package gameplay.objects;

import mm3d.Stage;

/**
 * A chest on a cell. The first marble that rolls onto it gets its seconds added to its clock
 * (addEnergy, showing "+Ns"); then it is empty and stays so.
 * Record: point[0], point[1]: its cell; time: the seconds it holds.
 */
public final class ChestObject extends LevelObject {

	private int seconds;

	public ChestObject(Stage stage, int[] point, short time) {
		super(stage, point[0], point[1], 1, 1);
		seconds = time;
	}

	protected void touch(MarbleActor marble, int time) {
		if (seconds > 0 && on(marble)) {
			marble.addEnergy(seconds, true);
			seconds = 0;
			sound(marble, 32, 30);
		}
	}
}
