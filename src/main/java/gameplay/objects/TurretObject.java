package gameplay.objects;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A hoover on a cell. While it runs it pulls the marbles within its reach towards it
 * (onHoover(this, 0) with launchVector pointing at it) and swallows one that rolls onto its cell
 * (onHoover(this, 1): lost, it comes back).
 * Record: point[0], point[1]: its cell; point[2]: its reach in world units (0 taken as 4096);
 * point[3]: the pull in 1024 units/s² (0 taken as 8); point[4]: a period in ms: it runs the first
 * half of each and rests the second (0: it always runs).
 */
public final class TurretObject extends LevelObject {

	public int[] launchVector = new int[3];
	private int reach;
	private int pull;
	private int period;

	public TurretObject(Stage stage, int[] point) {
		super(stage, point[0], point[1], 1, 1);
		reach = point[2] > 0 ? point[2] : 4096;
		pull = (point[3] > 0 ? point[3] : 8) << 10;
		period = point[4];
	}

	public boolean runs(int time) {
		return period <= 0 || (time % period + period) % period < period / 2;
	}

	protected void touch(MarbleActor marble, int time) {
		if (!runs(time) || !rolls(marble) || marble.isInAir) {
			return;
		}
		if (on(marble)) {
			marble.onHoover(this, 1);
			return;
		}
		int dx = position[0] - marble.posture[0];
		int dz = position[1] - marble.posture[1];
		if (Math.abs(dx) < reach && Math.abs(dz) < reach) {
			int distance = UiMetrics.sqrt((int) (((long) dx * dx + (long) dz * dz) >> 10));
			if (distance > 0 && distance < reach) {
				launchVector[0] = (int) ((long) dx * pull / distance);
				launchVector[1] = (int) ((long) dz * pull / distance);
				marble.onHoover(this, 0);
			}
		}
	}
}
