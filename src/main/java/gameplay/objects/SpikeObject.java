package gameplay.objects;

import mm3d.Stage;

/**
 * Spikes over a block of cells that rise and fall on a period. A marble on them while they are up
 * breaks (onTapAction(0)) and comes back.
 * Record: point[0], point[1]: its first cell; point[2], point[3]: width and depth in cells (0
 * taken as 1); params[0]: the period in ms (0: always up); params[1]: ms of each period the spikes
 * are up, from its start; params[2]: ms the periods are shifted by.
 */
public final class SpikeObject extends LevelObject {

	private int period;
	private int up;
	private int phase;

	public SpikeObject(Stage stage, int[] point, int[] params) {
		super(stage, point[0], point[1], point[2], point[3]);
		period = params[0];
		up = params[1];
		phase = params[2];
	}

	public boolean isUp(int time) {
		return period <= 0 || ((time + phase) % period + period) % period < up;
	}

	protected void touch(MarbleActor marble, int time) {
		if (isUp(time) && on(marble)) {
			marble.onTapAction(0);
		}
	}
}
