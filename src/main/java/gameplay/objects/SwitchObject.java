package gameplay.objects;

import mm3d.Stage;

/**
 * A switch on the ground. The first marble that rolls onto it opens, for good, the doors and gates
 * whose index it shares (and lowers such bumpers, stops such hammers and crawlers).
 * Record: point[0], point[1]: its first cell; point[2], point[3]: width and depth in cells (0
 * taken as 1); index: the index it opens.
 */
public final class SwitchObject extends LevelObject {

	private int opens;
	private boolean pressed;

	public SwitchObject(Stage stage, int[] point, byte index) {
		super(stage, point[0], point[1], point[2], point[3]);
		opens = index;
	}

	protected void touch(MarbleActor marble, int time) {
		if (!pressed && on(marble)) {
			pressed = true;
			trigger(stage, opens, true);
			stage.callback.playSound(0, 40);
		}
	}
}
