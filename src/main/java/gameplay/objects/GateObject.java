package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;

public final class GateObject extends SceneObject {

	public int kind;
	public int[] launchPos = new int[4];
	public int[] restPos = new int[4];
	public boolean announce;

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed, int[] exit, byte exitHeight, short delay) {
		super(stage);
	}

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed, short extra) {
		super(stage);
	}

	public GateObject(Stage stage, byte height, int[] post0, int[] post1, int[] flipper0, int[] flipper1, short speed) {
		super(stage);
	}

	public void render(Graphics3D g3d) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
