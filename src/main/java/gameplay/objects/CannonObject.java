package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A cannon that fires a ball along its direction once each period. The ball rolls over the
 * ground to the end of its course; a marble it reaches is knocked over and breaks
 * (onTapReset), and the ball ends there. There is one ball at a time: a shot takes the place of a
 * ball still on its way.
 * Record: point[0], point[1]: its cell; point[2]: the period in ms (0 taken as 2000); point[3]:
 * the length of the course in world units (0 taken as 8192); params[0], params[1]: the direction
 * along x and z (any length); params[2]: the ball's speed in eighths of a cell (128 units) a
 * second (0 taken as 32).
 */
public final class CannonObject extends LevelObject {

	/**
	 * How near, beyond the marble's radius, the ball's centre reaches it.
	 */
	public static final int BALL = 128;

	private int period;
	private int course;
	private int dirX;
	private int dirZ;
	private int speed;
	private int nextShot;
	private boolean started;
	/**
	 * How far the ball is along its course; negative while there is no ball.
	 */
	private int travelled = -1;
	private int[] ball = new int[3];

	public CannonObject(Stage stage, int[] point, int[] params) {
		super(stage, point[0], point[1], 1, 1);
		period = point[2] > 0 ? point[2] : 2000;
		course = point[3] > 0 ? point[3] : 8192;
		int length = Math.max(1, UiMetrics.sqrt((params[0] * params[0] + params[1] * params[1]) << 10));
		dirX = (params[0] << 20) / length;
		dirZ = (params[1] << 20) / length;
		speed = (params[2] > 0 ? params[2] : 32) << 7;
	}

	protected void move(int dt, int time) {
		if (!started || time - nextShot >= 0) {
			started = true;
			nextShot = time + period;
			travelled = 0;
		} else if (travelled >= 0) {
			travelled += dt * speed / 1000;
			if (travelled > course) {
				travelled = -1;
			}
		}
		ball[0] = position[0] + (dirX * travelled >> 10);
		ball[1] = position[1] + (dirZ * travelled >> 10);
		ball[2] = groundAt(ball[0], ball[1]) + 256;
	}

	protected void touch(MarbleActor marble, int time) {
		int reach = marble.radius + BALL;
		if (travelled >= 0 && rolls(marble) && Math.abs(marble.posture[0] - ball[0]) < reach
				&& Math.abs(marble.posture[1] - ball[1]) < reach && Math.abs(marble.posture[2] - ball[2]) < reach) {
			travelled = -1;
			sound(marble, 28, 50);
			marble.onTapReset();
		}
	}

	public void render(Graphics3D g3d) {
		super.render(g3d);
		if (travelled >= 0) {
			draw(g3d, ball);
		}
	}
}
