package mm3d;

import java.util.Vector;

/**
 * The terrain faces of one block of cells, turned into micro3d command lists: the version word,
 * then per primitive kind a word with the kind, the face count and the data flags (a normal per
 * face, texture coordinates per vertex), the vertices, the normals and the texture coordinates,
 * then the end word. A list holds at most 255 faces of a kind. The texture index of a face packs
 * the top-left pixel of its 32-pixel texture cell as u << 16 | v.
 */
public final class RenderBatch {

	private static final int VERSION = 0xFE000001;
	private static final int END = 0x80000000;
	private static final int TRIANGLES = 0x03000000;
	private static final int QUADS = 0x04000000;
	private static final int FLAGS = 0x3200;
	private static final int MAX_FACES = 255;
	/**
	 * How far past its own size a block is still drawn, in render units.
	 */
	private static final int VIEW_DISTANCE = 2560;

	public boolean visible;
	public int[][] commandLists = new int[0][];
	public int[] boundsMin = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
	public int[] boundsMax = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

	private Vector triangles = new Vector();
	private Vector quads = new Vector();
	private int maxDepth = -1;

	public void add(Triangle face) {
		if (face instanceof Quad) {
			quads.addElement(face);
			grow(((Quad) face).v3);
		} else {
			triangles.addElement(face);
		}
		grow(face.v0);
		grow(face.v1);
		grow(face.v2);
	}

	private void grow(int[] v) {
		for (int i = 0; i < 3; i++) {
			boundsMin[i] = Math.min(boundsMin[i], v[i]);
			boundsMax[i] = Math.max(boundsMax[i], v[i]);
		}
	}

	public boolean isEmpty() {
		return triangles.isEmpty() && quads.isEmpty() && commandLists.length == 0;
	}

	/**
	 * The farthest distance from the eye at which the block is drawn.
	 */
	public int getMaxDepth() {
		if (maxDepth < 0) {
			maxDepth = VIEW_DISTANCE + distance(boundsMax[0] - boundsMin[0], boundsMax[1] - boundsMin[1], boundsMax[2] - boundsMin[2]) / 2;
		}
		return maxDepth;
	}

	/**
	 * Distance from the point to the block's centre.
	 */
	public int depthOf(int[] point) {
		return distance(point[0] - (boundsMin[0] + boundsMax[0]) / 2, point[1] - (boundsMin[1] + boundsMax[1]) / 2,
				point[2] - (boundsMin[2] + boundsMax[2]) / 2);
	}

	private static int distance(int x, int y, int z) {
		return (int) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
	}

	public void finish() {
		Vector lists = new Vector();
		for (int start = 0; start < Math.max(triangles.size(), quads.size()); start += MAX_FACES) {
			Vector words = new Vector();
			words.addElement(new Integer(VERSION));
			addBlock(words, triangles, start, TRIANGLES, 3);
			addBlock(words, quads, start, QUADS, 4);
			words.addElement(new Integer(END));
			int[] list = new int[words.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = ((Integer) words.elementAt(i)).intValue();
			}
			lists.addElement(list);
		}
		commandLists = new int[lists.size()][];
		lists.copyInto(commandLists);
	}

	private static void addBlock(Vector words, Vector faces, int start, int kind, int corners) {
		int count = Math.min(MAX_FACES, faces.size() - start);
		if (count <= 0) {
			return;
		}
		words.addElement(new Integer(kind | (count << 16) | FLAGS));
		for (int f = start; f < start + count; f++) {
			Triangle face = (Triangle) faces.elementAt(f);
			for (int c = 0; c < corners; c++) {
				int[] v = corner(face, c);
				words.addElement(new Integer(v[0]));
				words.addElement(new Integer(v[1]));
				words.addElement(new Integer(v[2]));
			}
		}
		for (int f = start; f < start + count; f++) {
			Triangle face = (Triangle) faces.elementAt(f);
			for (int i = 0; i < 3; i++) {
				words.addElement(new Integer(face.normal[i]));
			}
		}
		for (int f = start; f < start + count; f++) {
			Triangle face = (Triangle) faces.elementAt(f);
			int u = face.textureIndex >> 16;
			int v = face.textureIndex & 0xFFFF;
			for (int c = 0; c < corners; c++) {
				words.addElement(new Integer(c == 1 || c == 2 ? u + 31 : u));
				words.addElement(new Integer(c >= 2 ? v + 31 : v));
			}
		}
	}

	private static int[] corner(Triangle face, int c) {
		switch (c) {
			case 0:
				return face.v0;
			case 1:
				return face.v1;
			case 2:
				return face.v2;
			default:
				return ((Quad) face).v3;
		}
	}

	/**
	 * Lets the faces go once the command lists are built.
	 */
	public void compact() {
		triangles = new Vector();
		quads = new Vector();
	}
}
