package gameplay.objects;

import mm3d.Stage;
import mm3d.UiMetrics;

/**
 * A tube. A marble rolling into one of its mouths is carried away: it is out of sight (state 1)
 * for the travel time, then MarbleActor lets it out at restPos, or for kind 3 half the time at
 * launchPos, with the velocity given there. Kinds: 1 a plain tube (record 0x30); 2 a tube that is
 * closed until a switch or button of its index opens it (0x16); 3 a forked tube with two ways out
 * (0x12), which may also have an index.
 * Record (all kinds): stars: nonzero shows stars when it lets the player's marble out (announce);
 * mouth: x, z, width, depth of its mouth in cells (0 taken as 1); secondMouth: x, z, width, depth of a
 * second mouth (width 0: none); outlet: x, z of the cell it lets the marble out on, then its
 * velocity there along x and z in world units/s (restPos); secondOutlet: the same for the second way
 * out of kind 3 (launchPos; not read by the others); speed: world units a second the marble
 * travels inside, from the mouth to the way out (0 taken as 4096).
 * 0x16 adds extra: the index that opens it. 0x12 adds exitHeight and extras[0], extras[1]: not read
 * (0); extras[2]: the index that opens it (-1: none); delay: ms it waits inside on top of the
 * travel.
 */
public final class GateObject extends LevelObject {

	public int kind;
	public int[] launchPos = new int[4];
	public int[] restPos = new int[4];
	public boolean announce;
	private int[] secondMouth = new int[4];
	private int travel;
	private boolean closed;

	public GateObject(Stage stage, byte stars, int[] mouth, int[] secondMouth, int[] outlet, int[] secondOutlet, short speed, int[] extras, byte exitHeight, short delay) {
		this(stage, stars, mouth, secondMouth, outlet, secondOutlet, speed);
		kind = 3;
		index = extras[2];
		closed = index >= 0;
		travel += delay;
	}

	public GateObject(Stage stage, byte stars, int[] mouth, int[] secondMouth, int[] outlet, int[] secondOutlet, short speed, short extra) {
		this(stage, stars, mouth, secondMouth, outlet, secondOutlet, speed);
		kind = 2;
		index = extra;
		closed = index >= 0;
	}

	public GateObject(Stage stage, byte stars, int[] mouth, int[] secondMouth, int[] outlet, int[] secondOutlet, short speed) {
		super(stage, mouth[0], mouth[1], mouth[2], mouth[3]);
		kind = 1;
		announce = stars != 0;
		for (int i = 0; i < 4; i++) {
			this.secondMouth[i] = secondMouth[i];
			restPos[i] = outlet[i];
			launchPos[i] = secondOutlet[i];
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
		boolean second = secondMouth[2] > 0 && marble.tileX >= secondMouth[0] && marble.tileX < secondMouth[0] + secondMouth[2]
				&& marble.tileY >= secondMouth[1] && marble.tileY < secondMouth[1] + Math.max(1, secondMouth[3]);
		if (on(marble) || second) {
			marble.launchInfo = this;
			marble.deadline = time + travel;
			marble.state = 1;
			marble.onLaunched(this);
			sound(marble, 27, 50);
		}
	}
}
