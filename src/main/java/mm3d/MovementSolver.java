package mm3d;

import gameplay.objects.MarbleActor;

/**
 * Euler steps over n values, with the marble's computeMove as the derivative. Time is in ms and
 * a second counts as 1024 ms, the scale computeMove's drag uses to stop a marble within a step.
 */
public final class MovementSolver implements Movement {

	private int[] derivative;

	public MovementSolver(int n) {
		derivative = new int[n];
	}

	public void solve(int[] posture, int[] out, int t0, int dt, MarbleActor actor) {
		actor.computeMove(posture, dt, derivative);
		for (int i = 0; i < derivative.length; i++) {
			out[i] = posture[i] + derivative[i] * dt / 1024;
		}
	}
}
