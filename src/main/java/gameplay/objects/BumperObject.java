package gameplay.objects;

import mm3d.Stage;

/**
 * A bumper, a low rail from the centre of cell x0, z0 to that of x1, z1. A marble that runs into
 * it is thrown back dizzy (onFlickAction(3)). A bumper with an index sinks into the ground when its
 * switch is pressed.
 * Record: height: how high it stands, in quarter cells (256 units; 0 taken as 1): a marble whose
 * bottom is higher passes over; x0, z0, x1, z1: the cells at its two ends; index (0x17 only; 0x05
 * has none): the index that sinks it.
 */
public final class BumperObject extends LevelObject {

	/**
	 * Half the rail's thickness.
	 */
	public static final int THICKNESS = 128;

	private int ax;
	private int az;
	private int bx;
	private int bz;
	private int top;
	private boolean sunk;

	public BumperObject(Stage stage, short x0, short z0, short x1, short z1, byte height, short index) {
		super(stage, Math.min(x0, x1), Math.min(z0, z1), Math.abs(x1 - x0) + 1, Math.abs(z1 - z0) + 1);
		ax = (x0 << 10) + 512;
		az = (z0 << 10) + 512;
		bx = (x1 << 10) + 512;
		bz = (z1 << 10) + 512;
		top = position[2] + (height > 0 ? height : 1) * 256;
		this.index = index;
	}

	public void setOpen(boolean open) {
		sunk = open;
	}

	protected void touch(MarbleActor marble, int time) {
		int[] p = marble.posture;
		if (sunk || !rolls(marble) || p[2] - marble.radius > top) {
			return;
		}
		// the point of the rail nearest to the marble
		long dx = bx - ax;
		long dz = bz - az;
		long length = dx * dx + dz * dz;
		long t = length == 0 ? 0 : Math.max(0, Math.min(1024, ((p[0] - ax) * dx + (p[1] - az) * dz) * 1024 / length));
		long ex = p[0] - ax - dx * t / 1024;
		long ez = p[1] - az - dz * t / 1024;
		int reach = marble.radius + THICKNESS;
		if (ex * ex + ez * ez < (long) reach * reach && p[3] * ex + p[4] * ez < 0) {
			sound(marble, 10, 20);
			marble.onFlickAction(3);
		}
	}
}
