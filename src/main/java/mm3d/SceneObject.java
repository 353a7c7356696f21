package mm3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import gameplay.objects.MarbleActor;

/**
 * A thing of the level that Stage updates each frame and draws while it is in view. position is
 * in world units: x, z (the map row) and height, 1024 to a cell.
 */
public abstract class SceneObject {

	public Stage stage;
	public Terrain terrain;
	public FigureLayout layout = new FigureLayout();
	public int[] position = new int[3];
	public AffineTrans transform = new AffineTrans();
	public AffineTrans worldTrans = new AffineTrans();
	public AffineTrans scaleMatrix = new AffineTrans();
	public Figure altFigure;
	protected boolean inView = true;

	public SceneObject(Stage stage) {
		this.stage = stage;
		terrain = stage.terrain;
	}

	/**
	 * True while the object is in view and so drawn.
	 */
	public boolean isInView() {
		return inView;
	}

	public abstract void render(Graphics3D g3d);

	/**
	 * Runs dt ms of the object; false takes it out of the level.
	 */
	public abstract boolean tick(int dt, int time);

	public void updateVisibility(boolean visible, int[] playerPos) {
		inView = visible;
	}

	public int getRadius() {
		return 128;
	}

	/**
	 * A marble with listeners reports each of its moves to every object.
	 */
	public void onMarbleEvent(MarbleActor marble, int time) {
	}

	public void onTapAction(int action) {
	}

	/**
	 * True skips this tick's movement.
	 */
	protected boolean updateState() {
		return false;
	}
}
