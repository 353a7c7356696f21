package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;

public final class PolygonObject extends SceneObject {

	

	public PolygonObject(Stage stage, int[][] polygon, short param1, short param2, short param3, short param4, byte mode) {
		super(stage);
	}

	public void render(Graphics3D g3d) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
