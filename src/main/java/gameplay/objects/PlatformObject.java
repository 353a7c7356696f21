package gameplay.objects;

import mm3d.Stage;

public abstract class PlatformObject extends MarbleActor {

	public PlatformObject(Stage stage) {
		super(stage);
	}
}
