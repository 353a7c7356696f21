package gameplay.objects;

import mm3d.Stage;

/**
 * An area of the ground, a polygon through cell corners, that acts on a marble rolling in it by
 * its mode: 0 a hazard where the marble is lost (onFlickAction(0)) and comes back, 1 a dizzy area
 * (onFlickAction(1)), 2 a bonus area that gives its bonus once (onFlickAction(2): 3 s and 200
 * points), then is used up.
 * Record: the vertices: cell corners (x, z), in order around the area; sound: the sound it plays
 * for the player's marble when it acts (index of GameScreen's list, -1: none); param2 to param4:
 * not read (0); mode: as above.
 */
public final class PolygonObject extends LevelObject {

	private int[][] corners;
	private int sound;
	private int mode;

	public PolygonObject(Stage stage, int[][] polygon, short sound, short param2, short param3, short param4, byte mode) {
		super(stage, polygon[0][0], polygon[0][1], 1, 1);
		corners = polygon;
		this.sound = sound;
		this.mode = mode;
	}

	/**
	 * Whether a point in world units lies in the polygon (even-odd rule).
	 */
	public boolean inside(int x, int z) {
		boolean in = false;
		for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
			int xi = corners[i][0] << 10;
			int zi = corners[i][1] << 10;
			int xj = corners[j][0] << 10;
			int zj = corners[j][1] << 10;
			if ((zi > z) != (zj > z) && x < xi + (int) ((long) (xj - xi) * (z - zi) / (zj - zi))) {
				in = !in;
			}
		}
		return in;
	}

	protected void touch(MarbleActor marble, int time) {
		if (mode > 2 || !rolls(marble) || marble.isInAir || !inside(marble.posture[0], marble.posture[1]) || mode == 1 && marble.state == 2) {
			return;
		}
		if (sound >= 0) {
			sound(marble, sound, 40);
		}
		if (mode == 2) {
			gone = true;
		}
		marble.onFlickAction(mode);
	}
}
