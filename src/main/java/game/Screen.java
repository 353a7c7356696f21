package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A scene that GameScreen2 shows, updates and sends keys to. The screen list finds it by id.
 */
public abstract class Screen {

	public int id;

	public Screen(int id) {
		this.id = id;
	}

	public abstract void load();

	public abstract void unload();

	public abstract void update(long previousTime, long currentTime);

	public abstract void paint(Graphics g);

	public abstract void onKeyPressed(int key, int code);

	public void onKeyReleased(int key) {
	}

	public void onCheat(int cheat) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public Command getLeftCommand() {
		return null;
	}

	public Command getRightCommand() {
		return null;
	}
}
