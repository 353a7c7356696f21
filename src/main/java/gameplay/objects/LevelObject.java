package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;
import mm3d.Tile;

import java.io.IOException;

/**
 * The base of the level's fixed objects: a block of width x depth cells from cellX, cellZ, its
 * position at the block's centre on the ground. Each tick it runs itself (move), then meets each
 * marble of the level (touch): the player's and the enemy marbles. index is the number of the
 * switches and buttons that open it (-1: none); they call setOpen on every object sharing it.
 */
public abstract class LevelObject extends SceneObject {

	private static Figure figure;

	public int cellX;
	public int cellZ;
	public int width;
	public int depth;
	public int index = -1;
	/**
	 * Set once the object is used up: the next tick takes it out of the level.
	 */
	protected boolean gone;

	public LevelObject(Stage stage, int x, int z, int width, int depth) {
		super(stage);
		cellX = x;
		cellZ = z;
		this.width = Math.max(1, width);
		this.depth = Math.max(1, depth);
		position[0] = (cellX << 10) + (this.width << 9);
		position[1] = (cellZ << 10) + (this.depth << 9);
		position[2] = groundAt((cellX << 10) + 512, (cellZ << 10) + 512);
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

	/**
	 * The ground height at a point in world units; 0 where there is no ground.
	 */
	public final int groundAt(int x, int z) {
		int cx = x >> 10;
		int cz = z >> 10;
		if (cx < 0 || cz < 0 || cx > 255 || cz > 255 || terrain.tileGrid[cx][cz] == null) {
			return 0;
		}
		return terrain.tileGrid[cx][cz].heightAt(x & 1023, z & 1023);
	}

	/**
	 * True while the marble rolls freely (or dizzy): not broken, lost, carried or in the exit.
	 */
	public static boolean rolls(MarbleActor marble) {
		return marble.state == 0 || marble.state == 2;
	}

	/**
	 * True when the rolling marble is on the ground of one of the object's cells.
	 */
	public final boolean on(MarbleActor marble) {
		return rolls(marble) && !marble.isInAir && contains(marble.tileX, marble.tileY);
	}

	/**
	 * Opens (true) or closes what the switches of its index open; nothing by default.
	 */
	public void setOpen(boolean open) {
	}

	/**
	 * Opens or closes every object of the level with this index (none for a negative index).
	 */
	public static void trigger(Stage stage, int index, boolean open) {
		if (index < 0) {
			return;
		}
		for (int i = 0; i < stage.objects.size(); i++) {
			Object object = stage.objects.elementAt(i);
			if (object instanceof LevelObject && ((LevelObject) object).index == index) {
				((LevelObject) object).setOpen(open);
			}
		}
	}

	/**
	 * Plays a sound of GameScreen's list when the marble is the player's.
	 */
	protected final void sound(MarbleActor marble, int sound, int priority) {
		if (marble == stage.player) {
			stage.callback.playSound(sound, priority);
		}
	}

	public boolean tick(int dt, int time) {
		move(dt, time);
		touch(stage.player, time);
		for (int i = 0; i < stage.objects.size() && !gone; i++) {
			Object object = stage.objects.elementAt(i);
			if (object instanceof EnemyObject) {
				touch((MarbleActor) object, time);
			}
		}
		return !gone;
	}

	/**
	 * Runs the object's own motion for dt ms.
	 */
	protected void move(int dt, int time) {
	}

	/**
	 * Meets one marble of the level.
	 */
	protected abstract void touch(MarbleActor marble, int time);

	public void render(Graphics3D g3d) {
		draw(g3d, position);
	}

	/**
	 * Draws the objects' shared figure at a point in world units.
	 */
	protected final void draw(Graphics3D g3d, int[] at) {
		if (figure == null) {
			return;
		}
		worldTrans.setIdentity();
		worldTrans.m03 = at[0] >> 3;
		worldTrans.m13 = at[1] >> 3;
		worldTrans.m23 = at[2] >> 3;
		transform.mul(stage.viewTransform, worldTrans);
		layout.setAffineTrans(transform);
		layout.setCenter(stage.centerX, stage.centerY);
		layout.setPerspective(Stage.NEAR_PLANE, Stage.FAR_PLANE, Stage.focalLength);
		g3d.renderFigure(figure, 0, 0, layout, stage.spriteLight);
	}
}
