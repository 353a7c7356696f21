package gameplay.objects;

import mm3d.Stage;

public final class EnemyObject extends PlatformObject {

	public EnemyObject(Stage stage, int[] point, short type, short index, short time) {
		super(stage);
	}

	protected void onStateChange(int change) {
	}

	public boolean tick(int dt, int time) {
		return true;
	}
}
