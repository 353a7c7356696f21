package gameplay.objects;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A tube. A marble rolling into one of its mouths is carried away: it is out of sight (state 1)
 * for the travel time, then MarbleActor lets it out at restPos, or for kind 3 half the time at
 * launchPos, with the velocity given there. Kinds: 1 a plain tube (record 0x30); 2 a tube that is
 * closed until a switch or button of its index opens it (0x16); 3 a forked tube with two ways out
 * (0x12), which may also have an index.
 * Record (all kinds): height: nonzero shows stars when it lets the player's marble out (announce);
 * post0: x, z, width, depth of its mouth in cells (0 taken as 1); post1: x, z, width, depth of a
 * second mouth (width 0: none); flipper0: x, z of the cell it lets the marble out on, then its
 * velocity there along x and z in world units/s (restPos); flipper1: the same for the second way
 * out of kind 3 (launchPos; not read by the others); speed: world units a second the marble
 * travels inside, from the mouth to the way out (0 taken as 4096).
 * 0x16 adds extra: the index that opens it. 0x12 adds exitHeight and exit[0], exit[1]: not read
 * (0); exit[2]: the index that opens it (-1: none); delay: ms it waits inside on top of the
 * travel.
 */
public final class GateObject extends LevelObject {

	public int kind;
	public int[] launchPos = new int[4];
	public int[] restPos = new int[4];
	public boolean announce;
	private int[] mouth = new int[4];
	private int travel;
	private boolean closed;

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed, int[] exit, byte exitHeight, short delay) {
		this(stage, height, post0, post1, flipper0, flipper1, speed);
		kind = 3;
		index = exit[2];
		closed = index >= 0;
		travel += delay;
	}

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed, short extra) {
		this(stage, height, post0, post1, flipper0, flipper1, speed);
		kind = 2;
		index = extra;
		closed = index >= 0;
	}

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed) {
		super(stage, post0[0], post0[1], post0[2], post0[3]);
		kind = 1;
		announce = height != 0;
		for (int i = 0; i < 4; i++) {
			mouth[i] = post1[i];
			restPos[i] = flipper0[i];
			launchPos[i] = flipper1[i];
		}
		int dx = restPos[0] - cellX;
		int dz = restPos[1] - cellZ;
		travel = UiMetrics.sqrt((dx * dx + dz * dz) << 10) * 1000 / (speed > 0 ? speed : 4096);
	}

	public void setOpen(boolean open) {
		closed = !open;
	}

	protected void touch(MarbleActor marble, int time) {
		if (closed || !rolls(marble) || marble.isInAir) {
			return;
		}
		boolean second = mouth[2] > 0 && marble.tileX >= mouth[0] && marble.tileX < mouth[0] + mouth[2]
				&& marble.tileY >= mouth[1] && marble.tileY < mouth[1] + Math.max(1, mouth[3]);
		if (on(marble) || second) {
			marble.launchInfo = this;
			marble.deadline = time + travel;
			marble.state = 1;
			marble.onLaunched(this);
			sound(marble, 27, 50);
		}
	}
}
