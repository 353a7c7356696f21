package mm3d;

/**
 * A face of the terrain mesh: vertices x, z, height in render units, a face normal 4096 long and
 * the packed texture cell it shows.
 */
public class Triangle {

	public int[] v0 = new int[3];
	public int[] v1 = new int[3];
	public int[] v2 = new int[3];
	public int[] normal = new int[3];
	public int textureIndex;
}
