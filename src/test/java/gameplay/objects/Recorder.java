package gameplay.objects;

import game.Emulator;
import mm3d.InputHandler;
import mm3d.LevelWriter;
import mm3d.Stage;

import java.util.Vector;

/**
 * The phone's side of a Stage in the tests: it records the sounds queued, the score added and the
 * vibrations, and runs the Stage in 40 ms steps with a key held.
 */
public final class Recorder implements InputHandler {

	public static final int LEFT = 0, RIGHT = 1, FORWARD = 2, BACK = 3, NONE = -1;

	private static boolean started;

	public Vector sounds = new Vector();
	public int score;
	public int vibrations;
	public Stage stage;
	public int time = 1000;
	/**
	 * The highest the player's marble has been, in world units.
	 */
	public int highest;

	/**
	 * A flat field, cells 4 to 23 by 4 to 33 at height 0, a minute on the clock; the marble starts
	 * on cell 12, 6.
	 */
	public static LevelWriter field() throws Exception {
		LevelWriter level = new LevelWriter(60);
		level.flat(4, 4, 20, 30, 0);
		level.start(12, 6);
		return level;
	}

	/**
	 * The flat field with an area record over cells 10 to 14 by 9 and 10, across the marble's way
	 * forward: the sound it plays (-1: none) and its mode.
	 */
	public static LevelWriter area(int sound, int mode) throws Exception {
		LevelWriter level = field();
		level.object(0x02);
		int[] corners = {10, 9, 15, 9, 15, 11, 10, 11};
		level.o.writeByte(4);
		for (int i = 0; i < corners.length; i++) {
			level.o.writeByte(corners[i]);
		}
		level.o.writeShort(sound);
		level.o.writeShort(0);
		level.o.writeShort(0);
		level.o.writeShort(0);
		level.o.writeByte(mode);
		return level;
	}

	/**
	 * The flat field with a tube record of the type (0x16 or 0x30) whose way in is cell 12, z and
	 * whose way out is cell 21, 21 with the time given there; a 0x16 record goes on in level.o.
	 */
	public static LevelWriter tube(int type, int z, int time) throws Exception {
		LevelWriter level = field();
		level.object(type);
		int[] bytes = {0, 12, z, 1, 1, 0, 0, 0, 0};
		for (int i = 0; i < bytes.length; i++) {
			level.o.writeByte(bytes[i]);
		}
		level.o.writeByte(21);
		level.o.writeByte(21);
		level.o.writeShort(time);
		level.o.writeShort(0);
		level.o.write(new byte[6]);
		level.o.writeShort(16384);
		return level;
	}

	/**
	 * Loads the level into a Stage that calls back here (the phone is started first, once per
	 * JVM).
	 */
	public Recorder(LevelWriter level) throws Exception {
		if (!started) {
			Emulator.start();
			// the main menu: the phone has loaded what a Stage draws with (fonts, images)
			Emulator.waitFor(3, 20000);
			started = true;
		}
		stage = level.load("objects", this);
	}

	/**
	 * Runs the Stage ms long with the key held (NONE: no key).
	 */
	public void run(int key, int ms) {
		boolean[] keys = new boolean[14];
		if (key >= 0) {
			keys[key] = true;
		}
		for (int end = time + ms; time < end; time += 40) {
			stage.update(keys, time, time + 40);
			highest = Math.max(highest, stage.player.posture[2]);
		}
	}

	public boolean heard(int sound) {
		return sounds.contains(new Integer(sound));
	}

	/**
	 * The first object of the class in the level.
	 */
	public Object find(Class type) {
		for (int i = 0; i < stage.objects.size(); i++) {
			if (type.isInstance(stage.objects.elementAt(i))) {
				return stage.objects.elementAt(i);
			}
		}
		return null;
	}

	public void onGoalReached() {
	}

	public void onTimeUp(int key) {
	}

	public void addScore(int points) {
		score += points;
	}

	public void playSound(int sound, int priority) {
		sounds.addElement(new Integer(sound));
	}

	public boolean isSoundPlaying(int sound) {
		return false;
	}

	public void vibrateDevice() {
		vibrations++;
	}
}
