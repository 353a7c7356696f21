package gameplay.objects;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A computer marble that rolls after the player's marble and bumps into the marbles it touches
 * (swapVelocities: they trade velocities and are set apart).
 * Record: point[0], point[1]: its start cell; point[2]: how many cells away it sees the player's
 * marble and rolls after it (0: from anywhere); point[3]: not read (0); type: its grip velocity,
 * as the player's steering gives 8000 (0 taken as 5000); index: not read (-1); time: the ms it
 * waits at the start before it rolls.
 */
public final class EnemyObject extends PlatformObject {

	private int grip;
	private int sight;
	private int wait;
	private int startTime;
	private boolean started;

	public EnemyObject(Stage stage, int[] point, short type, short index, short time) {
		super(stage, point);
		grip = type > 0 ? type : 5000;
		sight = point[2] << 10;
		wait = time;
	}

	protected void steer(int dt, int time) {
		if (!started) {
			started = true;
			startTime = time;
		}
		MarbleActor player = stage.player;
		int dx = player.posture[0] - posture[0];
		int dz = player.posture[1] - posture[1];
		int distance = UiMetrics.sqrt((int) (((long) dx * dx + (long) dz * dz) >> 10));
		if (time - startTime < wait || !LevelObject.rolls(player) || distance == 0 || sight > 0 && distance > sight) {
			return;
		}
		velocity[0] = (int) ((long) dx * grip / distance);
		velocity[1] = (int) ((long) dz * grip / distance);
		gripTime = dt;
	}

	public boolean tick(int dt, int time) {
		super.tick(dt, time);
		bump(stage.player);
		for (int i = 0; i < stage.objects.size(); i++) {
			Object object = stage.objects.elementAt(i);
			if (object instanceof EnemyObject && object != this) {
				bump((MarbleActor) object);
			}
		}
		return true;
	}

	/**
	 * Knocks into the other marble where they touch.
	 */
	private void bump(MarbleActor other) {
		if (!LevelObject.rolls(this) || !LevelObject.rolls(other)) {
			return;
		}
		int dx = other.posture[0] - posture[0];
		int dz = other.posture[1] - posture[1];
		int dh = other.posture[2] - posture[2];
		int touch = radius + other.radius;
		if (Math.abs(dx) < touch && Math.abs(dz) < touch && Math.abs(dh) < touch) {
			int distance = UiMetrics.sqrt((dx * dx + dz * dz + dh * dh) >> 10);
			if (distance < touch) {
				swapVelocities(other, Math.max(101, (distance << 10) / touch));
			}
		}
	}
}
