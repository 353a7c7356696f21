/*
 * Loads one level from a binary resource in numbered steps, then runs and draws it frame by frame.
 * loadStep reads map parameters, terrain blocks and object records from a single stream, so the
 * steps have to run in ascending order. Later steps build the 3D figure, the terrain render
 * batches, the effect figures and a first camera. After begin, update steers the player, ticks the
 * scene objects, moves a smoothed camera and flags batches and objects as visible or not using six
 * frustum planes. render reads those flags and draws the background, the 3D scene, pooled animated
 * effects and the scrolling text overlays.
 */
package mm3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import game.AppMidlet;
import game.Strings;

import gameplay.objects.BumperObject;
import gameplay.objects.ButtonObject;
import gameplay.objects.CannonObject;
import gameplay.objects.ChestObject;
import gameplay.objects.CoinObject;
import gameplay.objects.DoorObject;
import gameplay.objects.EnemyObject;
import gameplay.objects.ExitObject;
import gameplay.objects.FanObject;
import gameplay.objects.GateObject;
import gameplay.objects.LeverObject;
import gameplay.objects.MoverObject;
import gameplay.objects.PathObject;
import gameplay.objects.PillarObject;
import gameplay.objects.PolygonObject;
import gameplay.objects.SpikeObject;
import gameplay.objects.SpringObject;
import gameplay.objects.SwitchObject;
import gameplay.objects.TurretObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all state for one loaded level. Cell coordinates are turned into render coordinates by
 * shifting left 7, world heights and positions are shifted right 3, and stream fields are
 * big-endian. The effect slot table, the message list and the visibility flags on batches and
 * objects are shared between update and render.
 */
public final class Stage
{

	// level size parameters
	private int blockCount;
	/**
	 * Holds the tile capacity read from the stream at first, then serves as the running index of
	 * tiles created.
	 */
	private int faceCount;
	/**
	 * Every tile created by loadTerrain. A block can put the same Tile object into several
	 * terrain.tileGrid cells.
	 */
	private Tile[] tiles;


	// physics params
	public int groundGravity;
	/**
	 * Defaults are set in the constructor, and stream parameter 0x00 overwrites both gravities.
	 */
	public int airGravity;
	/**
	 * Defaults of 2048 and 3072 can be replaced by stream parameter 0x02.
	 */
	public int dizzyFallHeight;
	public int breakFallHeight;

	// stage parameters
	public ExitObject exitObject;
	/**
	 * Seeded from the clock. loadObjects draws from it once per start record to choose one of two
	 * start cells.
	 */
	public Random random;
	/**
	 * Read when an enemy record is parsed, so it only has an effect if it is changed before load
	 * step 40.
	 */
	public boolean enableEnemies = true;
	/**
	 * In classic mode enemy records are still consumed but create no EnemyObject.
	 */
	private boolean classicMode;
	/**
	 * Set by begin. Until then update stores the time and returns false without simulating
	 * anything.
	 */
	private boolean initialized;
	/**
	 * Latest newTime passed to update. It stamps new messages, subtitles and effect slots.
	 */
	private long time;
	/**
	 * Together with worldIndex, selects the resource name through AppMidlet.resourceTable and
	 * enables the per-level cases for the exit object and for rotated steering.
	 */
	int levelIndex;
	int worldIndex;
	public boolean running;
	/**
	 * Has to be set before the first update that can reach the goal or run out of time, because
	 * both paths call it with no null check.
	 */
	public InputHandler callback;
	protected Graphics3D renderer;
	public Player2 player;
	protected Figure levelFigure;
	/**
	 * Shared by the level figure and every terrain batch. updateCamera resets its center,
	 * transform and perspective on each call.
	 */
	public FigureLayout layout;
	/**
	 * Used only by effects, so translating an effect never changes the transform that the level
	 * geometry uses.
	 */
	protected FigureLayout effectLayout;
	protected AffineTrans effectTransform;
	protected Texture levelTexture;
	/**
	 * frontLight lights the top batches, ambientLight the wall batches, sideLight the level figure
	 * and spriteLight the effect figures. glowLight and rimLight are only created here.
	 */
	public Effect3D frontLight;
	public Effect3D ambientLight;
	public Effect3D sideLight;
	public Effect3D rimLight;
	public Effect3D glowLight;
	public Effect3D spriteLight;

	/**
	 * Result of lookAt in updateCamera. renderEffects multiplies each effect translation by it.
	 */
	public AffineTrans viewTransform;
	/**
	 * Half the clip area. It is the projection center for both layouts.
	 */
	public int centerX;
	public int centerY;
	protected int[] cubeVertices;


	/**
	 * Filled element by element from cubeVertices in load step 80.
	 */
	protected int[] cubeVerticesCopy;

	/**
	 * Animation frames for each of the four effect sets. An entry stays null when the set's first
	 * frame file cannot be loaded.
	 */
	private Figure[][] effectFigures;
	/**
	 * Ten effect slots of eight longs each: set index, x, y, z, start time (-1 when free), period,
	 * a follows-player flag, and frame mode.
	 */
	private long[][] effectSlots;

	/**
	 * Source of tilt input. It is null when tilt is not in use or could not be created, and
	 * steering then uses the keys.
	 */
	private TaskTimer timer;
	private int tilt[] = new int[3];

	// level objects
	public Vector objects;
	public Terrain terrain;
	/**
	 * Map size in cells. A width or height of 256 or more makes the matching cell coordinates two
	 * bytes wide in the stream.
	 */
	public int mapWidth;
	public int mapHeight;
	/**
	 * Start cell chosen in loadObjects and reused by every begin call.
	 */
	int[] startPos = new int[2];
	/**
	 * Parameter 20 stores both limits shifted left 7, the same scale as tile corners. They bound
	 * the value x minus z over which terrain geometry is built.
	 */
	int bandLow;
	int bandHigh;
	/**
	 * Time limit in milliseconds. begin copies it back into player.energy.
	 */
	int timeLimit;
	/**
	 * Batches that are not empty, built once in load step 70. They are culled every frame in
	 * updateCamera.
	 */
	protected Vector topBatches;
	protected Vector wallBatches;
	/**
	 * Float copies of the camera vectors, used as input to the frustum plane builder.
	 */
	public float[] eyePos = new float[3];
	public float[] targetPos = new float[3];
	public float[] upPos = new float[3];
	/**
	 * Integer copies of the eye, the look direction and up. eyeVector is also passed to depthOf
	 * for each batch.
	 */
	public int[] eyeVector = new int[3];
	public int[] targetVector = new int[3];
	public int[] upVector = new int[3];
	protected Vector3D eyePoint;
	protected Vector3D lookDirection;
	protected Vector3D upPoint;
	/**
	 * Six planes as a, b, c, d, scaled by 128. The order is top, bottom, left, right, near, far,
	 * as buildFrustumPlanes fills them.
	 */
	public int[][] frustumPlanes = new int[FRUSTUM_PLANE_COUNT][4];

	/**
	 * Set by stream parameter 0x03. It is subtracted from the player position to place the camera,
	 * and a negative y flips steering.
	 */
	public int[] cameraOffset;
	/**
	 * culledCount counts batches outside the frustum. visibleCount adds up the depthOf values of
	 * the batches inside, so it is a sum of depths, not a count.
	 */
	private int culledCount;
	private int visibleCount;
	private float aspectRatio;
	/**
	 * Static, and set to 853 or 682 in load step 60 depending on widescreen.
	 */
	public static int focalLength = 682;
	/**
	 * Tangent of 0.8727 rad, about 1.19. buildFrustumPlanes multiplies the near and far distances
	 * by it to get the half heights.
	 */
	float fovTan = (float) Math.tan(0.8726646259971648);
	private Image background;
	private int backgroundX;
	private int backgroundY;
	

	// const
	private static final int FRUSTUM_PLANE_COUNT = 6;
	/**
	 * Used both as the layout perspective range and as the frustum near and far distances, so the
	 * culling and the projection agree.
	 */
	public static final int NEAR_PLANE = 10;
	public static final int FAR_PLANE = 30000;
	/**
	 * Side length in cells of the square area that each render batch covers.
	 */
	private static final int BATCH_TILE_COUNT = 10;

	/**
	 * Ten ints from parameters 4 to 13. buildBatches uses them as texture indices: 0 and 1 for
	 * plain tops, 2 and 3 for walls, and 4 to 9 for flagged tops, with 6 and 7 also used for
	 * diagonal strips.
	 */
	public int[] stageParams;
	/**
	 * Scratch buffers reused by every read, so the read helpers allocate nothing.
	 */
	private byte[] intBuffer = new byte[4];
	private byte[] shortBuffer = new byte[2];
	private byte[] byteBuffer = new byte[1];
	/**
	 * Opened in load step 0 and closed and cleared in step 90.
	 */
	private InputStream dataStream;
	/**
	 * Eight wall normals of length 4096: four along the axes, then four diagonals, where 2896 is
	 * close to 4096 divided by the square root of 2.
	 */
	private static final int[][] faceDirections = { { 0, -4096, 0, }, 
		 { 4096, 0, 0, }, 
		 { 0, 4096, 0, }, 
		 { -4096, 0, 0, }, 
		 { 2896, -2896, 0, }, 
		 { 2896, 2896, 0, }, 
		 { -2896, 2896, 0, }, 
		 { -2896, -2896, 0 } };

	/**
	 * Indices into the Object[5] array that stores each floating message.
	 */
	private static int textSlot = 0;
	private static int xSlot = 1;
	private static int ySlot = 2;
	private static int targetYSlot = 3;
	private static int timeSlot = 4;
	/**
	 * Upward speed of a message in pixels per second.
	 */
	private static int scrollSpeed = 200;
	private Vector messages;

	private String message;
	private int messageStart = -1;
	private int messageLength;
	private boolean rightToLeft;

	/**
	 * Subtitle scroll speed in pixels per second.
	 */
	private static int subtitleSpeed = 100;
	/**
	 * The smoothing ring holds 20 samples, and the average uses at most 500 ms of frame time.
	 */
	private static final int SMOOTH_HISTORY_SIZE = 20;
	private static final int HISTORY_TIME_THRESHOLD_MS = 500;

	/**
	 * Adding the size before the modulo keeps the result non-negative, so prevIndex(0) is 19.
	 */
	private static int prevIndex(int i) {
	    return (i - 1 + SMOOTH_HISTORY_SIZE) % SMOOTH_HISTORY_SIZE;
	}

	private static int nextIndex(int i) {
	    return (i + 1) % SMOOTH_HISTORY_SIZE;
	}

	/**
	 * A value of -1 means the history is empty and the next sample fills the whole ring.
	 */
	private int smoothIndex;
	/**
	 * Each row holds x, y, z and the dt of one camera sample.
	 */
	private int smoothHistory[][] = new int[SMOOTH_HISTORY_SIZE][4];

	
	/**
	 * Output of smoothPosition, in the same render units as the player coordinates in
	 * updateCamera.
	 */
	private int smoothedEye[] = new int[3];

	/**
	 * computeBackgroundOffset uses these constants to scale the eye position and the look
	 * direction into a background pixel offset.
	 */
	private static int cameraDistance = -300;
	private static int lookScale = 10000;
	private Vector3D lookUnit;

	private int hudOffset = game.UiMetrics.margin;
	/**
	 * Sets the defaults that loadParams may overwrite later. The player exists from here on, so
	 * loading can write its energy and place it on a start cell.
	 */
	public Stage(int level, int world, boolean classic)
	{
		levelIndex = level;
		worldIndex = world;
		classicMode = classic;
		cameraOffset = new int[3];
		stageParams = new int[10];
		groundGravity = 7500;
		airGravity = 7500;
		dizzyFallHeight = 1024 * 2;
		breakFallHeight = 1024 * 3;
		terrain = new Terrain();
		messages = new Vector();
		objects = new Vector();
		lookUnit = new Vector3D();
		running = true;
		random = new Random(System.currentTimeMillis());
		smoothIndex = -1;
		player = new Player2(this);
	}

	/**
	 * Remaining time is held in player.energy, in milliseconds.
	 */
	public final int getTimeLeft()
	{
		return player.energy;
	}

	/**
	 * Combines two big-endian bytes and sign-extends the high byte. Bytes 0xFF and 0x10 give -240.
	 * An IOException is ignored, and the value is then built from whatever the buffer holds.
	 */
	private short readShort(InputStream is)
	{
		try
		{
			is.read(shortBuffer);
		}
		catch (IOException e)
		{
		}
		return (short) (shortBuffer[0] << 8 | shortBuffer[1] & 0xFF);
	}

	/**
	 * Big-endian int. The masks stop the lower bytes from sign-extending, so bytes 00 01 00 00
	 * give 65536 and FF FF FF FE give -2.
	 */
	private int readInt32(InputStream is)
	{
		try
		{
			is.read(intBuffer);
		}
		catch (IOException e)
		{
		}
		return intBuffer[0] << 24 | intBuffer[1] << 16 & 0xFF0000 | intBuffer[2] << 8 & 0xFF00 | intBuffer[3] & 0xFF;
	}

	/**
	 * Signed byte. A failed read returns the previous value in the buffer.
	 */
	private byte readByte(InputStream is)
	{
		try
		{
			is.read(byteBuffer);
		}
		catch (IOException e)
		{
		}
		return byteBuffer[0];
	}

	/**
	 * Masked to 0 to 255, so counts read through this method never exceed 255.
	 */
	private int readUnsignedByte(InputStream is)
	{
		try
		{
			is.read(byteBuffer);
		}
		catch (IOException e)
		{
		}
		return byteBuffer[0] & 0xFF;
	}

	/**
	 * Maps narrower than 256 cells store x as one unsigned byte, so a byte of 0xC8 means cell 200.
	 * Wider maps use a signed short.
	 */
	private short readCellX(InputStream is)
	{
		if (mapWidth < 256)
		{
			return (short) (readByte(is) & 0xFF);
		}
		else
		{
			return readShort(is);
		}
	}

	/**
	 * Same rule as readCellX, but keyed on mapHeight.
	 */
	private short readCellZ(InputStream is)
	{
		if (mapHeight < 256)
		{
			return (short) (readByte(is) & 0xFF);
		}
		else
		{
			return readShort(is);
		}
	}

	/**
	 * Runs as load step 50. The three shorts are consumed only to move the stream past them.
	 */
	private void skipTrailer(InputStream is)
	{
		readShort(is);
		readShort(is);
		readShort(is);
	}

	/**
	 * Reads one unsigned count byte and then that many records, each starting with a type byte.
	 * Every case reads exactly its own fields, and the switch has no default, so an unlisted type
	 * consumes no fields. Records that set obj are added to objects at the end of the loop, while
	 * exit and enemy records add their own objects.
	 */
	private boolean loadObjects(InputStream is)
	{
		// Scratch rows shared by all records. The same arrays are passed to the constructors of
		// later records too.
		int points[][] = new int[4][5];
		int flippers[][] = new int[2][4];
		int objectsCount = readUnsignedByte(is);
		for (int i = 0; i < objectsCount; i++)
		{
			SceneObject obj = null;
			
			byte objectType = readByte(is);
			switch (objectType)
			{
			// Start record: two candidate cells, of which one becomes startPos.
			case 0x01: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[1][0] = readCellX(is);
				points[1][1] = readCellZ(is);

				points[2][0] = 1;
				points[2][1] = 1;
				points[3][0] = 1;
				points[3][1] = 1;
				
				// nextInt(2) returns 0 or 1, so each candidate is chosen half the time.
				if (random.nextInt(2) == 1)
				{
					
					 startPos[0] = points[0][0];
					 startPos[1] = points[0][1];
				}
				else
				{
				
					startPos[0] = points[1][0];
					startPos[1] = points[1][1];
				}
				player.placeAt(startPos);

				
				break;
			// Polygon record: an unsigned vertex count, then that many cell pairs, four shorts and
			// a mode byte.
			case 0x02: 
				
				int vertexCount = readUnsignedByte(is);
				int polygon[][] = new int[vertexCount][2];
				for (int j = 0; j < vertexCount; j++)
				{
					polygon[j][0] = readCellX(is);
					polygon[j][1] = readCellZ(is);
				}
				short param1 = readShort(is);
				short param2 = readShort(is);
				short param3 = readShort(is);
				short param4 = readShort(is);
				byte mode = readByte(is);
				obj = new PolygonObject(this, polygon, param1, param2, param3, param4, mode);
				break;
			case 0x04: 
				
				byte type = readByte(is);
				int pCount = readUnsignedByte(is);
				int points2d[][] = new int[pCount][2];
				for (int j = 0; j < pCount; j++)
				{
					
					short x = readCellX(is);
					short z = readCellZ(is);
					
					// Turns a cell into the world coordinate of its center at 1024 units per cell,
					// so cell 3 becomes 3 * 1024 + 512 = 3584.
					points2d[j][0] = (x << 10) + 512;
					points2d[j][1] = (z << 10) + 512;
				}
				byte index = readByte(is);
				obj = new PathObject(this, points2d, type, index);
				break;
			case 0x05: 
			case 0x17: 
				
				// Bumper records start with a signed height byte followed by two cells.
				byte height = readByte(is);
				
				short x0 = readCellX(is);
				short z0 = readCellZ(is);
				short x1 = readCellX(is);
				short z1 = readCellZ(is);
				short index2 = -1;
				// Type 0x17 has one extra short field; type 0x05 passes -1 instead.
				if (objectType == 0x17)
				{
					index2 = readShort(is);
				}
				obj = new BumperObject(this, x0, z0, x1, z1, height, index2);
				break;
			// Mover record: type, one cell, two bytes and a target index byte.
			case 0x06: 
				
				byte type2 = readByte(is);
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				// The two extra bytes are sign-extended, because readByte returns a signed value.
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				index = readByte(is);
				obj = new MoverObject(this, points[0], type2, index);
				break;
			// Pillar record: one cell and two bytes.
			case 0x07: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				obj = new PillarObject(this, points[0]);
				break;
			// Lever record: one cell, one byte and four shorts, passed as two rows.
			case 0x08: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[1][0] = readShort(is);
				points[1][1] = readShort(is);
				points[1][2] = readShort(is);
				points[1][3] = readShort(is);
				obj = new LeverObject(this, points[0], points[1]);
				break;
			// Switch record: one cell, two bytes and a byte passed as opens.
			case 0x09: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				byte opens = readByte(is);
				obj = new SwitchObject(this, points[0], opens);
				break;
			// Door record: one cell, two bytes, then a time byte, an index byte and a type byte.
			case 0x0a: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				short time = readByte(is);
				index = readByte(is);
				byte type3 = readByte(is);
				obj = new DoorObject(this, points[0], type3, index);
				break;
			case 0x0c: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				points[1][0] = readShort(is);
				points[1][1] = readShort(is);
				points[1][2] = readShort(is);
				obj = new SpikeObject(this, points[0], points[1]);
				break;
			// Chest record: one cell and a short passed as time.
			case 0x0f: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				time = readShort(is);
				obj = new ChestObject(this, points[0], time);
				break;

			// Button record: one cell, a short, two bytes and a type, then three shorts in a
			// second row.
			case 0x10: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readShort(is);
				points[0][3] = readByte(is);
				points[0][4] = readByte(is);
				type3 = readByte(is);
				points[1][0] = readShort(is);
				points[1][1] = readShort(is);
				points[1][2] = readShort(is);
				obj = new ButtonObject(this, points[0], type3, points[1]);
				break;

			// Spring record: one cell, a height byte, a time short and a second height byte.
			case 0x11: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				height = readByte(is);
				time = readShort(is);
				byte height2 = readByte(is);
				obj = new SpringObject(this, points[0], height, height2, time);
				break;

			// The three gate types share the height, two posts, two flippers and speed. 0x12
			// appends a height, a third point and a delay; 0x16 appends one short; 0x30
			// appends nothing.
			case 0x12: 
			case 0x16: 
			case 0x30: 
				
				height = readByte(is);
				for (int n = 0; n < 2; n++)
				{
					points[n][0] = readCellX(is);
					points[n][1] = readCellZ(is);
					points[n][2] = readByte(is);
					points[n][3] = readByte(is);
				}
				for (int n = 0; n < 2; n++)
				{
					
					flippers[n][0] = readCellX(is);
					flippers[n][1] = readCellZ(is);
					flippers[n][2] = readShort(is);
					flippers[n][3] = readShort(is);
				}
				short speed = readShort(is);
				if (objectType == 0x12)
				{
					height2 = readByte(is);
					points[2][0] = readCellX(is);
					points[2][1] = readCellZ(is);
					points[2][2] = readShort(is);
					short delay = readShort(is);
					obj = new GateObject(this, height, points[0], points[1], flippers[0], flippers[1], speed, points[2],
							height2, delay);
				}
				else if (objectType == 0x16)
				{
					short extra = readShort(is);
					obj = new GateObject(this, height, points[0], points[1], flippers[0], flippers[1], speed, extra);
				}
				else
				{
					obj = new GateObject(this, height, points[0], points[1], flippers[0], flippers[1], speed);
				}
				break;
			// Turret record: one cell, a short, a byte and a short, all in one five-element row.
			case 0x13: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readShort(is);
				points[0][3] = readByte(is);
				points[0][4] = readShort(is);
				obj = new TurretObject(this, points[0]);
				break;

			// Fan record: one cell and a type byte.
			case 0x14: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				byte fanType = readByte(is);
				obj = new FanObject(this, points[0], fanType);
				break;

			// Cannon record: one cell and two shorts, then three bytes in a second row.
			case 0x15: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readShort(is);
				points[0][3] = readShort(is);
				points[1][0] = readByte(is);
				points[1][1] = readByte(is);
				points[1][2] = readByte(is);
				
				obj = new CannonObject(this, points[0], points[1]);
				break;

			// Coin record: one cell, two bytes and a time short.
			case 0x31: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				time = readShort(is);
				obj = new CoinObject(this, points[0], time);
				break;

			// Exit record. The object is both added to objects and kept in the exitObject field.
			case 0x32: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);
				short exitType = readShort(is);
				ExitObject exitObject;
				// The last constructor argument is 0 only for level 1 of world 1 and level 2 of
				// world 2, and 1 everywhere else.
				if (levelIndex == 1 && worldIndex == 1 || levelIndex == 2 && worldIndex == 2)
				{
					exitObject = new ExitObject(this, points[0], exitType, 0);
				}
				else
				{
					exitObject = new ExitObject(this, points[0], exitType, 1);
				}
				objects.addElement(exitObject);
				this.exitObject = exitObject;
				break;
			case 0x33: 
				
				points[0][0] = readCellX(is);
				points[0][1] = readCellZ(is);
				points[0][2] = readByte(is);
				points[0][3] = readByte(is);

				short enemyType = readShort(is);
				index2 = readShort(is);
				time = readShort(is);

				// The enemy record is read in full even when no enemy is created, so the stream
				// stays aligned in classic mode or with enemies off.
				if (!classicMode && enableEnemies)
				{
					objects.addElement(new EnemyObject(this, points[0], enemyType, index2, time));
				}
				break;
			
			}
			if (obj != null)
			{
				objects.addElement(obj);
			}

		}
		return true;
	}

	/**
	 * Map width and height come first because every later cell read depends on them. Then an
	 * unsigned count of id and value pairs follows. An id not listed below consumes no value
	 * bytes.
	 */
	private boolean loadParams(InputStream is)
	{
		mapWidth = readShort(is);
		mapHeight = readShort(is);
		int paramCount = readUnsignedByte(is);
		for (int i = 0; i < paramCount; i++)
		{
			// read param id and value and apply them
			byte paramId = readByte(is);
			switch (paramId)
			{
			case 0x00: 
				groundGravity = readShort(is);
				airGravity = readShort(is);
				break;
			case 0x01: 
				// The limit is stored in seconds and kept in milliseconds, also as the player's
				// energy. 90 becomes 90000.
				timeLimit = readShort(is) * 1000;
				player.energy = timeLimit;
				break;
			case 0x02: 
				dizzyFallHeight = readShort(is);
				breakFallHeight = readShort(is);
				break;
			case 0x03: 
				// Each axis is a full 32-bit value.
				cameraOffset[0] = readInt32(is);
				cameraOffset[1] = readInt32(is);
				cameraOffset[2] = readInt32(is);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				// Ids 4 to 13 fill stageParams in order, so id 7 goes to stageParams[3].
				stageParams[paramId - 4] = readInt32(is);
				break;
			case 20: 
				// Shifting left by 7 puts the limits in the scale of buildBatches corner
				// coordinates, so 5 becomes 640.
				bandLow = readShort(is) << 7;
				bandHigh = readShort(is) << 7;
				break;
			}
		}
		return true;
	}

	/**
	 * Each block has four corners, each a cell x, a cell z and a height, followed by a config byte
	 * and a params byte. Corner 0 is the lowest cell and corner 2 the opposite one, with corner 1
	 * along x and corner 3 along z. The block is split into one tile per cell, or a single shared
	 * tile if it is flat. The branch chosen depends on which corner heights are equal and on the
	 * split bits.
	 */
	private boolean loadTerrain(InputStream is, int[] min, int[] max)
	{
		// Scratch arrays that are overwritten for each block. heights is passed to every Tile
		// constructor.
		short points[][] = new short[4][3];
		int heights[] = new int[4];

		// The header count of faces gives the size of the tiles array, so it must be at least the
		// number of tiles the blocks expand into.
		blockCount = readShort(is);
		faceCount = readShort(is);
		tiles = new Tile[faceCount];
		// Reset so that it counts the tiles as they are created.
		faceCount = 0;
		// The bounds are set to extremes here. This method does not update them again.
		min[0] = 0xfffffff;
		min[1] = 0xfffffff;
		max[0] = -0xfffffff;
		max[1] = -0xfffffff;
		for (int i = 0; i < blockCount; i++)
		{
			for (int n = 0; n < 4; n++)
			{
				
				points[n][0] = readCellX(is);
				points[n][1] = readCellZ(is);
				
				points[n][2] = readShort(is);
			}

			// read configuration byte; the two low bits select a split diagonal
			byte config = readByte(is);
			// Tiles that are off the diagonal of a split block get this value, with both split
			// bits cleared.
			int unsplitConfig = config & ~3;

			// read extra terrain param
			byte params = readByte(is);

			// check if the block is split along a diagonal
			int splitDir = 0;
			if ((config & 1) == 1)
			{
				// diagonal from point 0 to point 2
				splitDir = 1;
			}
			else if ((config & 2) == 2)
			{
				// diagonal from point 1 to point 3
				splitDir = 2;
			}

			// create terrain elements by configuration type
			if (points[0][2] == points[1][2] && points[0][2] == points[2][2]
					&& points[0][2] == points[3][2])
			{

				// create single flat square terrain element

				// create every point at same height
				for (int l = 0; l < 4; l++)
				{
					// All four corners are level, so the whole block gets one tile.
					heights[l] = points[0][2];
				}

				// create rectangular terrain element
				tiles[faceCount] = new Tile(heights, config, params);

				// map it to all contained logical squares
				for (int col = points[0][0]; col < points[2][0]; col++)
				{
					// Every cell from corner 0 up to, but not including, corner 2 points to the
					// same Tile instance.
					for (int row = points[0][1]; row < points[2][1]; row++)
					{
						terrain.tileGrid[col][row] = tiles[faceCount];
					}
				}

				// count element and continue with next terrain
				faceCount++;
			}
			else if (points[0][2] == points[1][2] && points[2][2] == points[3][2])
			{

				// create flat vertical terrain (along z axis)

				// calculate height difference between side edges per logical square
				int heightPerSquare = (points[3][2] - points[0][2])
						/ (points[3][1] - points[0][1]);

				// create terrain element for every row
				for (int row = points[0][1]; row < points[3][1]; row++)
				{

					// calculate height for edge
					heights[0] = points[0][2] + heightPerSquare * (row - points[0][1]);
					// Corners 0 and 1 are on the near z edge of the row and corners 2 and 3 on its
					// far edge. With heights from 0 to 1024 over 4 rows the step is 256, so row 2
					// gets 512, 512, 768 and 768. Integer division drops any remainder.
					heights[1] = heights[0];
					heights[2] = heights[0] + heightPerSquare;
					heights[3] = heights[2];

					// create rectangular terrain element
					tiles[faceCount] = new Tile(heights, config, params);

					// map it to all contained logical squares
					for (int col = points[0][0]; col < points[1][0]; col++)
					{
						terrain.tileGrid[col][row] = tiles[faceCount];
					}

					// count element and continue with next row
					faceCount++;
				}
			}
			else if (points[0][2] == points[3][2] && points[1][2] == points[2][2])
			{

				// create horizontal terrain (along x axis)

				// calculate height difference between side edges per logical square
				int heightPerSquare = (points[1][2] - points[0][2])
						/ (points[1][0] - points[0][0]);

				// create terrain element for every column
				for (int col = points[0][0]; col < points[1][0]; col++)
				{

					// calculate height for edge
					heights[0] = points[0][2] + heightPerSquare * (col - points[0][0]);
					// In this case corners 0 and 3 share the near x edge and corners 1 and 2 the
					// far one, so each column is a ramp along x.
					heights[3] = heights[0];
					heights[1] = heights[0] + heightPerSquare;
					heights[2] = heights[1];

					// create rectangular terrain element
					tiles[faceCount] = new Tile(heights, config, params);

					// map it to all contained logical squares
					for (int row = points[0][1]; row < points[3][1]; row++)
					{
						terrain.tileGrid[col][row] = tiles[faceCount];
					}

					// count element and continue with next terrain
					faceCount++;
				}
			}
			else if (splitDir != 0)
			{

				// create diagonal rectangular terrain element by slicing two triangles

				// calculate height increment per square for every edge and the diagonal
				int spanCount = points[1][0] - points[0][0];
				// spanCount is taken from the x extent alone, and the same offsets are used for
				// rows, so the block is handled as square.
				int stepX;
				int stepZ;
				int farStepX;
				int farStepZ;
				int diagonalStep;
				int baseHeight;
				if (splitDir == 1)
				{
					// With split 1 the near triangle uses the steps 0 to 1 and 1 to 2, the far
					// triangle uses 3 to 2 and 0 to 3, and diagonalStep runs from corner 0 to
					// corner 2.
					stepX = (points[1][2] - points[0][2]) / spanCount;
					stepZ = (points[2][2] - points[1][2]) / spanCount;
					farStepX = (points[2][2] - points[3][2]) / spanCount;
					farStepZ = (points[3][2] - points[0][2]) / spanCount;
					diagonalStep = (points[2][2] - points[0][2]) / spanCount;
					baseHeight = points[0][2];
				}
				else
				{
					// With split 2 the near triangle uses 0 to 1 and 0 to 3, the far triangle uses
					// 3 to 2 and 1 to 2, and diagonalStep runs from corner 1 to corner 3.
					stepX = (points[1][2] - points[0][2]) / spanCount;
					stepZ = (points[3][2] - points[0][2]) / spanCount;
					farStepX = (points[2][2] - points[3][2]) / spanCount;
					farStepZ = (points[2][2] - points[1][2]) / spanCount;
					diagonalStep = (points[3][2] - points[1][2]) / spanCount;
					// Simplifies to p1 + p3 - p2, which is the height the far triangle's plane
					// would have at corner 0.
					baseHeight = points[2][2] - (points[2][2] - points[3][2]) - (points[2][2] - points[1][2]);
				}
				// After the decrement spanCount is the last offset. For a 4-cell block the split 2
				// diagonal cells are those where col plus row equals 3: (0,3), (1,2), (2,1) and
				// (3,0).
				spanCount--;

				// create terrain element for every column
				int colOffset = 0;
				for (int col = points[0][0]; col < points[2][0]; col++)
				{
					int rowOffset = 0;

					// create terrain element for every row
					for (int row = points[0][1]; row < points[2][1]; row++)
					{
						// Diagonal cells keep the config with the split bits set, and their
						// corners come from both triangle planes.
						if (splitDir == 1 && colOffset == rowOffset)
						{
							// create element on the split diagonal
							heights[0] = points[0][2] + colOffset * diagonalStep;
							// Corner 1 follows the near plane's x step and corner 3 the far
							// plane's z step, while corner 2 lies on the diagonal.
							heights[1] = heights[0] + stepX;
							heights[3] = heights[0] + farStepZ;
							heights[2] = heights[0] + diagonalStep;
							tiles[faceCount] = new Tile(heights, config, params);
						}
						else if (splitDir == 2 && colOffset + rowOffset == spanCount)
						{
							// create element on the split diagonal
							heights[3] = points[3][2] - colOffset * diagonalStep;
							// Starts from corner 3 and moves back along the anti-diagonal, one
							// diagonalStep per column.
							heights[0] = heights[3] - stepZ;
							heights[2] = heights[3] + farStepX;
							heights[1] = heights[3] - diagonalStep;
							tiles[faceCount] = new Tile(heights, config, params);
						}
						else if ((splitDir == 1 && rowOffset < colOffset)
								|| (splitDir == 2 && rowOffset < spanCount - colOffset))
						{
							// create element below split
							heights[0] = points[0][2] + colOffset * stepX + rowOffset * stepZ;
							// A plain quad on the near plane, which starts from corner 0's height.
							heights[1] = heights[0] + stepX;
							heights[3] = heights[0] + stepZ;
							heights[2] = heights[0] + stepX + stepZ;
							tiles[faceCount] = new Tile(heights, unsplitConfig, params);
						}
						else if ((splitDir == 1 && rowOffset > colOffset)
								|| (splitDir == 2 && rowOffset > spanCount - colOffset))
						{
							// create element above split
							heights[0] = baseHeight + colOffset * farStepX + rowOffset * farStepZ;
							// A plain quad on the far plane, which starts from baseHeight so that
							// it lines up with corners 2 and 3.
							heights[1] = heights[0] + farStepX;
							heights[3] = heights[0] + farStepZ;
							heights[2] = heights[0] + farStepX + farStepZ;
							tiles[faceCount] = new Tile(heights, unsplitConfig, params);
						}

						// map it to current logical square
						terrain.tileGrid[col][row] = tiles[faceCount];

						// count element and continue with next row
						faceCount++;
						// rowOffset restarts at 0 for each column and colOffset runs across the
						// block, which gives the cell's position inside the block.
						rowOffset++;
					}

					// continue with next column
					colOffset++;
				}
			}
			else
			{

				// create normal slope terrain element

				// calculate height for every point of edge
				int edgeHeightZ = (points[3][2] - points[0][2])
						/ (points[3][1] - points[0][1]);
				// Both slopes come from the block's edges. Corner 0 at 0, corner 1 at 400 over 4
				// columns and corner 3 at 200 over 2 rows give 100 per column and 100 per row, so
				// cell (2,1) starts at 300.
				int edgeHeightX = (points[1][2] - points[0][2])
						/ (points[1][0] - points[0][0]);

				// create rectangular terrain element for every logical square
				for (int col = points[0][0]; col < points[1][0]; col++)
				{
					for (int row = points[0][1]; row < points[3][1]; row++)
					{

						// create element
						heights[0] = points[0][2] + edgeHeightX * (col - points[0][0])
								+ edgeHeightZ * (row - points[0][1]);
						// Corner 2 adds both steps, so every cell lies on a single plane across
						// the block.
						heights[1] = heights[0] + edgeHeightX;
						heights[2] = heights[0] + edgeHeightX + edgeHeightZ;
						heights[3] = heights[0] + edgeHeightZ;
						tiles[faceCount] = new Tile(heights, config, params);

						// map it to current logical square
						terrain.tileGrid[col][row] = tiles[faceCount];

						// count element and continue with next square
						faceCount++;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The step numbers share one stream position, so step 0 and steps 10 to 50 must run once each
	 * in ascending order. Step 90 closes the stream. Any value that is not listed does nothing,
	 * which lets the caller pass intermediate progress values.
	 */
	public final void loadStep(int step)
	{
		switch (step)
		{
		case 0:
			// The file name comes from the same table entry as the figure and texture in step 60.
			dataStream = new DataInputStream(this.getClass().getResourceAsStream(
					"/res/" + AppMidlet.resourceTable[worldIndex][levelIndex] + ".dat"));
			break;
		case 10:
			loadParams(dataStream);
			break;
		case 20:
			loadTerrain(dataStream, new int[2], new int[2]);
			break;
		case 30:
			// Runs after the terrain is built and before the objects are read, using the band
			// limits from the parameters.
			terrain.setBounds(bandLow, bandHigh);
			break;
		case 40:
			loadObjects(dataStream);
			break;
		case 50:
			skipTrailer(dataStream);
			break;
		case 60:
			// Both focalLength and renderer must exist before steps 70 and 80 use them.
			focalLength = AppMidlet.widescreen ? 853 : 682;
			renderer = new Graphics3D();
			try
			{
				levelFigure = new Figure("/res/" + AppMidlet.resourceTable[worldIndex][levelIndex]
						+ ".mbac");
				levelTexture = null;
				try
				{

					// The level's own .bmp is optional. If it is missing, levelTexture stays null
					// and only level.bmp is bound to the figure.
					levelTexture = new Texture("/res/" + AppMidlet.resourceTable[worldIndex][levelIndex] + ".bmp", true);
				}
				catch (IOException ex2)
				{
				}

				// An IOException from the figure or from level.bmp skips all the texture setup
				// that follows.
				Texture logicTexture = new Texture("/res/level.bmp", true);
				if (levelTexture != null)
				{
					levelFigure.setTexture(new Texture[] { levelTexture, logicTexture });
				}
				else
				{
					levelFigure.setTexture(logicTexture);
				}
			}
			catch (IOException e)
			{
			}
			layout = new FigureLayout();
			break;
		case 70:
			centerX = AppMidlet.clipWidth / 2;
			centerY = AppMidlet.clipHeight / 2;
			viewTransform = new AffineTrans();
			eyePoint = new Vector3D();
			lookDirection = new Vector3D();
			upPoint = new Vector3D();

			frontLight = new Effect3D(new Light(new Vector3D(-10, 5, 12), 4096, 500), 0, true, null);
			ambientLight = new Effect3D(new Light(new Vector3D(-10, 5, 12), 4096, 1500), 0, true, null);
			sideLight = new Effect3D(new Light(new Vector3D(-10, 5, 12), 4096, 1200), 0, true, null);

			spriteLight = new Effect3D(new Light(new Vector3D(-10, -5, 20), 4096, 1024), 0, true, null);
			glowLight = new Effect3D(new Light(new Vector3D(-10, -5, 20), 4096, 2560), 0, true, null);
			rimLight = new Effect3D(new Light(new Vector3D(-10, -5, 20), 4096, 4096), 0, true, null);

			topBatches = new Vector();
			wallBatches = new Vector();

			aspectRatio = ((float) AppMidlet.clipWidth / AppMidlet.clipHeight);
			// Walks the map in 10-cell squares, with bounds that include mapWidth and mapHeight. A
			// 25-cell wide map gives batch columns starting at 0, 10 and 20.
			for (int row = 0; row <= mapHeight; row += BATCH_TILE_COUNT)
			{
				for (int col = 0; col <= mapWidth; col += BATCH_TILE_COUNT)
				{
					RenderBatch top = new RenderBatch();
					RenderBatch walls = new RenderBatch();

					

					buildBatches(col, row, BATCH_TILE_COUNT, BATCH_TILE_COUNT, stageParams, top, walls);
					// Empty batches are dropped, so the culling and render loops only see batches
					// that have geometry.
					if (!top.isEmpty())
					{
						top.getMaxDepth();
						top.finish();
						top.compact();
						topBatches.addElement(top);
					}
					if (!walls.isEmpty())
					{
						walls.getMaxDepth();
						walls.finish();
						walls.compact();
						wallBatches.addElement(walls);
					}

				}
			}


			break;
		case 80:
			// vertex, normal and colour data
			cubeVertices = new int[]
			{
				-33554431, 67504640, -128, -128, 0, 128, -128, 0, 128, 128, 0, -128, 128, 0, -128, -128, 384, 128, -128, 384, 128, 128, 384, -128, 128, 384, -128, -128, 0, 128, -128, 0, 128, -128, 384, -128, -128, 384, 128, -128, 0, 128, 128, 0, 128, 128, 384, 128, -128, 384, 128, 128, 0, -128, 128, 0, -128, 128, 384, 128, 128, 384, -128, 128, 0, -128, -128, 0, -128, -128, 384, -128, 128, 384, 0, 0, -4096, 0, 0, 4096, 0, -4096, 0, 4096, 0, 0, 0, 4096, 0, -4096, 0, 0, 0xff0000, 0xff0000, 0xff00, 0xff, 0xffff00, 0xff00ff
			};
			// The copy is taken before any other use of cubeVertices.
			cubeVerticesCopy = new int[cubeVertices.length];
			for (int i = 0; i < cubeVertices.length; i++)
			{
				cubeVerticesCopy[i] = cubeVertices[i];
			}
			
			// This needs layout, the batches and viewTransform from steps 60 and 70. With dt 0 and
			// empty history, it fills every smoothing sample with the current position.
			updateCamera(0);
			computeBackgroundOffset(eyeVector, targetVector);
			
			// loadFigures needs centerX, centerY and focalLength, which are set in the earlier
			// steps.
			loadFigures();
			initSlots();
			break;
		case 90:
			background = AppMidlet.loadImage("lbg.jpg");

			// Closing the stream ends the load; any step that reads the stream must come before
			// this.
			try
			{
				dataStream.close();
			}
			catch (IOException e)
			{
			}
			// Later loadStep calls that read the stream would now fail, so step 90 has to be the
			// last step.
			dataStream = null;
			break;
		}
	}

	/**
	 * Every call restores the time limit, returns the player to startPos, frees all effect slots
	 * and resets smoothing. Only a call with useTilt creates the timer.
	 */
	public final void begin(boolean useTilt)
	{
		if (useTilt)
		{
			createTimer();
			resetTilt();
		}

		player.energy = timeLimit;
		player.placeAt(startPos);
		initSlots();
		// The next updateCamera call refills the whole history with the current position instead
		// of averaging with positions from before the restart.
		resetSmoothing();
		initialized = true;
	}

	/**
	 * After this update no longer has a timer, so it zeroes tilt every frame.
	 */
	public final void dispose()
	{
		pause();
		releaseTimer();
	}

	/**
	 * timer.clear is only reached when a timer exists.
	 */
	public final void resetTilt()
	{
		tilt[0] = 0;
		tilt[1] = 0;
		tilt[2] = 0;
		if (timer != null)
		{
			timer.clear();
		}
	}

	/**
	 * cancel is a static call. tilt is zeroed so old offsets do not steer the player after a
	 * pause.
	 */
	public final void pause()
	{
		if (timer != null)
		{
			TaskTimer.cancel();
		}
		tilt[0] = 0;
		tilt[1] = 0;
		tilt[2] = 0;
	}

	/**
	 * Any Throwable leaves timer null, and steering quietly falls back to the keys.
	 */
	public final void createTimer()
	{
		try
		{
			timer = new TaskTimer();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Cancelling before clearing the reference means the static TaskTimer.cancel still runs while
	 * the reference exists.
	 */
	public final void releaseTimer()
	{
		if (timer != null)
		{
			TaskTimer.cancel();
		}
		timer = null;
	}

	/**
	 * Draws the tiled background, then inside the 3D bind the level figure, the player, objects in
	 * view, visible top batches, visible walls and effects. Visibility comes from the last
	 * updateCamera call. flush and release run in finally, so the Graphics is released even if a
	 * draw throws. The text overlays are drawn after that with plain 2D calls.
	 */
	public final void render(Graphics g, long t)
	{

		drawTiledBackground(g, background, backgroundX, backgroundY);
		try
		{
			renderer.bind(g);

			renderer.renderFigure(levelFigure, 0, 0, layout, sideLight);

			player.render(renderer);

			for (int i = 0; i < objects.size(); i++)
			{
				SceneObject obj = (SceneObject) objects.elementAt(i);
				if (obj != null && obj.isInView())
				{
					obj.render(renderer);
				}
			}

			for (int i = 0; i < topBatches.size(); i++)
			{
				RenderBatch top = (RenderBatch) topBatches.elementAt(i);
				if (top.visible)
				{
					for (int k = 0; k < top.commandLists.length; k++)
					{
						// Top batches use frontLight and walls use ambientLight. Both pass
						// levelTexture, which may be null when the level has no .bmp of its own.
						renderer.drawCommandList(levelTexture, 0, 0, layout, frontLight, top.commandLists[k]);
					}
				}
			}
			for (int i = 0; i < wallBatches.size(); i++)
			{
				RenderBatch walls = (RenderBatch) wallBatches.elementAt(i);
				if (walls.visible)
				{
					for (int k = 0; k < walls.commandLists.length; k++)
					{
						renderer.drawCommandList(levelTexture, 0, 0, layout, ambientLight, walls.commandLists[k]);
					}
				}
			}

			renderEffects(t);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			renderer.flush();
			renderer.release(g);
		}

		// render HUD elements over 3D scene
		drawMessages(g);
		drawSubtitle(g, (int)t);
	}
	/**
	 * Wraps each offset into the range from minus the tile size to 0, so the first tile starts at
	 * or left of the edge. With width 64, an offset of 70 gives 6 and then -58, and -70 gives -6,
	 * which is kept. The loops then tile copies until the clip area is covered.
	 */
	private static void drawTiledBackground(Graphics g, Image img, int ofsX, int ofsY)
	{
	    int startX = 0;
	    int startY = 0;

	    startX = (ofsX >= 0) ? (ofsX % img.getWidth()) : (ofsX % img.getWidth());
	    if (startX > 0)
	    {
	        startX -= img.getWidth();
	    }

	    startY = (ofsY >= 0) ? (ofsY % img.getHeight()) : (ofsY % img.getHeight());
	    if (startY > 0)
	    {
	        startY -= img.getHeight();
	    }

	    for (int y = startY; y < AppMidlet.clipHeight; y += img.getHeight())
	    {
	        for (int x = startX; x < AppMidlet.clipWidth; x += img.getWidth())
	        {
	            g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	        }
	    }
	}


	/**
	 * Covers a width by height square of cells, clipped to the map plus one row and column. For
	 * each tile it picks textures from stageParams, computes four outset corners and adds top
	 * geometry only where all of the corners have x minus z inside the band. Walls go into walls
	 * and surfaces into top.
	 */
	private void buildBatches(int startX, int startZ, int width, int height, int params[], RenderBatch top,
			RenderBatch walls)
	{
		int right = mapWidth + 1;
		int bottom = mapHeight + 1;
			// The band is widened by 20 on each side for the inside tests.
			int low = bandLow - 20;
			int high = bandHigh + 20;
			
		for (int testZ = startZ; (testZ <= bottom) && (testZ < (startZ + height)); testZ++)
		{
			for (int testX = startX; (testX <= right) && (testX < (startX + width)); testX++)
			{
				if (terrain.tileGrid[testX][testZ] == null)
				{
					continue;
				}
				
				Tile tile = terrain.tileGrid[testX][testZ];
				int evenTexture = params[0];
				int oddTexture = params[1];
				// Neither flag uses params 0 and 1, flag 0x40 alone uses 4 and 5, flag 0x80 alone
				// uses 6 and 7, and both flags use 8 and 9. Even or odd (x + z) then chooses
				// between the two, which gives a checkerboard.
				if ((tile.flags & 0x40) == 0x40 && (tile.flags & 0x80) == 0)
				{
					evenTexture = params[4];
					oddTexture = params[5];
				}
				else if ((tile.flags & 0x40) == 0 && (tile.flags & 0x80) == 0x80)
				{
					evenTexture = params[6];
					oddTexture = params[7];
				}
				else if ((tile.flags & 0x40) == 0x40 && (tile.flags & 0x80) == 0x80)
				{
					evenTexture = params[8];
					oddTexture = params[9];
				}
				// Corners in order are (x,z), (x+1,z), (x+1,z+1) and (x,z+1), shifted left 7, so
				// cell 2 starts at 256. The names diagStart and diagEnd refer to the third and
				// fourth corners.
				int startTileX = testX << 7;
				int startTileZ = testZ << 7;
				int endTileX = testX + 1 << 7;
				int endTileZ = testZ << 7;
				int diagStartX = testX + 1 << 7;
				int diagStartZ = testZ + 1 << 7;
				int diagEndX = testX << 7;
				int diagEndZ = testZ + 1 << 7;
				// Moves each corner 3 units outward, so neighbouring cells overlap by 6 units.
				int outset = 3;
				startTileX -= outset;
				startTileZ -= outset;
				endTileX += outset;
				endTileZ -= outset;
				diagStartX += outset;
				diagStartZ += outset;
				diagEndX -= outset;
				diagEndZ += outset;
				// When the whole tile is inside the band, mask 255 asks addWallEdges for all four
				// edges.
				if (quadInside(startTileX, startTileZ, endTileX, endTileZ, diagStartX, diagStartZ, diagEndX,
						diagEndZ, low, high))
				{
					addWallEdges(tile, testX, testZ, walls, (testX + testZ) % 2 == 0 ? params[2] : params[3], 255);
				}
				// Tiles without flag 0x10 get at most walls and no top surface.
				if ((tile.flags & 0x10) == 0)
				{
					continue;
				}
				// Split bit 0x1 cuts from corner 0 to corner 2 and bit 0x2 from corner 1 to corner
				// 3. Each triangle is kept only if its own three corners are in the band.
				if ((tile.flags & 0x3) != 0)
				{

					if ((tile.flags & 0x1) != 0)
					{
						if (triangleInside(startTileX, startTileZ, endTileX, endTileZ, diagStartX, diagStartZ,
								low, high))
						{
							Triangle upper = new Triangle();
							upper.v0[0] = startTileX;
							upper.v0[1] = startTileZ;
							// Heights are scaled down by 8 and normals up by 4 on the way into
							// render geometry. The same scaling is applied to every triangle and
							// quad in this method.
							upper.v0[2] = tile.heights[0] >> 3;
							upper.v1[0] = endTileX;
							upper.v1[1] = endTileZ;
							upper.v1[2] = tile.heights[1] >> 3;
							upper.v2[0] = diagStartX;
							upper.v2[1] = diagStartZ;
							upper.v2[2] = tile.heights[2] >> 3;
							upper.normal[0] = tile.normals[0][0] << 2;
							upper.normal[1] = tile.normals[0][1] << 2;
							upper.normal[2] = tile.normals[0][2] << 2;
							upper.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
							top.add(upper);
						}
						if (triangleInside(startTileX, startTileZ, diagStartX, diagStartZ, diagEndX, diagEndZ,
								low, high))
						{
							Triangle lower = new Triangle();
							lower.v0[0] = startTileX;
							lower.v0[1] = startTileZ;
							lower.v0[2] = tile.heights[0] >> 3;
							lower.v1[0] = diagStartX;
							lower.v1[1] = diagStartZ;
							lower.v1[2] = tile.heights[2] >> 3;
							lower.v2[0] = diagEndX;
							lower.v2[1] = diagEndZ;
							lower.v2[2] = tile.heights[3] >> 3;
							// In a split tile the second triangle takes the tile's second normal.
							lower.normal[0] = tile.normals[1][0] << 2;
							lower.normal[1] = tile.normals[1][1] << 2;
							lower.normal[2] = tile.normals[1][2] << 2;
							lower.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
							top.add(lower);
						}

						if ((tile.flags & 0x20) != 0)
						{
							
							
							// If both ends of the diagonal lie within 20 of bandLow, the diagonal
							// is on the band edge. It gets a 75-deep strip facing direction 6, and
							// edge mask 3 adds the walls along edges 0 to 1 and 1 to 2.
							if (isNear(startTileX, startTileZ, bandLow, 20)
									&& isNear(diagStartX, diagStartZ, bandLow, 20))
							{
								addStrip(walls, startTileX, startTileZ, tile.heights[0] >> 3, diagStartX, diagStartZ,
										tile.heights[2] >> 3, 75, 75, faceDirections[6],
										(testX + testZ) % 2 == 0 ? params[6] : params[7]);
								addWallEdges(tile, testX, testZ, walls, (testX + testZ) % 2 == 0 ? params[2]
										: params[3], 3);
							}
							else if (isNear(startTileX, startTileZ, bandHigh, 10)
									&& isNear(diagStartX, diagStartZ, bandHigh, 10))
							{
								addStrip(walls, startTileX, startTileZ, tile.heights[0] >> 3, diagStartX, diagStartZ,
										tile.heights[2] >> 3, 75, 75, faceDirections[4],
										(testX + testZ) % 2 == 0 ? params[6] : params[7]);
								addWallEdges(tile, testX, testZ, walls, (testX + testZ) % 2 == 0 ? params[2]
										: params[3], 12);
							}

						}
					}
					if ((tile.flags & 0x2) != 0)
					{
						// With split 0x2 the triangles share the edge from corner 3 to corner 1,
						// that is diagEnd to endTile.
						if (triangleInside(diagEndX, diagEndZ, startTileX, startTileZ, endTileX, endTileZ,
								low, high))
						{
							Triangle upper = new Triangle();
							upper.v0[0] = diagEndX;
							upper.v0[1] = diagEndZ;
							upper.v0[2] = tile.heights[3] >> 3;
							upper.v1[0] = startTileX;
							upper.v1[1] = startTileZ;
							upper.v1[2] = tile.heights[0] >> 3;
							upper.v2[0] = endTileX;
							upper.v2[1] = endTileZ;
							upper.v2[2] = tile.heights[1] >> 3;
							upper.normal[0] = tile.normals[0][0] << 2;
							upper.normal[1] = tile.normals[0][1] << 2;
							upper.normal[2] = tile.normals[0][2] << 2;
							upper.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
							top.add(upper);
						}
						if (triangleInside(diagEndX, diagEndZ, endTileX, endTileZ, diagStartX, diagStartZ,
								low, high))
						{
							Triangle lower = new Triangle();
							lower.v0[0] = diagEndX;
							lower.v0[1] = diagEndZ;
							lower.v0[2] = tile.heights[3] >> 3;
							lower.v1[0] = endTileX;
							lower.v1[1] = endTileZ;
							lower.v1[2] = tile.heights[1] >> 3;
							lower.v2[0] = diagStartX;
							lower.v2[1] = diagStartZ;
							lower.v2[2] = tile.heights[2] >> 3;
							lower.normal[0] = tile.normals[1][0] << 2;
							lower.normal[1] = tile.normals[1][1] << 2;
							lower.normal[2] = tile.normals[1][2] << 2;
							lower.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
							top.add(lower);
						}
					}
				}
				else if (quadInside(startTileX, startTileZ, endTileX, endTileZ, diagStartX, diagStartZ, diagEndX,
						diagEndZ, low, high))
				{
					// An unsplit tile that is fully inside the band becomes one quad with the
					// tile's first normal.
					Quad upper = new Quad();
					upper.v0[0] = startTileX;
					upper.v0[1] = startTileZ;
					upper.v0[2] = tile.heights[0] >> 3;
					upper.v1[0] = endTileX;
					upper.v1[1] = endTileZ;
					upper.v1[2] = tile.heights[1] >> 3;
					upper.v2[0] = diagStartX;
					upper.v2[1] = diagStartZ;
					upper.v2[2] = tile.heights[2] >> 3;
					upper.v3[0] = diagEndX;
					upper.v3[1] = diagEndZ;
					upper.v3[2] = tile.heights[3] >> 3;
					upper.normal[0] = tile.normals[0][0] << 2;
					upper.normal[1] = tile.normals[0][1] << 2;
					upper.normal[2] = tile.normals[0][2] << 2;
					upper.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
					top.add(upper);
				}
				else
				{
					// A tile that is only partly inside falls back to two triangles split from
					// corner 0 to corner 2. Each one is kept only if it is inside.
					if (triangleInside(startTileX, startTileZ, endTileX, endTileZ, diagStartX, diagStartZ,
							low, high))
					{
						Triangle upper = new Triangle();
						upper.v0[0] = startTileX;
						upper.v0[1] = startTileZ;
						upper.v0[2] = tile.heights[0] >> 3;
						upper.v1[0] = endTileX;
						upper.v1[1] = endTileZ;
						upper.v1[2] = tile.heights[1] >> 3;
						upper.v2[0] = diagStartX;
						upper.v2[1] = diagStartZ;
						upper.v2[2] = tile.heights[2] >> 3;
						upper.normal[0] = tile.normals[0][0] << 2;
						upper.normal[1] = tile.normals[0][1] << 2;
						upper.normal[2] = tile.normals[0][2] << 2;
						upper.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
						top.add(upper);
					}
					if (triangleInside(startTileX, startTileZ, diagStartX, diagStartZ, diagEndX, diagEndZ,
							low, high))
					{
						Triangle lower = new Triangle();
						lower.v0[0] = startTileX;
						lower.v0[1] = startTileZ;
						lower.v0[2] = tile.heights[0] >> 3;
						lower.v1[0] = diagStartX;
						lower.v1[1] = diagStartZ;
						lower.v1[2] = tile.heights[2] >> 3;
						lower.v2[0] = diagEndX;
						lower.v2[1] = diagEndZ;
						lower.v2[2] = tile.heights[3] >> 3;
						// Both triangles of an unsplit tile use the same first normal.
						lower.normal[0] = tile.normals[0][0] << 2;
						lower.normal[1] = tile.normals[0][1] << 2;
						lower.normal[2] = tile.normals[0][2] << 2;
						lower.textureIndex = (testX + testZ) % 2 == 0 ? evenTexture : oddTexture;
						top.add(lower);
					}
					if ((tile.flags & 0x20) != 0)
					{
						
						if (isNear(startTileX, startTileZ, bandLow, 20)
								&& isNear(diagStartX, diagStartZ, bandLow, 20))
						{
							addStrip(walls, startTileX, startTileZ, tile.heights[0] >> 3, diagStartX, diagStartZ,
									tile.heights[2] >> 3, 75, 75, faceDirections[6],
									(testX + testZ) % 2 == 0 ? params[6] : params[7]);
							addWallEdges(tile, testX, testZ, walls, (testX + testZ) % 2 == 0 ? params[2] : params[3],
									3);
						}
						else if (isNear(startTileX, startTileZ, bandHigh, 20)
								&& isNear(diagStartX, diagStartZ, bandHigh, 20))
						{
							addStrip(walls, startTileX, startTileZ, tile.heights[0] >> 3, diagStartX, diagStartZ,
									tile.heights[2] >> 3, 75, 75, faceDirections[4],
									(testX + testZ) % 2 == 0 ? params[6] : params[7]);
							addWallEdges(tile, testX, testZ, walls, (testX + testZ) % 2 == 0 ? params[2] : params[3],
									12);
						}

					}
				}
			}
		}
	}

	/**
	 * Only tiles with flag 0x20 get walls. Mask bits pick the edges: 0x1 is corners 0 to 1 against
	 * the tile at z-1, 0x2 is 1 to 2 against x+1, 0x4 is 2 to 3 against z+1, and 0x8 is 3 to 0
	 * against x-1. Each edge's drop is measured against the neighbour's touching corners. The grid
	 * lookups need the neighbour indices to be inside tileGrid.
	 */
	private void addWallEdges(Tile tile, int mapX, int mapZ, RenderBatch walls, int texIdx, int edges)
	{
		if ((tile.flags & 0x20) == 0)
		{
			return;
		}
		
		if ((edges & 0x1) != 0)
		{
			short leftUp = tile.heights[0];
			short rightUp = tile.heights[1];
			Tile leftNeighbor;
			// The neighbour's corners 3 and 2 touch this tile's corners 0 and 1.
			if ((leftNeighbor = terrain.tileGrid[mapX][mapZ - 1]) != null)
			{
				short leftDown = leftNeighbor.heights[3];
				short rightDown = leftNeighbor.heights[2];
				int leftDiff = leftUp - leftDown;
				int rightDiff = rightUp - rightDown;
				int off = 0;
				int sizeFar = 5;
				int sizeNear = 5;
				int z = mapZ << 7;
				// A drop above 3072 at both ends and a drop above 1 at both ends both produce a
				// full strip whose depth is the drop divided by 8, plus 5. For example, 800 above
				// the neighbour gives 105.
				if (leftDiff > 3072 && rightDiff > 3072)
				{
					addStrip(walls, (mapX << 7) - off, z, leftUp >> 3, (mapX + 1 << 7) + off, z, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[0], texIdx);
				}
				else if (leftDiff > 1 && rightDiff > 1)
				{
					addStrip(walls, (mapX << 7) - off, z, leftUp >> 3, (mapX + 1 << 7) + off, z, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[0], texIdx);
				}
				else if (leftDiff > 1)
				{
					// Only one end drops, so the wall is a single triangle. If neither end drops
					// by more than 1, nothing is added.
					addTriangle(walls, (mapX << 7) - off, z, (leftUp >> 3) + sizeFar, (mapX << 7) - off, z,
							(leftDown >> 3) + sizeFar, (mapX + 1 << 7) + off, z, (rightUp >> 3) + sizeNear,
							faceDirections[0], texIdx);
				}
				else if (rightDiff > 1)
				{
					addTriangle(walls, (mapX << 7) - off, z, (leftUp >> 3) + sizeFar, (mapX + 1 << 7) + off, z,
							(rightDown >> 3) + sizeFar, (mapX + 1 << 7) + off, z, (rightUp >> 3) + sizeNear,
							faceDirections[0], texIdx);
				}
			}
			else
			{
				// With no neighbour the edge gets a fixed strip 75 units deep.
				addStrip(walls, (mapX << 7), mapZ << 7, leftUp >> 3, (mapX + 1 << 7), mapZ << 7, rightUp >> 3, 75,
						75, faceDirections[0], texIdx);
			}
		}
		
		if ((edges & 0x2) != 0)
		{
			short leftUp = tile.heights[1];
			short rightUp = tile.heights[2];
			Tile rightNeighbor;
			// The neighbour's corners 0 and 3 touch this tile's corners 1 and 2.
			if ((rightNeighbor = terrain.tileGrid[mapX + 1][mapZ]) != null)
			{
				short leftDown = rightNeighbor.heights[0];
				short rightDown = rightNeighbor.heights[3];
				int leftDiff = leftUp - leftDown;
				int rightDiff = rightUp - rightDown;
				int off = 0;
				int sizeNear = 5;
				int sizeFar = 5;
				int x = mapX + 1 << 7;
				if (leftDiff > 3072 && rightDiff > 3072)
				{
					addStrip(walls, x, (mapZ << 7) - off, leftUp >> 3, x, (mapZ + 1 << 7) + off, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[1], texIdx);
				}
				else if (leftDiff > 1 && rightDiff > 1)
				{
					addStrip(walls, x, (mapZ << 7) - off, leftUp >> 3, x, (mapZ + 1 << 7) + off, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[1], texIdx);
				}
				else if (leftDiff > 1)
				{
					addTriangle(walls, x, (mapZ << 7) - off, (leftUp >> 3) + sizeFar, x, (mapZ << 7) - off,
							(leftDown >> 3) + sizeFar, x, (mapZ + 1 << 7) + off, (rightUp >> 3) + sizeNear,
							faceDirections[1], texIdx);
				}
				else if (rightDiff > 1)
				{
					addTriangle(walls, x, (mapZ << 7) - off, (leftUp >> 3) + sizeFar, x, (mapZ + 1 << 7) + off,
							(rightDown >> 3) + sizeFar, x, (mapZ + 1 << 7) + off, (rightUp >> 3) + sizeNear,
							faceDirections[1], texIdx);
				}
			}
			else
			{
				addStrip(walls, mapX + 1 << 7, (mapZ << 7), leftUp >> 3, mapX + 1 << 7, (mapZ + 1 << 7), rightUp >> 3,
						75, 75, faceDirections[1], texIdx);
			}
		}
		// process outer edge between points 2-3
		if ((edges & 0x4) != 0)
		{
			short leftUp = tile.heights[2];
			short rightUp = tile.heights[3];
			Tile nextNeighbor;
			// The neighbour's corners 1 and 0 touch this tile's corners 2 and 3.
			if ((nextNeighbor = terrain.tileGrid[mapX][mapZ + 1]) != null)
			{
				short leftDown = nextNeighbor.heights[1];
				short rightDown = nextNeighbor.heights[0];
				int leftDiff = leftUp - leftDown;
				int rightDiff = rightUp - rightDown;
				int off = 0;
				int sizeFar = 5;
				int sizeNear = 5;
				int z = mapZ + 1 << 7;
				if (leftDiff > 3072 && rightDiff > 3072)
				{
					addStrip(walls, (mapX + 1 << 7) + off, z, leftUp >> 3, (mapX << 7) - off, z, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[2], texIdx);
				}
				else if (leftDiff > 1 && rightDiff > 1)
				{
					addStrip(walls, (mapX + 1 << 7) + off, z, leftUp >> 3, (mapX << 7) - off, z, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[2], texIdx);
				}
				else if (leftDiff > 1)
				{
					addTriangle(walls, (mapX + 1 << 7) + off, z, (leftUp >> 3) + sizeFar, (mapX + 1 << 7) + off,
							z, (leftDown >> 3) + sizeFar, (mapX << 7) - off, z, (rightUp >> 3) + sizeNear,
							faceDirections[2], texIdx);
				}
				else if (rightDiff > 1)
				{
					addTriangle(walls, (mapX + 1 << 7) + off, z, (leftUp >> 3) + sizeFar, (mapX << 7) - off, z,
							(rightDown >> 3) + sizeFar, (mapX << 7) - off, z, (rightUp >> 3) + sizeNear,
							faceDirections[2], texIdx);
				}
			}
			else
			{
				addStrip(walls, (mapX + 1 << 7), (mapZ + 1 << 7), leftUp >> 3, (mapX << 7), (mapZ + 1 << 7),
						rightUp >> 3, 75, 75, faceDirections[2], texIdx);
			}
		}
		if ((edges & 0x8) != 0)
		{
			short leftUp = tile.heights[3];
			short rightUp = tile.heights[0];
			Tile previousNeighbor;
			// The neighbour's corners 2 and 1 touch this tile's corners 3 and 0.
			if ((previousNeighbor = terrain.tileGrid[mapX - 1][mapZ]) != null)
			{
				short leftDown = previousNeighbor.heights[2];
				short rightDown = previousNeighbor.heights[1];
				int leftDiff = leftUp - leftDown;
				int rightDiff = rightUp - rightDown;
				int off = 0;
				int sizeNear = 5;
				int sizeFar = 5;
				int x = mapX << 7;
				if (leftDiff > 3072 && rightDiff > 3072)
				{
					addStrip(walls, x, (mapZ + 1 << 7) + off, leftUp >> 3, x, (mapZ << 7) - off, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[3], texIdx);
				}
				else if (leftDiff > 1 && rightDiff > 1)
				{
					addStrip(walls, x, (mapZ + 1 << 7) + off, leftUp >> 3, x, (mapZ << 7) - off, rightUp >> 3,
							(leftDiff >> 3) + sizeFar, (rightDiff >> 3) + sizeNear, faceDirections[3], texIdx);
				}
				else if (leftDiff > 1)
				{
					addTriangle(walls, x, (mapZ + 1 << 7) + off, (leftUp >> 3) + sizeFar, x,
							(mapZ + 1 << 7) + off, (leftDown >> 3) + sizeFar, x, (mapZ << 7) - off,
							(rightUp >> 3) + sizeNear, faceDirections[3], texIdx);
				}
				else if (rightDiff > 1)
				{
					addTriangle(walls, x, (mapZ + 1 << 7) + off, (leftUp >> 3) + sizeFar, x, (mapZ << 7) - off,
							(rightDown >> 3) + sizeFar, x, (mapZ << 7) - off, (rightUp >> 3) + sizeNear,
							faceDirections[3], texIdx);
				}
			}
			else
			{
				addStrip(walls, (mapX << 7), (mapZ + 1 << 7), leftUp >> 3, (mapX << 7), (mapZ << 7), rightUp >> 3,
						75, 75, faceDirections[3], texIdx);
			}
		}
	}

	/**
	 * Builds a vertical wall between two top points as 100-unit tall quads down to the shallower
	 * depth, then one last quad to each end's own depth. With depths 250 and 180, one quad covers
	 * 0 to -100 and the last quad runs from -100 down to -250 on the left and -180 on the right.
	 * With a depth of 100 or less, only the last quad is added.
	 */
	private static void addStrip(RenderBatch walls, int p0x, int p0z, int p0y, int p1x, int p1z, int p1y, int leftDepth,
			int rightDepth, int normal[], int texIdx)
	{
		int leftTop = p0y;
		int rightTop = p1y;
		int leftBottom = p0y;
		int rightBottom = p1y;
		for (int i = 100; i < Math.min(leftDepth, rightDepth); i += 100)
		{
			leftTop = leftBottom;
			rightTop = rightBottom;
			leftBottom = leftTop - 100;
			rightBottom = rightTop - 100;
			Quad side = new Quad();
			side.v0[0] = p0x;
			side.v0[1] = p0z;
			side.v0[2] = leftTop;
			side.v1[0] = p0x;
			side.v1[1] = p0z;
			side.v1[2] = leftBottom;
			side.v2[0] = p1x;
			side.v2[1] = p1z;
			side.v2[2] = rightBottom;
			side.v3[0] = p1x;
			side.v3[1] = p1z;
			side.v3[2] = rightTop;
			side.normal[0] = normal[0];
			side.normal[1] = normal[1];
			side.normal[2] = normal[2];
			side.textureIndex = texIdx;
			walls.add(side);
		}
		// leftTop and rightTop are the bottom of the last full band, or the original tops if the
		// loop did not run.
		Quad side = new Quad();
		side.v0[0] = p0x;
		side.v0[1] = p0z;
		side.v0[2] = leftTop;
		side.v1[0] = p0x;
		side.v1[1] = p0z;
		side.v1[2] = p0y - leftDepth;
		side.v2[0] = p1x;
		side.v2[1] = p1z;
		side.v2[2] = p1y - rightDepth;
		side.v3[0] = p1x;
		side.v3[1] = p1z;
		side.v3[2] = rightTop;
		side.normal[0] = normal[0];
		side.normal[1] = normal[1];
		side.normal[2] = normal[2];
		side.textureIndex = texIdx;
		walls.add(side);
	}

	/**
	 * Adds one wall triangle with a shared normal. code is stored as the texture index.
	 */
	private static void addTriangle(RenderBatch walls, int aX, int aZ, int aY, int bX, int bZ, int bY, int cX, int cZ,
			int cY, int normal[], int code)
	{
	     Triangle side = new Triangle();
	     side.v0[0] = aX;
	     side.v0[1] = aZ;
	     side.v0[2] = aY;
	     side.v1[0] = bX;
	     side.v1[1] = bZ;
	     side.v1[2] = bY;
	     side.v2[0] = cX;
	     side.v2[1] = cZ;
	     side.v2[2] = cY;
	     side.normal[0] = normal[0];
	     side.normal[1] = normal[1];
	     side.normal[2] = normal[2];
	     side.textureIndex = code;
	     walls.add(side);
	     
	}

	/**
	 * True only when all three corners pass inRange, so a triangle that crosses either band limit
	 * is dropped.
	 */
	private boolean triangleInside(int x0, int z0, int x1, int z1, int x2, int z2, int low, int high)
	{
		if (inRange(x0, z0, low, high) && inRange(x1, z1, low, high) && inRange(x2, z2, low, high))
		{
			return true;
		}
		return false;
	}

	/**
	 * Same rule as triangleInside, applied to four corners.
	 */
	private boolean quadInside(int x0, int z0, int x1, int z1, int x2, int z2, int x3, int z3, int low, int high)
	{
		if (inRange(x0, z0, low, high) && inRange(x1, z1, low, high) && inRange(x2, z2, low, high) && inRange(x3, z3, low, high))
		{
			return true;
		}
		return false;
	}

	/**
	 * Tests the diagonal coordinate x minus z with strict limits on both sides. The point (640,
	 * 128) gives 512.
	 */
	private static boolean inRange(int x, int z, int low, int high)
	{
		int s = x - z;
		return (s > low) && (s < high);
	}

	/**
	 * True when x minus z lies strictly within tolerance of bound. With bound 640 and tolerance
	 * 20, values 621 to 659 pass.
	 */
	private static boolean isNear(int x, int z, int bound, int tolerance)
	{
        
		int s = x - z;
		return (bound - tolerance < s) && (s < bound + tolerance);
	}

	/**
	 * The message is stamped with the last update time and centered horizontally. Its y is only a
	 * placeholder until updateMessages computes it from the age.
	 */
	public final void addMessage(String s)
	{
		Object[] message = new Object[5];
		message[textSlot] = s;
		message[xSlot] = new Integer(AppMidlet.clipWidth >> 1);
		message[targetYSlot] = new Integer((AppMidlet.clipHeight >> 1) - 20);
		message[ySlot] = new Integer(0);
		message[timeSlot] = new Integer((int) time);

		messages.addElement(message);
	}

	/**
	 * y is the target minus the age times scrollSpeed over 1000, so a message aimed at 140 is at
	 * 40 after 500 ms. i only advances when nothing is removed, so the element that shifts into
	 * slot i is not skipped.
	 */
	private void updateMessages(long time)
	{
		for (int i = 0; i < messages.size();)
		{
			Object[] message = (Object[]) messages.elementAt(i);
			int targetY = ((Integer) message[targetYSlot]).intValue();
			int start = ((Integer) message[timeSlot]).intValue();
			int dt = (int) (time - start);
			int ny = targetY - dt * scrollSpeed / 1000;
			// A message is removed once it is more than one font height plus 5 pixels above the
			// top.
			if (ny < -(AppMidlet.fonts[0].getHeight() + 5))
			{
				messages.removeElementAt(i);
			}
			else
			{
				message[ySlot] = new Integer(ny);
				i++;
			}
		}
	}

	private void drawMessages(Graphics g)
	{
		for (int i = 0; i < messages.size(); i++)
		{
			Object[] message = (Object[]) messages.elementAt(i);
			int x = ((Integer) message[xSlot]).intValue();
			int y = ((Integer) message[ySlot]).intValue();

			g.setFont(AppMidlet.fonts[0]);
			g.setColor(0);
			// A black copy offset one pixel right and up is drawn first as a shadow, then the
			// white text over it.
			g.drawString((String) message[textSlot], x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString((String) message[textSlot], x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void setMessage(int id)
	{
		// Subtitles are taken from Strings.texts starting at index 105.
		message = Strings.texts[105 + id];
		messageStart = (int) time;
		// Direction comes from Strings.texts[0]: "yes" in any case means right to left.
		rightToLeft = Strings.texts[0].equalsIgnoreCase("yes");
		// The scroll distance is the text width plus the screen width, so the text enters at one
		// edge and leaves completely at the other.
		messageLength = AppMidlet.textWidth(0, message) + AppMidlet.clipWidth;
	}

	private void drawSubtitle(Graphics g, int time)
	{

		int x = -1;
		// Progress is subtitleSpeed, 100 pixels per second. With a 100-pixel screen and 80-pixel text
		// the length is 180, so it lasts 1.8 s. A negative messageStart means no message.
		if (messageStart >= 0 && (x = (time - messageStart) * subtitleSpeed / 1000) > messageLength)
		{
			x = -1;
		}
		if (x != -1)
		{

			// When rightToLeft is true, x starts at the right edge and decreases. Otherwise it
			// starts at minus the text width and increases.
			if (rightToLeft)
			{
				x = AppMidlet.clipWidth - x;
			}
			else
			{
				x = x - (messageLength - AppMidlet.clipWidth);
				
			}

			g.setFont(AppMidlet.fonts[0]);
			g.setColor(0);
			// Shadow first, then white text, both bottom-aligned hudOffset pixels above the bottom
			// edge.
			g.drawString(message, x + 1, AppMidlet.clipHeight - hudOffset - 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString(message, x, AppMidlet.clipHeight - hudOffset,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Returns false until begin has run, and true after that. Simulation is skipped when dt is 0,
	 * but the camera, the background offset and the messages still update. Exceptions from
	 * steering or ticking are swallowed, so the camera and the end checks still run that frame.
	 */
	public final boolean update(boolean keys[], long oldTime, long newTime)
	{
		time = newTime;
		if (!initialized)
			return false;


		// tilt is filled only when a timer exists; otherwise it is zeroed and steering uses
		// the keys.
		if (timer != null)
		{
			TaskTimer.getTilt(tilt);
		}
		else
		{
			tilt[0] = 0;
			tilt[1] = 0;
			tilt[2] = 0;
		}

		int dt = (int) (newTime - oldTime);

		// A 250 ms stall is simulated as 100 ms, which limits how far anything moves in one step.
		if (dt > 100)
		{
			dt = 100;
		}
  
		// Truncated to int and passed to the player and every object as the current time.
		int now = (int) newTime;
		if (dt != 0)
		{
			try
			{				
				// A frozen player gets no steering but still advances.
				if (!player.frozen) 
				{
					steerPlayer(player, keys, tilt, timer != null, dt);
				}
				player.advance(dt, now);
				// The player is ticked above, so any Player2 in objects is skipped here to avoid
				// advancing it twice.
				for (int i = 0; i < objects.size(); i++)
				{
					SceneObject obj = (SceneObject) objects.elementAt(i);
					// skip the player and null elements
					if ((obj != null) && (!(obj instanceof Player2)))
					{
						// update object; if it returns false, drop it
						if (!obj.tick(dt, now))
						{
							// Writing null keeps the indices stable for this loop and for the
							// render and camera loops.
							objects.setElementAt(null, i);
						}
					}
				}
			}
			catch (Exception ex)
			{

			}

		}
		updateCamera(dt);
		computeBackgroundOffset(eyeVector, targetVector);
		updateMessages(newTime);
		// Both checks run on the same frame, so reaching the goal with no time left fires both
		// callbacks and disposes twice.
		if (player.reachedGoal())
		{
			callback.onGoalReached();
			dispose();
		}
		if (getTimeLeft() <= 0)
		{
			callback.onTimeUp(5);
			dispose();
		}
		return true;
	}

	private void resetSmoothing()
	{
		smoothIndex = -1;
	}

	/**
	 * Averages the newest sample with older ones, going back only while the total dt stays at or
	 * below 500 ms, and with 20 samples at most. At 50 ms frames that is 10 samples. At 20 ms
	 * frames all 20 are used, covering 400 ms. Samples with dt 0 always fit. Division truncates
	 * toward zero.
	 */
	private void smoothPosition(int dt, int px, int py, int pz, int[] out)
	{
		// A reset or the very first call copies the current sample into every slot, so the first
		// average equals the current position.
		if (smoothIndex == -1)
		{
			// Fill the whole ring history with this one position and dt
			for (int i = 0; i < SMOOTH_HISTORY_SIZE; i++)
			{
				smoothHistory[i][0] = px;
				smoothHistory[i][1] = py;
				smoothHistory[i][2] = pz;
				smoothHistory[i][3] = dt;
			}
			smoothIndex = 0;
		}

		// Write the current position into the ring
		smoothHistory[smoothIndex][0] = px;
		smoothHistory[smoothIndex][1] = py;
		smoothHistory[smoothIndex][2] = pz;
		smoothHistory[smoothIndex][3] = dt;

		// Smoothed coordinates: start with the current value
		out[0] = px;
		out[1] = py;
		out[2] = pz;

		int totalTime = dt;   // total time of all samples used
		int count = 1;        // the current sample is included

		// Walk back through the ring until the time threshold would be exceeded
		int idx = smoothIndex;
		// Walks backwards from the newest sample and stops after a full lap or at the time limit.
		while (true)
		{
			int prev = prevIndex(idx);
			if (prev == smoothIndex)
			{
				// went through the whole buffer
				break;
			}
			// stop if adding the next sample would exceed the threshold
			if (totalTime + smoothHistory[prev][3] > HISTORY_TIME_THRESHOLD_MS)
			{
				break;
			}
			// add the position from the buffer to the sum
			out[0] += smoothHistory[prev][0];
			out[1] += smoothHistory[prev][1];
			out[2] += smoothHistory[prev][2];
			totalTime += smoothHistory[prev][3];
			count++;
			idx = prev;
		}

		// Divide the sum by the number of samples to get the average coordinates
		out[0] /= count;
		// count is always at least 1, because the current sample is included.
		out[1] /= count;
		out[2] /= count;

		// Move on to the next position in the ring
		smoothIndex = nextIndex(smoothIndex);
	}

	private void updateCamera(int dt)
	{
		// Player coordinates are shifted right 3 into render units. z is lowered by 512 before the
		// shift.
		int playerX = player.position[0] >> 3;
		int playerY = player.position[1] >> 3;
		int playerZ = player.position[2] - 512 >> 3;

		// lookDirection serves first as scratch space for the speed offset. unit() scales
		// cameraOffset to a 4096-length vector. At speed 8000 or above, a 4096 component becomes
		// 4096 / 12 = 341.
		lookDirection.set(cameraOffset[0], cameraOffset[1], cameraOffset[2]);
		lookDirection.unit();
		// Speed is capped at 8000, so the extra pull-back is at most 1/12 of a unit vector.
		int playerSpeed = Math.abs(player.speed);
		if (playerSpeed > 8000)
		{
			playerSpeed = 8000;
		}

		lookDirection.x = lookDirection.x * playerSpeed / 8000 / 12;
		lookDirection.y = lookDirection.y * playerSpeed / 8000 / 12;
		lookDirection.z = lookDirection.z * playerSpeed / 8000 / 12;

		// Run the smoothing and get the result in smoothedEye
		smoothPosition(dt, 
				(playerX - (cameraOffset[0] + lookDirection.x)), 
				(playerY - (cameraOffset[1] + lookDirection.y)),
				(playerZ - (cameraOffset[2] + lookDirection.z)),
				smoothedEye);
		// The eye is placed at the smoothed point. lookDirection is the vector from it to the
		// player, so eyePoint below ends up equal to smoothedEye.
		lookDirection.set((playerX - smoothedEye[0]), 
				(playerY - smoothedEye[1]), 
				(playerZ - smoothedEye[2]));
		// Up is the +z axis at length 4096.
		upPoint.set(0, 0, 4096);
		eyePoint.set(playerX - lookDirection.x, playerY - lookDirection.y, playerZ - lookDirection.z);
		
		
		viewTransform.lookAt(eyePoint, lookDirection, upPoint);
		eyeVector[0] = eyePoint.x;
		eyeVector[1] = eyePoint.y;
		eyeVector[2] = eyePoint.z;
		targetVector[0] = lookDirection.x;
		targetVector[1] = lookDirection.y;
		targetVector[2] = lookDirection.z;
		upVector[0] = upPoint.x;
		upVector[1] = upPoint.y;
		upVector[2] = upPoint.z;

		for (int i = 0; i < 3; i++)
		{
			eyePos[i] = eyeVector[i];
			targetPos[i] = targetVector[i];
			upPos[i] = upVector[i];
		}

		// Done every frame because both the transform and the projection are set on the same
		// layout that the level figure and the batches use.
		layout.setCenter(centerX, centerY);
		layout.setAffineTrans(viewTransform);
		layout.setPerspective(NEAR_PLANE, FAR_PLANE, focalLength);
		// targetPos holds a direction, not a point. buildFrustumPlanes uses it as one.
		buildFrustumPlanesInt(fovTan, aspectRatio, NEAR_PLANE, FAR_PLANE, eyePos, targetPos, upPos, frustumPlanes);
		
		culledCount = 0;
		visibleCount = 0;

		// A batch is drawn only if its box is not fully behind any plane and its depth from the
		// eye is below its own maximum.
		for (int i = 0; i < topBatches.size(); i++)
		{
			RenderBatch top = (RenderBatch) topBatches.elementAt(i);
			if (boxVisible(top, frustumPlanes))
			{
				int depth = top.depthOf(eyeVector);
				top.visible = depth < top.getMaxDepth();
				visibleCount += depth;
			}
			else
			{
				top.visible = false;
				culledCount++;
			}
		}

		for (int i = 0; i < wallBatches.size(); i++)
		{
			RenderBatch walls = (RenderBatch) wallBatches.elementAt(i);
			if (boxVisible(walls, frustumPlanes))
			{
				int depth = walls.depthOf(eyeVector);
				walls.visible = depth < walls.getMaxDepth();
				visibleCount += depth;
			}
			else
			{
				walls.visible = false;
				culledCount++;
			}
		}

		// Objects are tested as spheres at their position shifted right 3. The result and the
		// player position are passed to the object.
		for (int i = 0; i < objects.size(); i++)
		{
			SceneObject obj = (SceneObject) objects.elementAt(i);
			if (obj != null)
			{
				obj.updateVisibility(sphereVisible((obj.position[0] >> 3), (obj.position[1] >> 3),
						(obj.position[2] >> 3), obj.getRadius(), frustumPlanes), player.position);
			}
	
		}
	}

	private void computeBackgroundOffset(int[] eye, int[] look)
	{
		
		// The look direction is scaled to length 4096 before use.
		lookUnit.set(look[0], look[1], look[2]);
		lookUnit.unit();
	  
	    // With lookUnit.x at 4096 and eye x at 0, this gives -300 * 10000 >> 12 = -733,
	    // because the shift rounds down.
	    backgroundX = cameraDistance * (eye[0] + (lookScale * lookUnit.x >> 12))
	        >> 12;

	    // The vertical offset uses eye z and look z with the opposite sign of the horizontal one,
	    // so the background moves as the camera moves and turns.
	    backgroundY = -cameraDistance * (eye[2] + (lookScale * lookUnit.z >> 12))
	        >> 12;
	   
	}

	/**
	 * Returns the batch square size in cells.
	 */
	public static int getBlockSize()
	{
		return BATCH_TILE_COUNT;
	}
	
	/**
	 * Produces an x and z push for the player, between -8000 and 8000 on each axis. It uses tilt
	 * when useTilt is set and the keys otherwise, then applies the camera flip and the per-level
	 * rotation. A null key array skips the move completely.
	 */
	private void steerPlayer(Player2 player, boolean keys[], int tilt[], boolean useTilt,
			int updateInterval)
	{
		int x = 0;
		int z = 0;

		if (keys == null)
		{
			return;
		}
		// Tilt is squared with its sign kept, so small tilts give fine control.
		if (useTilt)
		{
			if (AppMidlet.widescreen)
			{
				// Tilt offsets are squared with their sign kept and divided by 24, so 200 gives
				// 1666. Widescreen swaps the two tilt axes.
				x = -tilt[1] * Math.abs(tilt[1]) / 24;
				z = tilt[0] * Math.abs(tilt[0]) / 24;
			}
			else
			{
				x = -tilt[0] * Math.abs(tilt[0]) / 24;
				z = -tilt[1] * Math.abs(tilt[1]) / 24;
			}
			// A tilt of 450 gives 8437, which is clamped to 8000.
			if (x < -8000)
			{
				x = -8000;
			}
			if (x > 8000)
			{
				x = 8000;
			}
			if (z < -8000)
			{
				z = -8000;
			}
			if (z > 8000)
			{
				z = 8000;
			}
		}
		else
		{
			// eight-way steering from the key state array
			if (keys[1] || keys[11])
			{
				// Diagonals use 5656 on each axis, which is close to 8000 divided by the square
				// root of 2, so the diagonal push stays about 8000.
				if (keys[2] || keys[7])
				{
					x = 5656;
					z = 5656;
				}
				else if (keys[3] || keys[13])
				{
					x = 5656;
					z = -5656;
				}
				else
				{
					x = 8000;
				}
			}
			else if (keys[0] || keys[9])
			{
				if (keys[2] || keys[7])
				{
					x = -5656;
					z = 5656;
				}
				else if (keys[3] || keys[13])
				{
					x = -5656;
					z = -5656;
				}
				else
				{
					x = -8000;
				}
			}
			else if (keys[2] || keys[7])
			{
				z = 8000;
			}
			else if (keys[3] || keys[13])
			{
				z = -8000;
			}
		}

		// A negative cameraOffset y flips steering, matching a camera that looks from the other
		// side.
		if (cameraOffset[1] < 0)
		{
		     // Negating both axes turns the push by half a circle.
		     x = -x;
		     z = -z;
		}
		
		// On these three levels (x, z) becomes (z, -x), so (8000, 0) turns into (0, -8000).
		if ((levelIndex == 4 && worldIndex == 1) || (levelIndex == 3 && worldIndex == 2) || (levelIndex == 5 && worldIndex == 2))
		{
			int tmp = x;
			x = z;
			z = -tmp;
		}
		
		// The clamped or fixed components are passed together with the frame time in milliseconds.
		player.move(x, z, updateInterval);
	}

	public static int computeMaxDistance(int[] v1, int[] v2)
	{
		// Largest difference along any single axis: (0,0,0) and (3,-7,2) give 7.
		return Math.max(Math.max(Math.abs(v1[0] - v2[0]), Math.abs(v1[1] - v2[1])), Math.abs(v1[2] - v2[2]));
	}

	private static int dotProduct(int[] v1, int[] v2)
	{
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}

	private static float dotProductF(float[] v1, float[] v2)
	{
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}

	/**
	 * A negative dot product means the normal points against the view direction.
	 */
	public static boolean isFacing(int[] viewDirection, int[] normal)
	{
		if (dotProduct(viewDirection, normal) < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Static scratch vectors shared by every Stage, so the frustum builder keeps no state of its
	 * own between calls.
	 */
	private static float[] edgeA = new float[3];
	private static float[] edgeB = new float[3];
	private static float[] planeNormal = new float[3];
	private static float[] nearCenter = new float[3];
	private static float[] farCenter = new float[3];
	private static float[] perpAxis = new float[3];
	private static float[] upAxis = new float[3];
	private static float[] viewDirection = new float[3];
	private static float[] cornerA = new float[3];
	private static float[] cornerB = new float[3];
	private static float[] cornerC = new float[3];
	private static float[] cornerD = new float[3];
	private static float[] farCornerA = new float[3];
	private static float[] farCornerB = new float[3];
	private static float[] farCornerC = new float[3];
	private static float[] farCornerD = new float[3];
	private static float nearHalfHeight;
	private static float nearHalfWidth;
	private static float farHalfHeight;
	private static float farHalfWidth;

	private static void crossProduct(float[] u, float[] v, float[] out)
	{
		out[0] = u[1] * v[2] - u[2] * v[1];
		out[1] = u[2] * v[0] - u[0] * v[2];
		out[2] = u[0] * v[1] - u[1] * v[0];
	}

	private static void normalizeVector(float[] v, float[] out)
	{
		// A vector shorter than 1e-4 becomes all zeros instead of being divided.
		double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (len > 1e-4f)
		{
			out[0] = (float) (v[0] / len);
			out[1] = (float) (v[1] / len);
			out[2] = (float) (v[2] / len);
		}
		else
		{
			out[0] = 0f;
			out[1] = 0f;
			out[2] = 0f;
		}
	}

	/**
	 * The normal is (v3 - v2) cross (v1 - v2), normalized, and d is minus the normal dot v2, so
	 * n·p + d is zero on the plane. The order of the points decides which side is positive.
	 */
	private static void computePlane(float[] v1, float[] v2, float[] v3, float[] out)
	{
		int i;
		for (i = 0; i < 3; i++)
		{
			edgeA[i] = v1[i] - v2[i];
			edgeB[i] = v3[i] - v2[i];
		}
		crossProduct(edgeB, edgeA, planeNormal);
		normalizeVector(planeNormal, planeNormal);
		for (i = 0; i < 3; i++)
		{
			out[i] = planeNormal[i];
		}
		out[3] = -dotProductF(planeNormal, v2);
	}
	
	/**
	 * Builds a camera basis from the direction and up, places the near and far rectangles along
	 * the direction, then makes the six planes from their corners. At near 10, the half height is
	 * about 11.9, times the aspect ratio for the half width.
	 */
	private static void buildFrustumPlanes(float tan, float ratio, float near, float far, float[] lookFrom,
			float[] lookDir, float[] up, float[][] out)
	{
		nearHalfHeight = near * tan;
		nearHalfWidth = nearHalfHeight * ratio;
		farHalfHeight = far * tan;
		farHalfWidth = farHalfHeight * ratio;
		int i;
		for (i = 0; i < 3; i++)
		{
			// lookDir is used as a direction, not a point: updateCamera passes the eye-to-player
			// vector.
			viewDirection[i] = -lookDir[i];
		}
		normalizeVector(viewDirection, viewDirection);
		// perpAxis is sideways and upAxis is recomputed from it, so the basis is orthogonal even
		// when up is not at a right angle to the view.
		crossProduct(up, viewDirection, perpAxis);
		normalizeVector(perpAxis, perpAxis);
		crossProduct(viewDirection, perpAxis, upAxis);

		for (i = 0; i < 3; i++)
		{
			nearCenter[i] = lookFrom[i] - viewDirection[i] * near;
			farCenter[i] = lookFrom[i] - viewDirection[i] * far;
		}

		for (i = 0; i < 3; i++)
		{
			// A and B are the upper near corners and C and D the lower ones, with A and C on the
			// minus perpAxis side.
			cornerA[i] = nearCenter[i] + upAxis[i] * nearHalfHeight - perpAxis[i] * nearHalfWidth;
			cornerB[i] = nearCenter[i] + upAxis[i] * nearHalfHeight + perpAxis[i] * nearHalfWidth;
			cornerC[i] = nearCenter[i] - upAxis[i] * nearHalfHeight - perpAxis[i] * nearHalfWidth;
			cornerD[i] = nearCenter[i] - upAxis[i] * nearHalfHeight + perpAxis[i] * nearHalfWidth;
		}
		for (i = 0; i < 3; i++)
		{
		     farCornerA[i] = farCenter[i] + upAxis[i] * farHalfHeight - perpAxis[i] * farHalfWidth;
		     farCornerB[i] = farCenter[i] + upAxis[i] * farHalfHeight + perpAxis[i] * farHalfWidth;
		     farCornerC[i] = farCenter[i] - upAxis[i] * farHalfHeight - perpAxis[i] * farHalfWidth;
		     farCornerD[i] = farCenter[i] - upAxis[i] * farHalfHeight + perpAxis[i] * farHalfWidth;
		}

		// Written in the order top, bottom, left, right, near, far. The culling code treats a
		// negative distance as outside.
		computePlane(cornerB, cornerA, farCornerA, out[0]);
		computePlane(cornerC, cornerD, farCornerD, out[1]);
		computePlane(cornerA, cornerC, farCornerC, out[2]);
		computePlane(cornerD, cornerB, farCornerD, out[3]);
		computePlane(cornerA, cornerB, cornerD, out[4]);
		computePlane(farCornerB, farCornerA, farCornerC, out[5]);
	}

	/**
	 * Float planes shared between calls. They are overwritten before each conversion.
	 */
	static float[][] planeBuffer = new float[FRUSTUM_PLANE_COUNT][4];
	
	private static void buildFrustumPlanesInt(float tan, float ratio, float near, float far, float[] lookFrom, float[] lookDir, float[] up,
			int[][] out)
	{
		buildFrustumPlanes(tan, ratio, near, far, lookFrom, lookDir, up, planeBuffer);
		for (int i = 0; i < FRUSTUM_PLANE_COUNT; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// Scaled by 128 and truncated, so 0.7071 becomes 90 and a d of -10.0 becomes
				// -1280.
				out[i][j] = (int) (planeBuffer[i][j] * 128f);
			}
		}
	}

	private static int planeDistance(int x, int y, int z, int[] plane)
	{
		// Shifting right by 7 removes the 128 scale. The plane (128, 0, 0, -1280) at x = 20 gives
		// (2560 - 1280) >> 7 = 10.
		return (plane[3] + (x * plane[0]) + (y * plane[1]) + (z * plane[2])) >> 7;
	}

	private static boolean sphereVisible(int x, int y, int z, int radius, int[][] planes)
	{
		for (int i = 0; i < FRUSTUM_PLANE_COUNT; i++)
		{
			int dist = planeDistance(x, y, z, planes[i]);
			// A sphere is rejected only when its center is more than radius behind one plane.
			if (dist < -radius)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean boxVisible(RenderBatch batch, int[][] planes)
	{
		for (int i = 0; i < FRUSTUM_PLANE_COUNT; i++)
		{
			int dist1 = planeDistance((batch.boundsMin[0]), (batch.boundsMin[1]), (batch.boundsMin[2]), planes[i]);
			int dist2 = planeDistance((batch.boundsMin[0]), (batch.boundsMin[1]), (batch.boundsMax[2]), planes[i]);
			int dist3 = planeDistance((batch.boundsMin[0]), (batch.boundsMax[1]), (batch.boundsMin[2]), planes[i]);
			int dist4 = planeDistance((batch.boundsMin[0]), (batch.boundsMax[1]), (batch.boundsMax[2]), planes[i]);
			int dist5 = planeDistance((batch.boundsMax[0]), (batch.boundsMin[1]), (batch.boundsMin[2]), planes[i]);
			int dist6 = planeDistance((batch.boundsMax[0]), (batch.boundsMin[1]), (batch.boundsMax[2]), planes[i]);
			int dist7 = planeDistance((batch.boundsMax[0]), (batch.boundsMax[1]), (batch.boundsMin[2]), planes[i]);
			int dist8 = planeDistance((batch.boundsMax[0]), (batch.boundsMax[1]), (batch.boundsMax[2]), planes[i]);
			// A box is rejected only when all eight corners are behind the same plane, so some
			// boxes outside the view can still pass.
			if (dist1 < 0 && dist2 < 0 && dist3 < 0 && dist4 < 0 && dist5 < 0 && dist6 < 0 && dist7 < 0
					&& dist8 < 0)
			{
				return false;
			}
		}
		return true;
	}

	private void loadFigures()
	{
		// This layout gets the same center and perspective as layout, but its own transform.
		effectLayout = new FigureLayout();
		effectTransform = new AffineTrans();
		effectLayout.setCenter(centerX, centerY);
		effectLayout.setPerspective(NEAR_PLANE, FAR_PLANE, focalLength);

		
		// There are four effect sets, so spawnEffect indices 0 to 3 refer to them.
		effectFigures = new Figure[4][];
		loadFigureSet(0, "exp_b_");
		loadFigureSet(1, "exp_r_");
		loadFigureSet(2, "stars_y0");
		loadFigureSet(3, "broken_0");
	}

	private void loadFigureSet(int index, String prefix)
	{
		Vector vec = new Vector();
		// Frames load as prefix plus 1, 2, and so on until the first missing file. stars_y0 thus
		// gives stars_y01, stars_y02 and so on. If the first file is missing, the entry stays
		// null.
		int offset = 1;
		Figure figure;
		do
		{
			figure = null;
			try
			{
				figure = new Figure("/res/" + prefix + offset + ".mbac");
			}
			catch (IOException e)
			{
			}

			if (figure != null)
			{
				vec.addElement(figure);
			}
			offset++;
		} while (figure != null);

		if (vec.size() > 0)
		{
			effectFigures[index] = new Figure[vec.size()];
			vec.copyInto(effectFigures[index]);
		}
	}

	/**
	 * Draws each active slot using the figure frame chosen by its mode, translated to its position
	 * and then viewed through viewTransform. A slot becomes free once its age is more than its
	 * period. The render time t is compared against start times stamped from update's time.
	 */
	private void renderEffects(long time)
	{
		for (int slot = 0; slot < 10; slot++)
		{
			if (effectSlots[slot][4] != -1 && time - effectSlots[slot][4] > effectSlots[slot][5])
			{
				effectSlots[slot][4] = -1;
			}
			else if (effectSlots[slot][4] != -1)
			{
				// The frame count comes from the slot's set, which spawnEffect only accepts when
				// loaded.
				int cnt = effectFigures[(int) effectSlots[slot][0]].length;
				int elapsed = (int) (time - effectSlots[slot][4]);
				long period = effectSlots[slot][5];
				int frame = 0;
				
				// Mode 0 plays once forward, 1 once backward, 2 loops every 500 ms and 3 loops
				// backward. With 8 frames, period 400 and age 150, mode 0 gives frame 3 and mode 2
				// gives frame 2.
				switch ((int) effectSlots[slot][7])
				{
				case 0: 
					frame = (int) (elapsed * cnt / period);
					break;
				case 1: 
					frame = cnt - 1 - (int) (elapsed * cnt / period);
					break;
				case 2: 
					frame = elapsed * cnt / 500 % cnt;
					break;
				case 3: 
					frame = cnt - 1 - elapsed * cnt / 500 % cnt;
					break;
				}
				// Clamps the frame index, which matters for mode 0 when the age equals the period
				// exactly.
				if (frame >= cnt)
				{
					frame = cnt - 1;
				}
				if (frame < 0)
				{
					frame = 0;
				}
				int x = (int) effectSlots[slot][1];
				int y = (int) effectSlots[slot][2];
				int z = (int) effectSlots[slot][3];
				// Slots with flag 1 follow the player by adding player.posture to the stored
				// offset.
				if (effectSlots[slot][6] == 1)
				{
					x += player.posture[0];
					y += player.posture[1];
					z += player.posture[2];
				}
				
				// The stored coordinates are world units, so they are shifted right 3 like every
				// other render position.
				x >>= 3;
				y >>= 3;
				z >>= 3;
				effectTransform.setIdentity();
				effectTransform.m03 += x;
				effectTransform.m13 += y;
				effectTransform.m23 += z;
				// Translation first, then the view, so the effect sits in world space and is seen
				// from the current camera.
				effectTransform.mul(viewTransform, effectTransform);
				effectLayout.setAffineTrans(effectTransform);
				renderer.renderFigure(effectFigures[(int) effectSlots[slot][0]][frame], 0, 0, effectLayout,
						spriteLight);
			}
		}
	}

	private void initSlots()
	{
		// A new table every time, so begin also drops any effects from a previous run.
		effectSlots = new long[10][8];
		clearSlots();
	}

	/**
	 * Start time -1 marks a slot as free. The other columns are left as they are.
	 */
	private void clearSlots()
	{
		for (int slot = 0; slot < 10; slot++)
		{
			effectSlots[slot][4] = -1;
		}
	}

	/**
	 * Takes the first free slot and stamps it with the last update time. The request is dropped
	 * without any notice if the set has no frames or all 10 slots are busy. moving 1 makes the
	 * effect follow the player, and frameMode selects one of the modes in renderEffects.
	 */
	public final void spawnEffect(int index, int x, int y, int z, int period, int moving, int frameMode)
	{
		if (effectFigures[index] != null)
		{
			for (int slot = 0; slot < 10; slot++)
			{
				if (effectSlots[slot][4] == -1)
				{
					effectSlots[slot][0] = index;
					effectSlots[slot][1] = x;
					effectSlots[slot][2] = y;
					effectSlots[slot][3] = z;
					effectSlots[slot][4] = time;
					effectSlots[slot][5] = period;
					effectSlots[slot][6] = moving;
					effectSlots[slot][7] = frameMode;

					return;
				}
			}
		}
	}
}
