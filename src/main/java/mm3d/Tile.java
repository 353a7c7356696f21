package mm3d;

/**
 * One cell of the terrain: four corner heights (corner 0 at (x, z), 1 at (x + 1, z), 2 at
 * (x + 1, z + 1), 3 at (x, z + 1)), split into two triangles along the diagonal 0-2, or 1-3 where
 * flag 2 is set. Heights and offsets are world units, 1024 to a cell; normals are 1024 long.
 */
public final class Tile {

	public short[] heights = new short[4];
	/**
	 * normals[0] belongs to triangle 0-1-2 (split 1-3: 0-1-3), normals[1] to 0-2-3 (split 1-3:
	 * 1-2-3).
	 */
	public int[][] normals = new int[2][3];
	public int flags;
	public int friction;
	public int drag;

	/**
	 * The low bits of params name the surface: 0 plain, 1 ice, 2 rough.
	 */
	public Tile(int[] heights, int config, byte params) {
		for (int i = 0; i < 4; i++) {
			this.heights[i] = (short) heights[i];
		}
		flags = config & 0xFF;

		switch (params & 3) {
			case 1:
				friction = 160;
				drag = 150;
				break;

			case 2:
				friction = 1024;
				drag = 4000;
				break;

			default:
				friction = 1024;
				drag = 1200;
				break;
		}

		int h0 = this.heights[0];
		int h1 = this.heights[1];
		int h2 = this.heights[2];
		int h3 = this.heights[3];
		if ((flags & 2) != 0) {
			setNormal(normals[0], h1 - h0, h3 - h0);
			setNormal(normals[1], h2 - h3, h2 - h1);
		} else {
			setNormal(normals[0], h1 - h0, h2 - h1);
			setNormal(normals[1], h2 - h3, h3 - h0);
		}
	}

	/**
	 * The normal of a plane rising by dx over a cell in x and by dz in z.
	 */
	private static void setNormal(int[] normal, int dx, int dz) {
		int length = UiMetrics.sqrt((int) (((long) dx * dx + (long) dz * dz + 1024 * 1024) >> 10));
		normal[0] = -(dx << 10) / length;
		normal[1] = -(dz << 10) / length;
		normal[2] = (1024 << 10) / length;
	}

	private boolean secondTriangle(int offX, int offY) {
		if ((flags & 2) != 0) {
			return offX + offY >= 1024;
		}
		return offY > offX;
	}

	public short heightAt(int offX, int offY) {
		int h0 = heights[0];
		int h1 = heights[1];
		int h2 = heights[2];
		int h3 = heights[3];
		int h;
		if ((flags & 2) != 0) {
			if (secondTriangle(offX, offY)) {
				h = h2 - (h2 - h3) * (1024 - offX) / 1024 - (h2 - h1) * (1024 - offY) / 1024;
			} else {
				h = h0 + (h1 - h0) * offX / 1024 + (h3 - h0) * offY / 1024;
			}
		} else if (secondTriangle(offX, offY)) {
			h = h0 + (h2 - h3) * offX / 1024 + (h3 - h0) * offY / 1024;
		} else {
			h = h0 + (h1 - h0) * offX / 1024 + (h2 - h1) * offY / 1024;
		}
		return (short) h;
	}

	public void getNormal(int packedOffset, int[] out) {
		int[] normal = normals[secondTriangle(packedOffset >> 16, packedOffset & 0xFFFF) ? 1 : 0];
		out[0] = normal[0];
		out[1] = normal[1];
		out[2] = normal[2];
	}

	public static int packOffset(int x, int y) {
		return (x << 16) | (y & 0xFFFF);
	}
}
