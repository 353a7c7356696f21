package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;
import mm3d.Tile;

import java.io.IOException;

/**
 * The level's goal: a block of width x depth cells from its cell. The player's marble that rolls
 * onto it is frozen there, which ends the level.
 */
public final class ExitObject extends SceneObject {

	private static Figure figure;

	int cellX;
	int cellZ;
	int width;
	int depth;
	int type;
	int variant;

	public ExitObject(Stage stage, int[] point, short type, int variant) {
		super(stage);
		cellX = point[0];
		cellZ = point[1];
		width = Math.max(1, point[2]);
		depth = Math.max(1, point[3]);
		this.type = type;
		this.variant = variant;
		position[0] = (cellX << 10) + (width << 9);
		position[1] = (cellZ << 10) + (depth << 9);
		Tile tile = terrain.tileGrid[cellX][cellZ];
		position[2] = tile != null ? tile.heightAt(512, 512) : 0;
		try {
			if (figure == null) {
				figure = new Figure("/res/object.mbac");
			}
		} catch (IOException e) {
		}
	}

	public boolean contains(int x, int z) {
		return x >= cellX && x < cellX + width && z >= cellZ && z < cellZ + depth;
	}

	public boolean tick(int dt, int time) {
		MarbleActor player = stage.player;
		if (!stage.player.frozen && player.state == 0 && !player.isInAir && contains(player.tileX, player.tileY)) {
			stage.player.frozen = true;
			player.velocity[0] = 0;
			player.velocity[1] = 0;
			stage.callback.onCommand(18, 100);
		}
		return true;
	}

	public void render(Graphics3D g3d) {
		if (figure == null) {
			return;
		}
		worldTrans.setIdentity();
		worldTrans.m03 = position[0] >> 3;
		worldTrans.m13 = position[1] >> 3;
		worldTrans.m23 = position[2] >> 3;
		transform.mul(stage.viewTransform, worldTrans);
		layout.setAffineTrans(transform);
		layout.setCenter(stage.centerX, stage.centerY);
		layout.setPerspective(10, 30000, Stage.focalLength);
		g3d.renderFigure(figure, 0, 0, layout, stage.spriteLight);
	}
}
