package game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher, in this JVM, as the phone would: from the
 * JAD's properties, with the MIDlet class loaded from the test classpath.
 */
public final class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	private Emulator() {
	}

	/**
	 * Starts the MIDlet with the built JAD, its properties overridden by "name: value" lines.
	 */
	public static void start(String... properties) throws Exception {
		// the phone's locale, which the emulator's own class loader would give
		if (System.getProperty("microedition.locale") == null) {
			System.setProperty("microedition.locale", "en-US");
		}
		File jad = new File("target/mm3d.jad");
		if (properties.length > 0) {
			StringBuffer text = new StringBuffer();
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(jad));
			for (String line; (line = in.readLine()) != null; ) {
				boolean replaced = false;
				for (int i = 0; i < properties.length; i++) {
					replaced |= line.startsWith(properties[i].substring(0, properties[i].indexOf(':') + 1));
				}
				if (!replaced) {
					text.append(line).append('\n');
				}
			}
			in.close();
			for (int i = 0; i < properties.length; i++) {
				text.append(properties[i]).append('\n');
			}
			jad = File.createTempFile("mm3d", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write(text.toString());
			out.close();
		}
		Headless.main(new String[]{"--propertiesjad", jad.getPath(), "--appclassloader", "system", "game.AppMidlet"});
	}

	public static Screen scene() {
		return (Screen) field(AppMidlet.gameCanvas, "scene");
	}

	public static int sceneId() {
		Screen scene = AppMidlet.gameCanvas == null ? null : scene();
		return scene == null ? -1 : scene.id;
	}

	/**
	 * Waits until the screen with the id shows; fails after the time.
	 */
	public static void waitFor(int id, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (sceneId() != id) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + id + " not shown; showing " + sceneId());
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the condition holds; fails with the message after the time.
	 */
	public static void until(String message, long millis, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(message);
			}
		}
	}

	public static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/**
	 * A key pressed and let go, as the phone sends it.
	 */
	public static void key(int code) throws InterruptedException {
		AppMidlet.gameCanvas.keyPressed(code);
		AppMidlet.gameCanvas.keyReleased(code);
		Thread.sleep(60);
	}

	/**
	 * Chooses the menu command with the id, as its row would, holding the canvas as a key does.
	 */
	public static void choose(int id) {
		synchronized (AppMidlet.gameCanvas) {
			AppMidlet.app.onOptionSelected(id, 0);
		}
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	public static Object field(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
