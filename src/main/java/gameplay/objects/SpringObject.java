package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;

public final class SpringObject extends SceneObject {

	

	public SpringObject(Stage stage, int[] point, byte height, byte height2, short time) {
		super(stage);
	}

	public void render(Graphics3D g3d) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
