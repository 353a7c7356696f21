package mm3d;

import gameplay.objects.MarbleActor;

/**
 * Moves a marble's posture (x, y, z, vx, vy, vz) forward in time.
 */
public interface Movement {

	/**
	 * Writes into out the posture dt ms after t0.
	 */
	public void solve(int[] posture, int[] out, int t0, int dt, MarbleActor actor);
}
