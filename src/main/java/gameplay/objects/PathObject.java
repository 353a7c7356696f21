package gameplay.objects;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A crawler that moves along its points and back again. A marble it touches breaks
 * (onTapReset). The switches of its index stop it.
 * Record: type: its speed in sixteenths of a cell (64 units) a second (0 taken as 16); the points:
 * the cells it passes, in order (Stage gives their centres in world units); index: the index that
 * stops it (-1: none).
 */
public final class PathObject extends LevelObject {

	/**
	 * How near, beyond the marble's radius, the crawler's centre touches it.
	 */
	public static final int SIZE = 384;

	private int[][] points;
	private int[] lengths;
	private int total;
	private int speed;
	private int travelled;
	private boolean stopped;

	public PathObject(Stage stage, int[][] points, byte type, byte index) {
		super(stage, points[0][0] >> 10, points[0][1] >> 10, 1, 1);
		this.points = points;
		this.index = index;
		speed = (type > 0 ? type : 16) << 6;
		lengths = new int[points.length];
		for (int i = 1; i < points.length; i++) {
			int dx = points[i][0] - points[i - 1][0];
			int dz = points[i][1] - points[i - 1][1];
			lengths[i] = UiMetrics.sqrt((int) (((long) dx * dx + (long) dz * dz) >> 10));
			total += lengths[i];
		}
	}

	public void setOpen(boolean open) {
		stopped = open;
	}

	protected void move(int dt, int time) {
		if (stopped || total == 0) {
			return;
		}
		// kept in thousandths, so slow crawlers lose nothing to rounding
		travelled = (travelled + dt * speed) % (2000 * total);
		int along = travelled < 1000 * total ? travelled / 1000 : 2 * total - travelled / 1000;
		int i = 1;
		while (i < points.length - 1 && along > lengths[i]) {
			along -= lengths[i];
			i++;
		}
		int[] a = points[i - 1];
		int[] b = points[i];
		position[0] = a[0] + (b[0] - a[0]) * along / Math.max(1, lengths[i]);
		position[1] = a[1] + (b[1] - a[1]) * along / Math.max(1, lengths[i]);
		position[2] = groundAt(position[0], position[1]);
	}

	protected void touch(MarbleActor marble, int time) {
		int reach = marble.radius + SIZE;
		if (rolls(marble) && Math.abs(marble.posture[0] - position[0]) < reach
				&& Math.abs(marble.posture[1] - position[1]) < reach && marble.posture[2] - position[2] < 1024) {
			sound(marble, 12, 40);
			marble.onTapReset();
		}
	}
}
