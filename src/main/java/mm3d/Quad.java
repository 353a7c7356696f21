package mm3d;

/**
 * A four-cornered face of the terrain mesh, corners in drawing order.
 */
public class Quad extends Triangle {

	public int[] v3 = new int[3];
}
