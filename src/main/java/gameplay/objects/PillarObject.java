package gameplay.objects;

import mm3d.Stage;

/**
 * A jump field on a cell. A marble rolling onto it is lifted and thrown up (onJumpField with
 * launchVector, an upward push for half a second); it flies on the way it was rolling.
 * Record: point[0], point[1]: its cell; point[2]: how high the marble is lifted at once, in
 * eighths of a cell (128 units; 0 taken as 4); point[3]: the upward push in 1024 units/s² (0
 * taken as 12; gravity is about 7.5 of these).
 */
public final class PillarObject extends LevelObject {

	public int[] launchVector = new int[3];
	private int lift;

	public PillarObject(Stage stage, int[] point) {
		super(stage, point[0], point[1], 1, 1);
		lift = (point[2] > 0 ? point[2] : 4) << 7;
		launchVector[2] = (point[3] > 0 ? point[3] : 12) << 10;
	}

	protected void touch(MarbleActor marble, int time) {
		if (on(marble)) {
			sound(marble, 22, 40);
			marble.onJumpField(this, position[2] + marble.radius + lift);
		}
	}
}
