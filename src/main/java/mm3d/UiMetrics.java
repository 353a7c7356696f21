package mm3d;

/**
 * Fixed-point helpers of the marble physics.
 */
public final class UiMetrics {

	/**
	 * Square root of a value kept in 1/1024 units: sqrt(v * v >> 10) gives v back. 0 for x <= 0.
	 */
	public static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		long value = (long) x << 10;
		long root = (long) Math.sqrt(value);
		while (root * root > value) {
			root--;
		}
		while ((root + 1) * (root + 1) <= value) {
			root++;
		}
		return (int) root;
	}
}
