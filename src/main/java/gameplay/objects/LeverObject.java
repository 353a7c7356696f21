package gameplay.objects;

import mm3d.Player2;
import mm3d.Stage;

/**
 * A catapult on a cell. A marble rolling onto it is put at spawnPos, above the catapult, and
 * thrown by launchVector (onCatapult).
 * Record: point[0], point[1]: its cell; point[2]: how high above a resting marble it is put, in
 * eighths of a cell (128 units); params[0], params[1], params[2]: the push along x, z and up in
 * world units/s²; params[3]: the ms it pushes.
 */
public final class LeverObject extends LevelObject {

	public int[] spawnPos = new int[3];
	public int[] launchVector = new int[4];

	public LeverObject(Stage stage, int[] point, int[] params) {
		super(stage, point[0], point[1], 1, 1);
		spawnPos[0] = position[0];
		spawnPos[1] = position[1];
		spawnPos[2] = position[2] + Player2.RADIUS + (point[2] << 7);
		for (int i = 0; i < 4; i++) {
			launchVector[i] = params[i];
		}
	}

	protected void touch(MarbleActor marble, int time) {
		if (on(marble)) {
			marble.onCatapult(this);
		}
	}
}
