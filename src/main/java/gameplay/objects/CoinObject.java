package gameplay.objects;

import mm3d.Stage;

/**
 * A coin over a cell. The marble that touches it gets it (onHitBy: the player's marble adds its
 * value to the points), and the coin leaves the level.
 * Record: point[0], point[1]: its cell; point[2]: its height above the ground in eighths of a cell
 * (128 units); point[3]: its reach in sixteenths of a cell (64 units): a marble takes it when its
 * centre is that near the coin's along x, z and height (0 taken as 8); value: the points it gives.
 */
public final class CoinObject extends LevelObject {

	public int value;
	private int reach;

	public CoinObject(Stage stage, int[] point, short value) {
		super(stage, point[0], point[1], 1, 1);
		this.value = value;
		position[2] += point[2] << 7;
		reach = (point[3] > 0 ? point[3] : 8) << 6;
	}

	protected void touch(MarbleActor marble, int time) {
		if (!gone && rolls(marble) && Math.abs(marble.posture[0] - position[0]) < reach
				&& Math.abs(marble.posture[1] - position[1]) < reach && Math.abs(marble.posture[2] - position[2]) < reach) {
			gone = true;
			marble.onHitBy(this);
			sound(marble, 5, 30);
		}
	}
}
