package gameplay.objects;

import mm3d.Stage;

/**
 * A hammer that swings down on a block of cells once each period and stays down 300 ms. A marble
 * under it then is hit (onHammer: broken, it comes back). The switches of its index stop it.
 * Record: type: the size of the block it strikes in cells, less one (0: one cell); point[0],
 * point[1]: its first cell; point[2]: the period in tenths of a second (0 taken as 20); point[3]:
 * the tenths of a second the periods are shifted by; index: the index that stops it (-1: none).
 */
public final class MoverObject extends LevelObject {

	public static final int DOWN = 300;

	private int period;
	private int phase;
	private boolean stopped;

	public MoverObject(Stage stage, int[] point, byte type, byte index) {
		super(stage, point[0], point[1], type + 1, type + 1);
		period = (point[2] > 0 ? point[2] : 20) * 100;
		phase = point[3] * 100;
		this.index = index;
	}

	public void setOpen(boolean open) {
		stopped = open;
	}

	public boolean isDown(int time) {
		return !stopped && ((time + phase) % period + period) % period < DOWN;
	}

	protected void touch(MarbleActor marble, int time) {
		if (isDown(time) && on(marble)) {
			marble.onHammer();
		}
	}
}
