package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Figure;

import mm3d.Player2;
import mm3d.Stage;

import java.io.IOException;

/**
 * A marble the computer rolls. Stage ticks it as a level object, so its tick steers it and runs
 * the marble (advance). A lost marble comes back at rest on its start cell.
 */
public abstract class PlatformObject extends MarbleActor {

	private int[] startCell = new int[2];

	public PlatformObject(Stage stage, int[] cell) {
		super(stage);
		radius = Player2.RADIUS;
		isActive = true;
		try {
			ballFigure = new Figure("/res/marble.mbac");
		} catch (IOException e) {
		}
		startCell[0] = cell[0];
		startCell[1] = cell[1];
		placeAt(startCell);
	}

	/**
	 * Sets the marble down on the centre of the cell, at rest.
	 */
	public void placeAt(int[] cell) {
		super.placeAt(cell);
		resnapToTile();
		position[0] = posture[0];
		position[1] = posture[1];
		position[2] = posture[2];
	}

	/**
	 * 1: the marble was lost; it comes back on its start cell.
	 */
	protected void onStateChange(int change) {
		if (change == 1) {
			placeAt(startCell);
		}
	}

	/**
	 * Sets the grip (velocity, gripTime) for the next dt ms.
	 */
	protected abstract void steer(int dt, int time);

	public boolean tick(int dt, int time) {
		steer(dt, time);
		return advance(dt, time);
	}
}
