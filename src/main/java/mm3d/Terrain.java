package mm3d;

/**
 * The level's cells and what the marble meets on their edges. tileGrid[x][z] holds the Tile of a
 * cell or null where there is no ground. Faces 4 to 7 are a cell's edges towards z - 1, x + 1,
 * z + 1 and x - 1.
 */
public final class Terrain {

	/**
	 * A neighbour this much higher than the shared edge is a wall; lower steps are rolled over.
	 */
	public static final int STEP = 256;

	public Tile[][] tileGrid = new Tile[256][256];
	/**
	 * Limits of x - z for the marble, in world units.
	 */
	public int minBound;
	public int maxBound;

	/**
	 * Takes the x - z band of the level in render units, as Stage draws it.
	 */
	public void setBounds(int low, int high) {
		minBound = low << 3;
		maxBound = high << 3;
	}

	/**
	 * 2 where the edge is a wall, 1 where the ground ends or falls away, 0 where it goes on.
	 */
	public int slotAt(int x, int z, int face) {
		Tile tile = tileGrid[x][z];
		Tile next;
		int a;
		int b;
		int nextA;
		int nextB;
		switch (face) {
			case 4:
				next = tileGrid[x][z - 1];
				a = 0; b = 1; nextA = 3; nextB = 2;
				break;

			case 5:
				next = tileGrid[x + 1][z];
				a = 1; b = 2; nextA = 0; nextB = 3;
				break;

			case 6:
				next = tileGrid[x][z + 1];
				a = 3; b = 2; nextA = 0; nextB = 1;
				break;

			default:
				next = tileGrid[x - 1][z];
				a = 0; b = 3; nextA = 1; nextB = 2;
				break;
		}
		if (tile == null || next == null) {
			return 1;
		}
		if (next.heights[nextA] - tile.heights[a] > STEP || next.heights[nextB] - tile.heights[b] > STEP) {
			return 2;
		}
		if (tile.heights[a] - next.heights[nextA] > STEP || tile.heights[b] - next.heights[nextB] > STEP) {
			return 1;
		}
		return 0;
	}

	/**
	 * For a marble of the given radius at an offset inside cell (x, z): hitInfo[0] is the height
	 * its centre rests at, raised where it overlaps a higher neighbour; hitInfo[1] is which of the
	 * two faces near the quadrant it touches as a wall (0 or 1), 2 where it touches only the wall
	 * corner of the diagonal cell, 3 where it touches nothing.
	 */
	public void resolveTrace(int radius, int surface, int x, int z, int offX, int offZ, int[] faces, int[] slots,
		int quadrant, int[] normal, int[] hitInfo) {

		hitInfo[0] = surface;
		hitInfo[1] = 3;
		Tile tile = tileGrid[x][z];
		int nearest = radius;
		int[] distance = new int[2];
		for (int k = 0; k < 2; k++) {
			int face = faces[k];
			distance[k] = faceDistance(face, offX, offZ);
			if (tile == null || distance[k] >= radius) {
				continue;
			}
			// the point of the edge beside the marble, in this cell and in the neighbour
			int edgeX = face == 5 ? 1023 : face == 7 ? 0 : offX;
			int edgeZ = face == 6 ? 1023 : face == 4 ? 0 : offZ;
			Tile next = tileGrid[x + (face == 5 ? 1 : face == 7 ? -1 : 0)][z + (face == 6 ? 1 : face == 4 ? -1 : 0)];
			if (next != null) {
				int nextHeight = next.heightAt(edgeX ^ (face == 5 || face == 7 ? 1023 : 0), edgeZ ^ (face == 4 || face == 6 ? 1023 : 0));
				if (nextHeight > tile.heightAt(edgeX, edgeZ) && nextHeight + radius > hitInfo[0]) {
					hitInfo[0] = nextHeight + radius;
				}
			}
			if (slots[k] == 2 && distance[k] < nearest) {
				nearest = distance[k];
				hitInfo[1] = k;
			}
		}
		if (hitInfo[1] == 3 && distance[0] * distance[0] + distance[1] * distance[1] < radius * radius
				&& cornerIsWall(x, z, quadrant)) {
			hitInfo[1] = 2;
			hitInfo[0] = Math.max(hitInfo[0], cornerHeight(x, z, quadrant) + radius);
		}
	}

	private static int faceDistance(int face, int offX, int offZ) {
		switch (face) {
			case 4:
				return offZ;
			case 5:
				return 1024 - offX;
			case 6:
				return 1024 - offZ;
			default:
				return offX;
		}
	}

	/**
	 * The height of the diagonal cell's corner next to the quadrant; a very low value where
	 * there is no cell.
	 */
	private int cornerHeight(int x, int z, int quadrant) {
		Tile diagonal = tileGrid[x + (quadrant == 1 || quadrant == 2 ? 1 : -1)][z + (quadrant >= 2 ? 1 : -1)];
		return diagonal == null ? Short.MIN_VALUE : diagonal.heights[(quadrant + 2) % 4];
	}

	/**
	 * The corner the cell shares with its diagonal neighbour has the quadrant's index here.
	 */
	private boolean cornerIsWall(int x, int z, int quadrant) {
		Tile tile = tileGrid[x][z];
		return tile != null && cornerHeight(x, z, quadrant) - tile.heights[quadrant] > STEP;
	}
}
