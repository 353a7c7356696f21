package gameplay.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import mm3d.SceneObject;
import mm3d.Stage;

public final class SwitchObject extends SceneObject {

	

	public SwitchObject(Stage stage, int[] point, byte index) {
		super(stage);
	}

	public void render(Graphics3D g3d) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
