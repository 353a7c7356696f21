package gameplay.objects;

import mm3d.Stage;

/**
 * A fan that blows the marbles rolling on the cells in front of it along its direction
 * (onFan with a push of PUSH world units/s²).
 * Record: point[0], point[1]: its cell; type: bits 0-1 the direction it blows (0 +z, 1 +x, 2 -z,
 * 3 -x), bits 2-6 how many cells in front it reaches (0 taken as 4).
 */
public final class FanObject extends LevelObject {

	public static final int PUSH = 12000;

	private int dirX;
	private int dirZ;
	private int reach;
	private int[] push = new int[3];

	public FanObject(Stage stage, int[] point, byte type) {
		super(stage, point[0], point[1], 1, 1);
		int direction = type & 3;
		dirX = direction == 1 ? 1 : direction == 3 ? -1 : 0;
		dirZ = direction == 0 ? 1 : direction == 2 ? -1 : 0;
		reach = (type >> 2 & 31) > 0 ? type >> 2 & 31 : 4;
		push[0] = dirX * PUSH;
		push[1] = dirZ * PUSH;
	}

	protected void touch(MarbleActor marble, int time) {
		int dx = marble.tileX - cellX;
		int dz = marble.tileY - cellZ;
		int ahead = dx * dirX + dz * dirZ;
		if (rolls(marble) && !marble.isInAir && dx * dirZ == dz * dirX && ahead > 0 && ahead <= reach) {
			if (marble == stage.player && !stage.callback.isSoundPlaying(33)) {
				stage.callback.playSound(33, 10);
			}
			marble.onFan(push);
		}
	}
}
