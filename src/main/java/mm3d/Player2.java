package mm3d;

import com.mascotcapsule.micro3d.v3.Figure;

import gameplay.objects.CoinObject;
import gameplay.objects.MarbleActor;

import java.io.IOException;

/**
 * The player's marble. energy is the level's clock in ms; frozen is set once the marble is in the
 * exit, where it no longer steers.
 */
public final class Player2 extends MarbleActor {

	/**
	 * The marble's radius in world units.
	 */
	public static final int RADIUS = 256;

	public boolean frozen;
	private int[] standCell = new int[2];
	private int[] safeCell = new int[2];

	public Player2(Stage stage) {
		super(stage);
		radius = RADIUS;
		isActive = true;
		try {
			ballFigure = new Figure("/res/marble.mbac");
		} catch (IOException e) {
		}
	}

	/**
	 * Sets the marble down on the centre of the cell, at rest.
	 */
	public void placeAt(int[] cell) {
		super.placeAt(cell);
		frozen = false;
		safeCell[0] = standCell[0] = cell[0];
		safeCell[1] = standCell[1] = cell[1];
		resnapToTile();
		position[0] = posture[0];
		position[1] = posture[1];
		position[2] = posture[2];
	}

	/**
	 * Steering: a grip velocity of -8000..8000 along x and z for the next dt ms.
	 */
	public void move(int x, int z, int dt) {
		velocity[0] = x;
		velocity[1] = z;
		gripTime = dt;
	}

	public boolean advance(int dt, int time) {
		energy -= dt;
		if (energy < 0) {
			energy = 0;
		}
		// the marble comes back on the cell it stood on before this one, away from the edge or
		// the hazard it was lost at
		if (state == 0 && onGround && !isInAir && stage.terrain.tileGrid[tileX][tileY] != null
				&& (tileX != standCell[0] || tileY != standCell[1])) {
			safeCell[0] = standCell[0];
			safeCell[1] = standCell[1];
			standCell[0] = tileX;
			standCell[1] = tileY;
		}
		return super.advance(dt, time);
	}

	/**
	 * A coin the marble touches adds its points.
	 */
	public void onHitBy(CoinObject coin) {
		addPoints(coin.value);
	}

	public boolean reachedGoal() {
		return frozen;
	}

	/**
	 * 1: the marble was lost; it comes back at rest.
	 */
	protected void onStateChange(int change) {
		if (change == 1) {
			placeAt(new int[]{safeCell[0], safeCell[1]});
		}
	}

	public boolean tick(int dt, int time) {
		return advance(dt, time);
	}
}
