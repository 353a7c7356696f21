package gameplay.objects;

import mm3d.Stage;

/**
 * A spring on a cell. A marble rolling onto it is lifted and pushed upwards (setImpulse);
 * it flies on the way it was rolling, and bounces again if it lands back on the spring.
 * Record: point[0], point[1]: its cell; force: the upward push in 1024 units/s² (0 taken as 16;
 * gravity is about 7.5 of these); duration: the ms it pushes (0 taken as 500); liftHeight: how high the
 * marble is lifted at once, in eighths of a cell (128 units; 0 taken as 4).
 */
public final class SpringObject extends LevelObject {

	private int[] push = new int[3];
	private int duration;
	private int lift;

	public SpringObject(Stage stage, int[] point, byte force, byte liftHeight, short duration) {
		super(stage, point[0], point[1], 1, 1);
		push[2] = (force > 0 ? force : 16) << 10;
		this.duration = duration > 0 ? duration : 500;
		lift = (liftHeight > 0 ? liftHeight : 4) << 7;
	}

	protected void touch(MarbleActor marble, int time) {
		if (on(marble)) {
			marble.isInAir = true;
			marble.peakHeight = marble.posture[2];
			marble.posture[2] += lift;
			marble.setImpulse(push, duration);
			sound(marble, 21, 40);
		}
	}
}
