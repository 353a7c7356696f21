package gameplay.objects;

import mm3d.Stage;

/**
 * The level's goal: a block of width x depth cells from its cell. The player's marble that rolls
 * onto it is frozen there, which ends the level.
 */
public final class ExitObject extends LevelObject {

	int type;
	int variant;

	public ExitObject(Stage stage, int[] point, short type, int variant) {
		super(stage, point[0], point[1], point[2], point[3]);
		this.type = type;
		this.variant = variant;
	}

	public boolean tick(int dt, int time) {
		touch(stage.player, time);
		return true;
	}

	protected void touch(MarbleActor player, int time) {
		if (!stage.player.frozen && player.state == 0 && !player.isInAir && contains(player.tileX, player.tileY)) {
			stage.player.frozen = true;
			player.velocity[0] = 0;
			player.velocity[1] = 0;
			stage.callback.playSound(18, 100);
		}
	}
}
