package gameplay.objects;

import mm3d.Stage;

/**
 * A button on the ground. A marble on it opens the doors and gates whose index it shares; with a
 * time, they close again that long after the last marble left it, and the button can be pressed
 * again.
 * Record: point[0], point[1]: its first cell; point[2]: the index it opens; point[3], point[4]:
 * width and depth in cells (0 taken as 1); type: 0 any marble presses it, 1 only the player's;
 * params[0]: ms the doors stay open after the marble left (0: for good); params[1], params[2]: not
 * read (0).
 */
public final class ButtonObject extends LevelObject {

	private int opens;
	private boolean playerOnly;
	private int hold;
	private boolean open;
	private int closeAt;

	public ButtonObject(Stage stage, int[] point, byte type, int[] params) {
		super(stage, point[0], point[1], point[3], point[4]);
		opens = point[2];
		playerOnly = type == 1;
		hold = params[0];
	}

	protected void move(int dt, int time) {
		if (open && hold > 0 && time - closeAt > 0) {
			open = false;
			trigger(stage, opens, false);
		}
	}

	protected void touch(MarbleActor marble, int time) {
		if (on(marble) && (!playerOnly || marble == stage.player)) {
			if (!open) {
				open = true;
				trigger(stage, opens, true);
				stage.callback.playSound(0, 40);
			}
			closeAt = time + hold;
		}
	}
}
