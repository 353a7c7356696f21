package mm3d;

import game.AppMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a short level in the format Stage reads and loads it as world 0, level 0. Cell indexes
 * are bytes (maps under 256 cells); heights are world units, 1024 to a cell.
 */
public final class LevelWriter {

	public static final int TOP = 0x10, WALLS = 0x20;

	private ByteArrayOutputStream params = new ByteArrayOutputStream();
	private ByteArrayOutputStream blocks = new ByteArrayOutputStream();
	private ByteArrayOutputStream objects = new ByteArrayOutputStream();
	private DataOutputStream p = new DataOutputStream(params);
	private DataOutputStream b = new DataOutputStream(blocks);
	/** Object records: the type byte, then the fields in the order Stage reads them. */
	public DataOutputStream o = new DataOutputStream(objects);
	private int paramCount;
	private int blockCount;
	private int tileCount;
	private int objectCount;
	/**
	 * The diagonal the blocks written next are split along: 1 corners 0 to 2, 2 corners 1 to 3.
	 */
	public int split;

	/**
	 * A level with the time limit in seconds, the camera behind the marble and a wide band.
	 */
	public LevelWriter(int seconds) throws IOException {
		param(1).writeShort(seconds);
		param(3).writeInt(0);
		p.writeInt(320);
		p.writeInt(-220);
		param(20).writeShort(-100);
		p.writeShort(100);
	}

	public DataOutputStream param(int id) throws IOException {
		paramCount++;
		p.writeByte(id);
		return p;
	}

	/**
	 * Corners 0 (x, z), 1 (x + w, z), 2 (x + w, z + d), 3 (x, z + d).
	 */
	public LevelWriter block(int x, int z, int w, int d, int h0, int h1, int h2, int h3, int surface) throws IOException {
		int[][] corners = {{x, z, h0}, {x + w, z, h1}, {x + w, z + d, h2}, {x, z + d, h3}};
		for (int i = 0; i < 4; i++) {
			b.writeByte(corners[i][0]);
			b.writeByte(corners[i][1]);
			b.writeShort(corners[i][2]);
		}
		b.writeByte(TOP | WALLS | split);
		b.writeByte(surface);
		blockCount++;
		if (h0 == h1 && h1 == h2 && h2 == h3) {
			tileCount++;
		} else if (h0 == h1 && h2 == h3) {
			tileCount += d;
		} else if (h0 == h3 && h1 == h2) {
			tileCount += w;
		} else {
			tileCount += w * d;
		}
		return this;
	}

	public LevelWriter flat(int x, int z, int w, int d, int h) throws IOException {
		return block(x, z, w, d, h, h, h, h, 0);
	}

	/**
	 * Starts an object record of the given type.
	 */
	public DataOutputStream object(int type) throws IOException {
		objectCount++;
		o.writeByte(type);
		return o;
	}

	public LevelWriter start(int x, int z) throws IOException {
		object(0x01);
		o.writeByte(x);
		o.writeByte(z);
		o.writeByte(x);
		o.writeByte(z);
		return this;
	}

	public LevelWriter exit(int x, int z, int w, int d) throws IOException {
		object(0x32);
		o.writeByte(x);
		o.writeByte(z);
		o.writeByte(w);
		o.writeByte(d);
		o.writeShort(0);
		return this;
	}

	public byte[] bytes() throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(all);
		out.writeShort(64);
		out.writeShort(64);
		out.writeByte(paramCount);
		out.write(params.toByteArray());
		out.writeShort(blockCount);
		out.writeShort(tileCount);
		out.write(blocks.toByteArray());
		out.writeByte(objectCount);
		out.write(objects.toByteArray());
		out.write(new byte[6]);
		return all.toByteArray();
	}

	/**
	 * Puts the level where Stage finds world 0, level 0 (the test classes come first on the
	 * classpath) and loads it into a Stage calling back to the handler.
	 */
	public Stage load(String name, InputHandler handler) throws IOException {
		File file = new File("target/test-classes/res/" + name + ".dat");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes());
		out.close();
		AppMidlet.resourceTable[0][0] = name;
		Stage stage = new Stage(0, 0, false);
		stage.callback = handler;
		for (int step = 0; step <= 100; step += 10) {
			stage.loadStep(step);
		}
		stage.begin(false);
		return stage;
	}
}
