package gameplay.objects;

import mm3d.Stage;

/**
 * A door: a block of cells that stands as a wall, a cell high, while closed. A marble running into
 * it is put back and bounced off the side it came from (onSurfaceHit edges 1 to 4); one the door
 * closed on is pushed out along z to the nearer side (edge 5, to targetY). The switches and
 * buttons of its index open it, and a button may close it again.
 * Record: point[0], point[1]: its first cell; point[2], point[3]: width and depth in cells (0
 * taken as 1); the time byte before the index is not passed on by Stage; index: the index that
 * opens it; type: 0 a cage that sinks to open (cage_down), 1 a cage that lifts (cage_up).
 */
public final class DoorObject extends LevelObject {

	public int targetY;
	private int type;
	private boolean open;

	public DoorObject(Stage stage, int[] point, byte type, byte index) {
		super(stage, point[0], point[1], point[2], point[3]);
		this.type = type;
		this.index = index;
	}

	public void setOpen(boolean open) {
		if (this.open != open) {
			this.open = open;
			stage.callback.playSound((type == 1) == open ? 8 : 7, 40);
		}
	}

	protected void touch(MarbleActor marble, int time) {
		int r = marble.radius;
		int x0 = (cellX << 10) - r;
		int z0 = (cellZ << 10) - r;
		int x1 = (cellX + width << 10) + r;
		int z1 = (cellZ + depth << 10) + r;
		int[] p = marble.posture;
		if (open || !rolls(marble) || p[0] <= x0 || p[0] >= x1 || p[1] <= z0 || p[1] >= z1 || p[2] > position[2] + 1024 + r) {
			return;
		}
		int[] from = marble.savedPosture;
		if (from[0] <= x0) {
			marble.onSurfaceHit(this, 1);
		} else if (from[0] >= x1) {
			marble.onSurfaceHit(this, 2);
		} else if (from[1] <= z0) {
			marble.onSurfaceHit(this, 3);
		} else if (from[1] >= z1) {
			marble.onSurfaceHit(this, 4);
		} else {
			targetY = p[1] - z0 < z1 - p[1] ? z0 : z1;
			marble.onSurfaceHit(this, 5);
		}
	}
}
