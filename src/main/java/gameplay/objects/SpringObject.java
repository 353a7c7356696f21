package gameplay.objects;

import mm3d.Stage;

/**
 * A spring on a cell. A marble rolling onto it is lifted and pushed upwards (setImpulse);
 * it flies on the way it was rolling, and bounces again if it lands back on the spring.
 * Record: point[0], point[1]: its cell; height: the upward push in 1024 units/s² (0 taken as 16;
 * gravity is about 7.5 of these); time: the ms it pushes (0 taken as 500); height2: how high the
 * marble is lifted at once, in eighths of a cell (128 units; 0 taken as 4).
 */
public final class SpringObject extends LevelObject {

	private int[] push = new int[3];
	private int time;
	private int lift;

	public SpringObject(Stage stage, int[] point, byte height, byte height2, short time) {
		super(stage, point[0], point[1], 1, 1);
		push[2] = (height > 0 ? height : 16) << 10;
		this.time = time > 0 ? time : 500;
		lift = (height2 > 0 ? height2 : 4) << 7;
	}

	protected void touch(MarbleActor marble, int now) {
		if (on(marble)) {
			marble.isInAir = true;
			marble.peakHeight = marble.posture[2];
			marble.posture[2] += lift;
			marble.setImpulse(push, time);
			sound(marble, 21, 40);
		}
	}
}
