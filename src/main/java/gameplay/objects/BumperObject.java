package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;

public final class BumperObject extends SceneObject {

	

	public BumperObject(Stage stage, short x0, short z0, short x1, short z1, byte height, short index) {
		super(stage);
	}

	public void render(Graphics3D g3d) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
