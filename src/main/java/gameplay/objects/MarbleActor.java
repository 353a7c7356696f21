/*
 * Simulates and draws a marble rolling over a tile grid in fixed point, 1024 units per tile, with
 * posture holding position in its first three slots and velocity in the last three. advance drives
 * each tick: updateState runs the timed state machine, and when it allows movement tryMove splits
 * the step while tryStep solves it through the Movement solver. applyStep then checks each solved
 * posture against the terrain through traceMove and commits it, reflects its velocity or rejects
 * it. The on... handlers change state, posture or the impulse that computeMove adds to
 * acceleration. render and placeFigures draw the ball, ring or besom from posture and the roll
 * built up since the last draw.
 */
package gameplay.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import game.Strings;
import mm3d.Movement;
import mm3d.MovementSolver;
import mm3d.SceneObject;
import mm3d.Stage;
import mm3d.Tile;
import mm3d.UiMetrics;

import java.io.IOException;

/**
 * Subclasses implement onStateChange; this class calls it with 1 when a step cannot be resolved,
 * when the wait of state 5 or 8 ends, when the marble drops below -30000, or when a PlatformObject
 * falls 7168 below its peak.
 */
public abstract class MarbleActor extends SceneObject {

	/**
	 * State code read by updateState and render: 0 from setIdle, 1 waits for deadline and then
	 * relaunches from launchInfo, 2 from setDizzy, 3 from setBroken, 4 waits 1250 ms from
	 * bounceStart, 5 from setLost or explode, 6 clears all inputs each tick, 7 from setRolling, 8
	 * from setSweeping.
	 */
	protected int state;
	protected int deadline;
	protected int lostAt;
	protected int brokenAt;
	protected int dizzyStart;
	protected int rollStart;
	protected int bounceStart;
	protected int sweepStart;
	protected boolean onGround;
	protected boolean hasListeners;
	protected GateObject launchInfo;
	protected int radius;
	protected int currentTime;

	/**
	 * Input acceleration in x and y that computeMove scales by surface friction; tryStep clears it
	 * once gripTime has dropped below zero.
	 */
	public int[] velocity;
	public int gripTime;
	/**
	 * Extra acceleration that computeMove adds in every state, kept until impulseTime has dropped
	 * below zero in tryStep.
	 */
	public int[] impulse;
	public int impulseTime;

	protected boolean useAltModel;
	protected boolean isDefeated;
	protected boolean isOutOfPlay;
	protected boolean firstRespawnSound;
	protected boolean isInAir;
	protected boolean landedFlag;
	/**
	 * Height a fall is measured from; advance compares it with the landing height to break or daze
	 * the marble, and tryStep compares it with the current height to explode it.
	 */
	protected int peakHeight;
	protected int surfaceFriction;
	protected int surfaceDrag;
	/**
	 * Surface normal under the marble, scaled so 1024 is length one; flat ground is (0,0,1024).
	 */
	protected int[] normal;
	protected Movement movement;
	private int[] slopeOffset = new int[3];
	private int[] hitFaces = new int[2];
	private int[] hitSlots = new int[2];
	private int[] nextPosture = new int[6];
	private int[] savedNormal = new int[3];
	private int[] scratchNormal = new int[3];
	private int[] hitInfo = new int[2];
	/**
	 * Snapshot of posture taken at the start of each tryStep, used to undo a rejected step, to
	 * push the marble back off doors and by isAtRestPosture.
	 */
	public int[] savedPosture = new int[6];
	/**
	 * x, y, z, then vx, vy, vz in the 1024-per-tile fixed point. The constructor leaves it unset;
	 * placeAt allocates it.
	 */
	public int[] posture;
	public int points;
	public int energy;
	public int lastHitTime;
	public boolean isActive;
	public boolean isSettled;
	public int speed;
	public int tileX;
	public int tileY;
	public boolean bounced;

	/**
	 * advance sets these to the horizontal distance moved in the tick, and placeFigures turns that
	 * distance into roll and then zeroes it.
	 */
	private int deltaX;
	private int deltaY;
	private AffineTrans orientation;
	private Vector3D rollAxis;
	private Vector3D rollDirection;

	protected Figure ballFigure;
	protected static ActionTable brokenActions;
	protected static Figure ringFigure;
	protected static ActionTable ringActions;
	protected static Figure besomFigure;
	protected static ActionTable besomActions;
	private int ringFrame;
	private int besomFrame;

	/**
	 * The shared figures and action tables load only while ringFigure is unset, so later instances
	 * reuse them. This constructor does not assign ballFigure, which render needs.
	 */
	public MarbleActor(Stage stage) {
		super(stage);
		try {
			if (ringFigure == null) {
				ringFigure = new Figure("/res/marble_ring.mbac");
				ringActions = new ActionTable("/res/marble_ring.mtra");
				brokenActions = new ActionTable("/res/marble_broken.mtra");
				besomFigure = new Figure("/res/besom.mbac");
				besomActions = new ActionTable("/res/besom.mtra");
				besomFigure.setTexture(new Texture("/res/besom.bmp", true));
			}
		} catch (IOException ex) {
		}

		layout = new FigureLayout();
		orientation = new AffineTrans();
		orientation.setIdentity();
		rollAxis = new Vector3D();
		rollDirection = new Vector3D();
		movement = new MovementSolver(6);
		normal = new int[]{0, 0, 1024};
		velocity = new int[3];
		impulse = new int[3];
		hasListeners = false;
	}

	/**
	 * posture is replaced with a new array, so a reference kept to the old array stops tracking
	 * this marble. The start point is the tile centre, so tile 3 gives 3*1024+512 = 3584. If the
	 * tile is null, the previous normal, friction and drag are kept.
	 */
	public void placeAt(int[] cell) {
		setIdle();
		firstRespawnSound = true;
		isInAir = false;
		landedFlag = false;
		posture = new int[6];
		impulseTime = 0;
		speed = 0;
		isSettled = false;
		posture[3] = 0;
		posture[4] = 0;
		posture[5] = 0;
		tileX = cell[0];
		tileY = cell[1];
		posture[0] = (tileX << 10) + 512;
		posture[1] = (tileY << 10) + 512;
		Tile tile = stage.terrain.tileGrid[tileX][tileY];
		if (tile != null) {
			tile.getNormal(Tile.packOffset(512, 512), normal);
			surfaceFriction = tile.friction;
			surfaceDrag = tile.drag;
		}
	}

	protected abstract void onStateChange(int change);

	/**
	 * Only the first three entries are copied, so a longer array such as launchVector can be
	 * passed. duration counts down by dt in tryStep; with duration 100 and dt 16 the impulse acts
	 * for seven steps.
	 */
	public final void setImpulse(int[] push, int duration) {
		impulse[0] = push[0];
		impulse[1] = push[1];
		impulse[2] = push[2];
		impulseTime = duration;
	}

	/**
	 * Writes the time derivative of pos into out: out[0..2] is the velocity from pos[3..5] and
	 * out[3..5] is the acceleration. If the square root throws, len stays 0 and the marble counts
	 * as at rest.
	 */
	public final void computeMove(int[] pos, int dt, int[] out) {
		int len = 0;
		try {
			len = UiMetrics.sqrt(pos[3] * pos[3] + pos[4] * pos[4] + pos[5] * pos[5] >> 10);
		} catch (RuntimeException ex) {
		}
		// While airborne the only acceleration is gravity, -airGravity, plus the impulse added at
		// the end.
		if (isInAir) {
			out[0] = pos[3];
			out[1] = pos[4];
			out[2] = pos[5];
			out[3] = 0;
			out[4] = 0;
			out[5] = -stage.airGravity;
		} else {
			// On the ground a zero-length velocity gives zero position change, so a marble at rest
			// does not creep.
			if (len > 0) {
				out[0] = pos[3];
				out[1] = pos[4];
				out[2] = pos[5];
			} else {
				out[0] = 0;
				out[1] = 0;
				out[2] = 0;
			}
			out[3] = 0;
			out[4] = 0;
			out[5] = 0;
			// On flat ground the normal is (0,0,1024), so slopeOffset is (0,0,groundGravity) and
			// out[5] nets to 0. On a tilt, the x and y parts push along the normal's horizontal
			// direction.
			int lift = stage.groundGravity * normal[2] >> 10;
			slopeOffset[0] = lift * normal[0] >> 10;
			slopeOffset[1] = lift * normal[1] >> 10;
			slopeOffset[2] = lift * normal[2] >> 10;
			int flatX = 1024 - (normal[0] > 0 ? normal[0] : -normal[0]);
			int flatY = 1024 - (normal[1] > 0 ? normal[1] : -normal[1]);
			// On flat ground flatX is 1024, so out[3] is velocity[0]*surfaceFriction/1024;
			// friction 512 halves the input, and a tilt with |nx| = 512 halves it again.
			out[3] = (flatX * velocity[0] >> 10) * surfaceFriction >> 10;
			out[4] = (flatY * velocity[1] >> 10) * surfaceFriction >> 10;
			out[3] += slopeOffset[0];
			out[4] += slopeOffset[1];
			out[5] += -stage.groundGravity + slopeOffset[2];
			// Drag opposes velocity. The drag-based term is used only if all three of its
			// components are no larger than the v*1024/dt term. dt must be nonzero.
			if (len > 0) {
				int[] dirA = new int[3];
				dirA[0] = (pos[3] << 10) / dt;
				dirA[1] = (pos[4] << 10) / dt;
				dirA[2] = (pos[5] << 10) / dt;
				int[] dirB = new int[3];
				dirB[0] = pos[3] * surfaceDrag / len;
				dirB[1] = pos[4] * surfaceDrag / len;
				dirB[2] = pos[5] * surfaceDrag / len;
				if (Math.abs(dirB[0]) <= Math.abs(dirA[0]) && Math.abs(dirB[1]) <= Math.abs(dirA[1]) && Math.abs(dirB[2]) <= Math.abs(dirA[2])) {
					out[3] -= dirB[0];
					out[4] -= dirB[1];
					out[5] -= dirB[2];
				} else {
					out[3] -= dirA[0];
					out[4] -= dirA[1];
					out[5] -= dirA[2];
				}
			}
		}
		out[3] += impulse[0];
		out[4] += impulse[1];
		out[5] += impulse[2];
	}

	/**
	 * offX and offY are offsets inside the current tile, 0..1023. Lifting the centre by radius
	 * along the normal needs radius*1024/nz vertically, so radius 128 at nz 512 gives 256.
	 * normal[2] must be nonzero.
	 */
	public final void snapToTile(int offX, int offY) {
		Tile tile;
		if ((tile = stage.terrain.tileGrid[tileX][tileY]) != null) {
			tile.getNormal(Tile.packOffset(offX, offY), normal);
		}
		int heightOffset = (radius << 10) / normal[2];
		if (tile != null) {
			posture[2] = heightOffset + tile.heightAt(offX, offY);
			surfaceFriction = tile.friction;
			surfaceDrag = tile.drag;
		}
	}

	// Returns 1 while airborne, 2 on a walkable surface, 1024 when the step up is too high,
	// and other flags for the wall or corner that was hit.
	public final int traceMove(int dt, int[] pos, int[] outNormal, boolean forceLanding) {
		outNormal[0] = 0;
		outNormal[1] = 0;
		outNormal[2] = 1024;
		int tileX0 = pos[0] >> 10;
		int tileY0 = pos[1] >> 10;
		// Tiles 0 and 255 and anything beyond them count as open air, so the marble falls there.
		if (tileX0 >= 1 && tileX0 <= 254 && tileY0 >= 1 && tileY0 <= 254) {
			int offX = pos[0] - (tileX0 << 10);
			int offY = pos[1] - (tileY0 << 10);
			int quadrant;
			// The quarter of the tile picks the two edges to check: face 4 is shared by the low-y
			// quarters, 5 by the high-x ones, 6 by the high-y ones and 7 by the low-x ones.
			// Offsets (100,900), for example, give quadrant 3 with faces 6 and 7.
			if (offX < 512) {
				if (offY < 512) {
					quadrant = 0;
					hitFaces[0] = 4;
					hitFaces[1] = 7;
					hitSlots[0] = terrain.slotAt(tileX0, tileY0, 4);
					hitSlots[1] = terrain.slotAt(tileX0, tileY0, 7);
				} else {
					quadrant = 3;
					hitFaces[0] = 6;
					hitFaces[1] = 7;
					hitSlots[0] = this.terrain.slotAt(tileX0, tileY0, 6);
					hitSlots[1] = this.terrain.slotAt(tileX0, tileY0, 7);
				}
			} else if (offY < 512) {
				quadrant = 1;
				hitFaces[0] = 4;
				hitFaces[1] = 5;
				hitSlots[0] = this.terrain.slotAt(tileX0, tileY0, 4);
				hitSlots[1] = this.terrain.slotAt(tileX0, tileY0, 5);
			} else {
				quadrant = 2;
				hitFaces[0] = 5;
				hitFaces[1] = 6;
				hitSlots[0] = this.terrain.slotAt(tileX0, tileY0, 5);
				hitSlots[1] = this.terrain.slotAt(tileX0, tileY0, 6);
			}
			Tile tile = this.terrain.tileGrid[tileX0][tileY0];
			int heightA = 0;
			int heightB = 0;
			int surfaceY;
			if (tile != null) {
				short heightVal = tile.heightAt(offX, offY);
				tile.getNormal(Tile.packOffset(offX, offY), outNormal);
				// surfaceY is the height of the centre resting on this tile; it is -31744 when
				// there is no tile.
				surfaceY = ((radius << 10) / outNormal[2]) + heightVal;
			} else {
				surfaceY = -31744;
			}
			// resolveTrace fills hitInfo: hitInfo[0] is the ground height used below, and
			// hitInfo[1] says what was hit, 2 for the quadrant corner or 0 and 1 for an entry of
			// hitFaces and hitSlots.
			this.terrain.resolveTrace(radius, surfaceY, tileX0, tileY0, offX, offY, hitFaces, hitSlots, quadrant, outNormal, hitInfo);
			int startZ = pos[2];
			// forceLanding forces a landing on the traced height. applyStep passes it only on its last
			// retry.
			if (forceLanding) {
				pos[5] = 0;
				isInAir = false;
				landedFlag = true;
				pos[2] = hitInfo[0];
				peakHeight = pos[2];
			}
			// minBound and maxBound limit x minus y, a diagonal band; outside it, y is moved so
			// x-y lies on the bound. Below speed 600 the marble keeps its ground or air state, and
			// faster marbles get code 512 or 128, which applyStep turns into a reflection across
			// the line x=y.
			if (terrain.minBound > pos[0] - pos[1]) {
				pos[1] = terrain.minBound - pos[0];
				if (speed < 600) {
					if (isInAir) {
						return 1;
					}
					return 2;
				}
				return 512;
			}
			if (terrain.maxBound < pos[0] - pos[1]) {
				pos[1] = terrain.maxBound - pos[0];
				if (speed < 600) {
					if (isInAir) {
						return 1;
					}
					return 2;
				}
				return 128;
			}
			// The air gap allowed scales with step length; for dt = 16 it is 7000*16>>10 = 109. A
			// larger gap below the start height makes the marble airborne.
			if (hitInfo[0] + (7000 * dt >> 10) < startZ) {
				if (!isInAir) {
					isInAir = true;
					peakHeight = startZ;
				}
				return 1;
			}
			if (isInAir) {
				pos[5] = 0;
				isInAir = false;
				landedFlag = true;
			}
			// A centre below its resting height is lifted onto it, so startZ 1000 with surfaceY
			// 1200 becomes 1200, unless bounced is set and the gap is over 500.
			if (startZ < surfaceY) {
				if (bounced && surfaceY - startZ > 500) {
					return 1024;
				}
				pos[2] = surfaceY;
			}
			// Ground within radius/5 above the start counts as contact, and the marble snaps
			// onto it.
			if (hitInfo[0] - startZ < radius / 5) {
				pos[2] = hitInfo[0];
				onGround = true;
				return 2;
			}
			// Ground at least radius/5 above the start is a step up: a grounded marble takes that
			// height, an airborne one keeps its z, and the codes below report any wall.
			onGround = false;
			if (!isInAir) {
				pos[2] = hitInfo[0];
			}
			// Corner hits return 64, 128, 256 or 512 for quadrants 0 to 3. An edge hit counts only
			// when its slot value is 2, and it returns 4, 8, 16 or 32 for faces 4 to 7.
			if (hitInfo[1] == 2) {
				switch (quadrant) {
					case 0:
						return 64;
					case 1:
						return 128;
					case 2:
						return 256;
					case 3:
						return 512;
					default:
						return 64;
				}
			} else if (hitInfo[1] != 3 && hitSlots[hitInfo[1]] == 2) {
				switch (hitFaces[hitInfo[1]]) {
					case 4:
						return 4;
					case 5:
						return 8;
					case 6:
						return 16;
					case 7:
						return 32;
					default:
						return 4;
				}
			} else {
				return 2;
			}
		} else {
			if (!isInAir) {
				isInAir = true;
				peakHeight = posture[2];
			}
			return 1;
		}
	}

	/**
	 * Passes this marble and the time to every non-null object on the stage, itself included if it
	 * is listed.
	 */
	protected final void notifyObservers(int time) {
		for (int idx = 0; idx < stage.objects.size(); idx++) {
			SceneObject observer;
			if ((observer = (SceneObject) stage.objects.elementAt(idx)) != null) {
				observer.onMarbleEvent(this, time);
			}
		}
	}

	@Override
	protected final boolean updateState() {
		switch (state) {
			case 1: {
				if (deadline > currentTime) {
					return true;
				}
				int velX;
				int[] launchArr;
				// A gate of kind 3 picks launchPos or restPos at even odds, and any other kind
				// always uses restPos. Entries 0 and 1 give a tile and entries 2 and 3 the
				// starting vx and vy; that tile must exist, since its height is read without a
				// null check.
				if (launchInfo.kind == 3 && stage.random.nextInt(2) == 1) {
					tileX = launchInfo.launchPos[0];
					tileY = launchInfo.launchPos[1];
					velX = launchInfo.launchPos[2];
					launchArr = launchInfo.launchPos;
				} else {
					tileX = launchInfo.restPos[0];
					tileY = launchInfo.restPos[1];
					velX = launchInfo.restPos[2];
					launchArr = launchInfo.restPos;
				}
				int velY = launchArr[3];
				posture[0] = (tileX << 10) + 512;
				posture[1] = (tileY << 10) + 512;
				Tile tile = terrain.tileGrid[tileX][tileY];
				posture[2] = tile.heightAt(512, 512);
				if (launchInfo.announce && this == stage.player) {
					stage.spawnEffect(2, 0, 0, 0, 2500, 1, 2);
				}
				posture[3] = velX;
				posture[4] = velY;
				posture[5] = 0;
				velocity[0] = 0;
				velocity[1] = 0;
				setIdle();
				launchInfo = null;
				return false;
			}
			case 2: {
				// Dizziness lasts 4000 ms from dizzyStart; the marble keeps moving meanwhile, and
				// the ring frame wraps by remainder once it passes the frame count.
				ringFrame += 196605;
				if (ringFrame > ringActions.getNumFrames(0)) {
					ringFrame %= ringActions.getNumFrames(0);
				}
				if (currentTime > dizzyStart + 4000) {
					setIdle();
				}
				return false;
			}
			// After 1000 ms stopped, the marble moves on to the sweeping state.
			case 3: {
				if (currentTime - brokenAt > 1000) {
					setSweeping();
				}
				return true;
			}
			case 4:
				if (currentTime > bounceStart + 1250) {
					if (this == stage.player) {
						stage.spawnEffect(2, 0, 0, 0, 1500, 1, 2);
					}
					setIdle();
					return false;
				}
				return true;
			// After 750 ms, firstRespawnSound flips for the player and the matching sound plays. A
			// defeated marble returns before any of this.
			case 5:
				if (currentTime > lostAt + 750) {
					onStateChange(1);
					if (isDefeated) {
						return true;
					}
					isOutOfPlay = false;
					if (this == stage.player) {
						if (firstRespawnSound) {
							stage.callback.playSound(24, 20);
							firstRespawnSound = false;
						} else {
							stage.callback.playSound(25, 20);
							firstRespawnSound = true;
						}
					}
				}
				return true;
			case 6:
				// Each tick in this state drops input and impulse, so only the current velocity
				// and gravity act. isSettled turns true once |vx|+|vy|+|vz| is under 350, for
				// example (200,100,0) gives 300, or while airborne, and is not reset here.
				velocity[0] = 0;
				velocity[1] = 0;
				velocity[2] = 0;
				gripTime = 0;
				impulse[0] = 0;
				impulse[1] = 0;
				impulse[2] = 0;
				impulseTime = 0;
				if (Math.abs(posture[3]) + Math.abs(posture[4]) + Math.abs(posture[5]) < 350 || isInAir) {
					isSettled = true;
				}
				return false;
			case 7: {
				if (currentTime > rollStart + 3000) {
					setIdle();
				}
				return false;
			}
			case 8: {
				int elapsed = currentTime - sweepStart;
				// The division comes first, so with 1000 frames each millisecond adds 2 and 300 ms
				// gives frame 600; with fewer than 500 frames the frame stays 0.
				besomFrame = besomActions.getNumFrames(0) / 500 * elapsed;
				besomFrame = besomFrame % besomActions.getNumFrames(0);
				if (currentTime > sweepStart + 2500) {
					onStateChange(1);
				}
				return true;
			}
			default:
				return false;
		}
	}

	public final boolean isReadyToShoot() {
		// isAtRestPosture compares with the snapshot from the last tryStep, so a marble that did
		// not move in its last step counts as ready even when isSettled is false.
		return isActive && (isSettled || isAtRestPosture());
	}

	public final boolean canShootAgain() {
		// This class never writes lastHitTime; more than 3000 ms must have passed since it.
		return isReadyToShoot() && currentTime - lastHitTime > 3000;
	}

	@Override
	public void onMarbleEvent(MarbleActor marble, int time) {}
	public void onHitBy(CoinObject coin) {}
	public void onStrike(int query) {}
	public void onBounce(int i) {}
	public void onLaunched(GateObject gate) {}
	public void updateRotation() {}

	@Override
	public final void onTapAction(int action) {
		if (!stage.running) {
			return;
		}
		switch (action) {
			case 0:
				// An even random value picks sound 15 and any other value 16.
				stage.callback.playSound(stage.random.nextInt() % 2 == 0 ? 15 : 16, 60);
				setBroken();
				break;
			case 2:
				// Energy is added before points because addPoints ignores calls while energy is 0
				// or less.
				addEnergy(3, false);
				addPoints(200);
				if (this == stage.player) {
					stage.callback.playSound(23, 10);
				}
				break;
		}
	}

	public final void onTapReset() {
		if (!stage.running) {
			return;
		}
		stage.callback.playSound(stage.random.nextInt() % 2 == 0 ? 15 : 16, 60);
		setBroken();
	}

	public final void onFlickAction(int action) {
		if (!stage.running) {
			return;
		}
		if (action == 0) {
			setLost();
			return;
		} else if (action == 1) {
			setDizzy();
			return;
		} else if (action == 2) {
			addEnergy(3, false);
			addPoints(200);
			if (this == stage.player) {
				stage.callback.playSound(23, 10);
				return;
			}
		} else if (action == 3 && (state != 2 || currentTime - dizzyStart > 1000)) {
			setDizzy();
			posture[3] = -posture[3] / 2;
			posture[4] = -posture[4] / 2;
		}
	}

	/**
	 * Velocities are exchanged unless either marble is in state 3. For separation > 100, other is
	 * placed at this + d*1024/separation, so separation 2048 puts it halfway. Otherwise it is
	 * dropped 1025 below. bounced blocks a high step up on other's next trace.
	 */
	public final void swapVelocities(MarbleActor other, int separation) {
		if (state == 3 || other.state == 3) {
			return;
		}
		int tmpVx = posture[3];
		int tmpVy = posture[4];
		int tmpVz = posture[5];
		posture[3] = other.posture[3];
		posture[4] = other.posture[4];
		posture[5] = other.posture[5];
		other.posture[3] = tmpVx;
		other.posture[4] = tmpVy;
		other.posture[5] = tmpVz;
		stage.callback.playSound(10, 5);
		if (separation > 100) {
			int dx = other.posture[0] - posture[0];
			int dy = other.posture[1] - posture[1];
			int dz = other.posture[2] - posture[2];
			other.posture[0] = posture[0] + (dx << 10) / separation;
			other.posture[1] = posture[1] + (dy << 10) / separation;
			other.posture[2] = posture[2] + (dz << 10) / separation;
		} else {
			other.posture[0] = posture[0];
			other.posture[1] = posture[1];
			other.posture[2] = posture[2] - 1024 - 1;
		}
		other.bounced = true;
	}

	/**
	 * Places the marble on spawnPos with no velocity or input and marks it airborne from that
	 * height, so a later fall is measured from there. It is then pushed by launchVector's first
	 * three entries for launchVector[3] time.
	 */
	public final void onCatapult(LeverObject catapult) {
		posture[0] = catapult.spawnPos[0];
		posture[1] = catapult.spawnPos[1];
		posture[2] = catapult.spawnPos[2];
		posture[3] = 0;
		posture[4] = 0;
		posture[5] = 0;
		isInAir = true;
		peakHeight = posture[2];
		gripTime = 0;
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
		setImpulse(catapult.launchVector, catapult.launchVector[3]);
		if (this == stage.player && !stage.callback.isSoundPlaying(9)) {
			stage.callback.playSound(9, 50);
		}
	}

	/**
	 * Edges 1 and 2 move the marble back to its snapshot position and reverse vx, and edges 3 and
	 * 4 do the same for vy. Edge 5 moves y to door.targetY and edge 6 leaves the position alone;
	 * both then stop motion in y. Any other edge is ignored.
	 */
	public final void onSurfaceHit(DoorObject door, int edge) {
		switch (edge - 1) {
			case 0:
			case 1:
				posture[0] = savedPosture[0];
				posture[1] = savedPosture[1];
				posture[2] = savedPosture[2];
				velocity[0] = 0;
				posture[3] = -posture[3];
				stage.callback.playSound(11, 5);
				return;
			case 2:
			case 3:
				posture[0] = savedPosture[0];
				posture[1] = savedPosture[1];
				posture[2] = savedPosture[2];
				velocity[1] = 0;
				posture[4] = -posture[4];
				stage.callback.playSound(11, 5);
				return;
			case 4:
				posture[1] = door.targetY;
				break;
			case 5:
				break;
			default:
				return;
		}
		posture[4] = 0;
		velocity[1] = 0;
	}

	public final void onHoover(TurretObject hoover, int action) {
		if (!stage.running) {
			return;
		}
		if (action == 1) {
			setLost();
		} else {
			// Any action other than 1 applies the hoover's push for 100 time units.
			setImpulse(hoover.launchVector, 100);
		}
		if (this == stage.player && !stage.callback.isSoundPlaying(20)) {
			stage.callback.playSound(20, 10);
		}
	}

	public final void onJumpField(PillarObject field, int height) {
		isInAir = true;
		// peakHeight is taken before z is raised, so the fall that follows is measured from the
		// lower starting height.
		peakHeight = posture[2];
		if (posture[2] < height) {
			posture[2] = height;
		}
		setImpulse(field.launchVector, 500);
		if (this == stage.player && !stage.callback.isSoundPlaying(21)) {
			stage.callback.playSound(21, 50);
		}
	}

	public final void onHammer() {
		if (!stage.running) {
			return;
		}
		if (this == stage.player) {
			stage.callback.playSound(19, 50);
		}
		explode();
	}

	public final void onFan(int[] push) {
		setImpulse(push, 100);
		// & 0x3ff gives the offset inside the current tile, so x 3700 gives 628; the marble is
		// then put on the surface there with that tile's friction and drag.
		snapToTile(posture[0] & 0x3ff, posture[1] & 0x3ff);
	}

	public final void resnapToTile() {
		snapToTile(posture[0] & 0x3ff, posture[1] & 0x3ff);
	}

	public void onAbility(int param) {}

	/**
	 * State 0 has no case in updateState, so the default lets the marble move every tick.
	 */
	public final void setIdle() {
		state = 0;
	}

	public final void setDizzy() {
		if (this == stage.player && !stage.callback.isSoundPlaying(13)) {
			stage.callback.playSound(13, 20);
			stage.callback.vibrateDevice();
		}
		state = 2;
		dizzyStart = currentTime;
	}

	public final void setRolling() {
		if (this == stage.player && !stage.callback.isSoundPlaying(33)) {
			stage.callback.playSound(33, 90);
		}
		state = 7;
		rollStart = currentTime;
	}

	/**
	 * A broken marble is frozen, and updateState moves it to sweeping 1000 ms later.
	 */
	public final void setBroken() {
		state = 3;
		brokenAt = currentTime;
		if (this == stage.player) {
			stage.spawnEffect(3, 0, 0, 0, 1000, 1, 0);
			stage.callback.vibrateDevice();
		}
	}

	public final void setSweeping() {
		state = 8;
		sweepStart = currentTime;
		besomFrame = 0;
	}

	public final void explode() {
		// Same state as setLost, plus effect 1 at the marble's position for 750, the same span
		// state 5 waits before calling onStateChange(1).
		state = 5;
		stage.spawnEffect(1, posture[0], posture[1], posture[2], 750, 0, 0);
		lostAt = currentTime;
	}

	public final void setLost() {
		state = 5;
		lostAt = currentTime;
	}

	public final void setSettling() {
		// The arithmetic shift rounds down, so -3 becomes -2 and -1 stays -1.
		posture[3] >>= 1;
		posture[4] >>= 1;
	}

	public final void addPoints(int amount) {
		// Negative amounts lower points but never below 0, while the player's score callback still
		// gets the full amount.
		if (energy <= 0) {
			return;
		}
		points += amount;
		if (points < 0) {
			points = 0;
		}
		if (amount != 0 && this == stage.player) {
			stage.callback.addScore(amount);
			stage.addMessage("" + amount);
		}
	}

	public final void addEnergy(int seconds, boolean announce) {
		// Energy is stored in thousandths, so seconds = 3 adds 3000.
		energy += seconds * 1000;
		if (announce && this == stage.player) {
			stage.addMessage("+" + seconds + Strings.texts[7]);
		}
	}

	/**
	 * deltaX and deltaY hold the start position until the end, when they become the distance moved
	 * in this tick. A frozen state skips movement but still runs the landing check; a failed
	 * tryMove calls onStateChange(1) and returns before it.
	 */
	public boolean advance(int dt, int time) {
		currentTime = time;
		deltaX = posture[0];
		deltaY = posture[1];
		if (!updateState()) {
			if (!tryMove(dt, time)) {
				onStateChange(1);
				deltaX = posture[0] - deltaX;
				deltaY = posture[1] - deltaY;
				return true;
			}
			currentTime = time;
			if (hasListeners) {
				notifyObservers(time);
			}
		}
		// bounced lasts one tick: it is cleared after the move that follows swapVelocities.
		bounced = false;
		// On landing, a fall of more than breakFallHeight onto a tile without flag 8 breaks the marble.
		// A fall of more than dizzyFallHeight makes it dizzy.
		if (landedFlag) {
			Tile tile = stage.terrain.tileGrid[tileX][tileY];
			int solid = 1;
			// A missing tile counts as one without flag 8. A fall that breaks the marble never
			// also dazes it, and a marble in state 1 is not dazed by a fall.
			if (tile != null) {
				solid = (tile.flags & 8) == 0 ? 1 : 0;
			}
			if (peakHeight - posture[2] > stage.breakFallHeight && solid != 0) {
				if (!stage.callback.isSoundPlaying(6)) {
					stage.callback.playSound(6, 80);
				}
				setBroken();
			} else if (peakHeight - posture[2] > stage.dizzyFallHeight && state != 1) {
				setDizzy();
			}
			landedFlag = false;
		}
		deltaX = posture[0] - deltaX;
		deltaY = posture[1] - deltaY;
		position[0] = posture[0];
		position[1] = posture[1];
		position[2] = posture[2];
		return true;
	}

	/**
	 * Splits a failed step in half repeatedly. For dt = 40, a failure retries 20 at time-20, then
	 * 20 at time. The second half's result is ignored, and a failing step of 1 returns false.
	 */
	public final boolean tryMove(int dt, int time) {
		if (dt <= 0) {
			return true;
		} else if (tryStep(dt, time)) {
			return true;
		} else if (dt <= 1) {
			return false;
		} else if (tryMove(dt >> 1, time - (dt >> 1))) {
			tryMove(dt >> 1, time);
			return true;
		}
		return false;
	}

	public final boolean isAtRestPosture() {
		// Only the position is compared with the snapshot, not the velocity.
		return Math.abs(savedPosture[0] - posture[0]) == 0 && Math.abs(savedPosture[1] - posture[1]) == 0 && Math.abs(savedPosture[2] - posture[2]) == 0;
	}

	/**
	 * One solve-and-commit step. It returns false only when the forced last retry fails or a long
	 * step lifts the marble too far, so tryMove then splits the step.
	 */
	public final boolean tryStep(int dt, int time) {
		savedPosture[0] = posture[0];
		savedPosture[1] = posture[1];
		savedPosture[2] = posture[2];
		savedPosture[3] = posture[3];
		savedPosture[4] = posture[4];
		savedPosture[5] = posture[5];
		currentTime = time;
		nextPosture[0] = 0;
		nextPosture[1] = 0;
		nextPosture[2] = 0;
		nextPosture[3] = 0;
		nextPosture[4] = 0;
		nextPosture[5] = 0;
		// gripTime counts down by dt, and the input velocity is cleared at the first step that
		// finds it below zero.
		if (gripTime >= 0) {
			gripTime -= dt;
		} else {
			velocity[0] = 0;
			velocity[1] = 0;
		}
		if (impulseTime >= 0) {
			impulseTime -= dt;
		} else {
			impulse[0] = 0;
			impulse[1] = 0;
			impulse[2] = 0;
		}
		savedNormal[0] = normal[0];
		savedNormal[1] = normal[1];
		savedNormal[2] = normal[2];
		int startZ = posture[2];
		int startVx = posture[3];
		int startVy = posture[4];
		int startVz = posture[5];
		int attempts = 0;
		boolean moved;
		// A failed applyStep may already have reflected posture's velocity, so each retry solves
		// again from the changed velocity.
		do {
			movement.solve(posture, nextPosture, 0, dt, this);
			moved = applyStep(nextPosture, dt, false);
			attempts++;
			// After a third failure the starting velocity is cut to 768/1024, kept if the solved z
			// rose less than 512 and reversed otherwise, so vx 1000 becomes 750 or -750; this last
			// try forces a landing.
			if (!moved && attempts == 3) {
				if (nextPosture[2] - startZ < 512) {
					posture[3] = 768 * startVx >> 10;
					posture[4] = 768 * startVy >> 10;
					posture[5] = 768 * startVz >> 10;
				} else {
					posture[3] = -(768 * startVx) >> 10;
					posture[4] = -(768 * startVy) >> 10;
					posture[5] = -(768 * startVz) >> 10;
				}
				movement.solve(posture, nextPosture, 0, dt, this);
				if (!applyStep(nextPosture, dt, true)) {
					return false;
				}
				break;
			}
		} while (!moved && attempts < 3);
		// A step that needed retries loses speed: each component keeps 650/1024, so 1000 becomes
		// 634.
		if (moved && attempts > 1) {
			posture[3] = 650 * posture[3] >> 10;
			posture[4] = 650 * posture[4] >> 10;
			posture[5] = 650 * posture[5] >> 10;
		}
		speed = UiMetrics.sqrt(posture[3] * posture[3] + posture[4] * posture[4] + posture[5] * posture[5] >> 10);
		// When a rolling marble crosses onto a surface with a different tilt, vz is recomputed so
		// the velocity lies in the new plane (v·n = 0) and is then rescaled from speed and the new
		// magnitude. A ratio of 2796160 or more, or a zero root, leaves it unscaled.
		if (!onGround && !isInAir && speed > 0 && normal[2] != 0 && (savedNormal[0] != normal[0] || savedNormal[1] != normal[1] || savedNormal[2] != normal[2])) {
			posture[5] = -(posture[3] * normal[0] + posture[4] * normal[1]) / normal[2];
			int magSq;
			if ((magSq = posture[3] * posture[3] + posture[4] * posture[4] + posture[5] * posture[5] >> 10) != 0) {
				int ratio = speed * speed / magSq;
				int scale = 0;
				if (ratio < 2796160) {
					scale = UiMetrics.sqrt(ratio);
				}
				if (scale != 0) {
					posture[3] = posture[3] * scale >> 10;
					posture[4] = posture[4] * scale >> 10;
					posture[5] = posture[5] * scale >> 10;
				}
			}
		}
		// Normals with nz of 1022 or more count as flat and drop vertical velocity.
		if (!isInAir && normal[2] >= 1022) {
			posture[5] = 0;
		}
		// The caps keep direction: airborne speed 20000 scales every component by 15000/20000, and
		// on the ground the cap is 8000.
		if (isInAir) {
			if (speed > 15000) {
				posture[3] = 15000 * posture[3] / speed;
				posture[4] = 15000 * posture[4] / speed;
				posture[5] = 15000 * posture[5] / speed;
				speed = 15000;
			}
		} else if (speed > 8000) {
			posture[3] = 8000 * posture[3] / speed;
			posture[4] = 8000 * posture[4] / speed;
			posture[5] = 8000 * posture[5] / speed;
			speed = 8000;
		}
		// Drift under speed 100 on flat ground with no input stops completely.
		if (normal[2] >= 1022 && velocity[0] == 0 && velocity[1] == 0 && speed < 100) {
			posture[3] = 0;
			posture[4] = 0;
			posture[5] = 0;
		}
		// x and y are kept within the grid; values above 261120, where tile 255 starts, become
		// 262144.
		if (posture[0] < 0) {
			posture[0] = 0;
		} else if (posture[0] > 261120) {
			posture[0] = 262144;
		}
		if (posture[1] < 0) {
			posture[1] = 0;
		} else if (posture[1] > 261120) {
			posture[1] = 262144;
		}
		// A step longer than 10 that rises more than 750 is undone and reported as failed, so
		// tryMove retries it in halves.
		if (dt > 10 && posture[2] - startZ > 750) {
			posture[0] = savedPosture[0];
			posture[1] = savedPosture[1];
			posture[2] = savedPosture[2];
			posture[3] = savedPosture[3];
			posture[4] = savedPosture[4];
			posture[5] = savedPosture[5];
			return false;
		}
		// Below -30000 the step is undone and onStateChange(1) takes over, yet the step still
		// counts as a success.
		if (posture[2] < -30000) {
			posture[0] = savedPosture[0];
			posture[1] = savedPosture[1];
			posture[2] = savedPosture[2];
			posture[3] = savedPosture[3];
			posture[4] = savedPosture[4];
			posture[5] = savedPosture[5];
			onStateChange(1);
			return true;
		}
		position[0] = posture[0];
		position[1] = posture[1];
		position[2] = posture[2];
		tileX = position[0] >> 10;
		tileY = position[1] >> 10;
		// A marble that falls more than 20480 below peakHeight explodes in mid-air, playing sound
		// 6 only if it is not already playing; a PlatformObject instead gets onStateChange(1) once
		// 7168 below.
		if (!(this instanceof PlatformObject)) {
			if (isInAir && position[2] < peakHeight - 20480) {
				if (!stage.callback.isSoundPlaying(6)) {
					stage.callback.playSound(6, 80);
				}
				stage.callback.vibrateDevice();
				explode();
			}
		} else if (isInAir && position[2] < peakHeight - 7168) {
			onStateChange(1);
		}
		return true;
	}

	/**
	 * Traces the solved posture pos against the terrain and copies it into posture only on
	 * success. Wall hits undo traceMove's air and landing changes, reflect velocity and return
	 * false, so tryStep solves again; code 1024 returns false with nothing undone.
	 */
	public final boolean applyStep(int[] pos, int dt, boolean forceLanding) {
		int prevPeak = peakHeight;
		boolean prevLanded = landedFlag;
		boolean prevInAir = isInAir;
		int result = traceMove(dt, pos, scratchNormal, forceLanding);
		int tileX1 = pos[0] >> 10;
		int tileY1 = pos[1] >> 10;
		if (result == 2) {
			// With no input velocity, a large change of normal (squared difference over 200 after
			// >>10) at speed under 2048 scales the velocity by speed/4096, so speed 1024 keeps a
			// quarter.
			if (velocity[0] == 0 && velocity[1] == 0) {
				int dx = scratchNormal[0] - normal[0];
				int dy = scratchNormal[1] - normal[1];
				int dz = scratchNormal[2] - normal[2];
				if ((dx * dx + dy * dy + dz * dz >> 10) > 200 && speed < 2048) {
					pos[3] = pos[3] * speed >> 12;
					pos[4] = pos[4] * speed >> 12;
					pos[5] = pos[5] * speed >> 12;
				}
				normal[0] = scratchNormal[0];
				normal[1] = scratchNormal[1];
				normal[2] = scratchNormal[2];
				// speed is still the previous step's value here. Under 600 only the velocity is
				// committed and the position stays put; friction and drag update only on the
				// faster path.
				if (speed < 600) {
					posture[3] = pos[3];
					posture[4] = pos[4];
					posture[5] = pos[5];
				} else {
					posture[0] = pos[0];
					posture[1] = pos[1];
					posture[2] = pos[2];
					posture[3] = pos[3];
					posture[4] = pos[4];
					posture[5] = pos[5];
					Tile tile;
					if ((tile = terrain.tileGrid[tileX1][tileY1]) != null) {
						surfaceFriction = tile.friction;
						surfaceDrag = tile.drag;
					}
				}
			} else {
				posture[0] = pos[0];
				posture[1] = pos[1];
				posture[2] = pos[2];
				posture[3] = pos[3];
				posture[4] = pos[4];
				posture[5] = pos[5];
				normal[0] = scratchNormal[0];
				normal[1] = scratchNormal[1];
				normal[2] = scratchNormal[2];
			}
		} else if (result == 1) {
			posture[0] = pos[0];
			posture[1] = pos[1];
			posture[2] = pos[2];
			posture[3] = pos[3];
			posture[4] = pos[4];
			posture[5] = pos[5];
			normal[0] = scratchNormal[0];
			normal[1] = scratchNormal[1];
			normal[2] = scratchNormal[2];
		} else if (result == 1024) {
			return false;
		} else {
			// traceMove may have changed isInAir, landedFlag or peakHeight before finding the
			// wall, so they are restored before reflecting.
			peakHeight = prevPeak;
			isInAir = prevInAir;
			landedFlag = prevLanded;
			if (!isInAir && speed > 3000 && this == stage.player) {
				stage.callback.playSound(Math.abs(posture[3]) > Math.abs(posture[4]) ? 11 : 10, 5);
			}
			// An edge code reflects only a component heading into that wall: face 4, low y, turns
			// vy -300 into 300, and a component already moving away leaves the hit ignored. Corner
			// codes 64 and 256 swap and negate vx and vy, while 128 and 512 just swap them; every
			// path returns false.
			switch (result) {
				case 4:
					if (posture[4] < 0) {
						posture[4] = -posture[4];
					} else {
						return false;
					}
					break;
				case 8:
					if (posture[3] > 0) {
						posture[3] = -posture[3];
					} else {
						return false;
					}
					break;
				case 16:
					if (posture[4] > 0) {
						posture[4] = -posture[4];
					} else {
						return false;
					}
					break;
				case 32:
					if (posture[3] < 0) {
						posture[3] = -posture[3];
					} else {
						return false;
					}
					break;
				case 64:
				case 256: {
					int swap = posture[3];
					posture[3] = -posture[4];
					posture[4] = -swap;
					break;
				}
				case 128:
				case 512: {
					int swap = posture[3];
					posture[3] = posture[4];
					posture[4] = swap;
					break;
				}
				default:
					return false;
			}
			return false;
		}
		return true;
	}

	public final void render(Graphics3D g3d) {
		// Nothing is drawn in states 1, 3, 4 and 5. Sweeping draws only the besom, 256 above the
		// marble; otherwise the ball is drawn, as altFigure when useAltModel and isDefeated are
		// both set, with the ring over it while dazed.
		if (state != 5 && state != 1 && state != 4 && state != 3) {
			if (state == 8) {
				besomFigure.setPosture(besomActions, 0, besomFrame);
				placeFigures(posture[0], posture[1], posture[2] + 256, false);
				g3d.renderFigure(besomFigure, 0, 0, layout, stage.spriteLight);
				return;
			}
			ballFigure.setPosture(brokenActions, 0, 0);
			// The ball is placed with rotation, which uses up and zeroes deltaX and deltaY.
			placeFigures(posture[0], posture[1], posture[2], true);
			Figure figure;
			Effect3D effect;
			if (useAltModel && isDefeated) {
				figure = altFigure;
				effect = stage.spriteLight;
			} else {
				figure = ballFigure;
				effect = stage.glowLight;
			}
			g3d.renderFigure(figure, 0, 0, layout, effect);
			if (state == 2) {
				ringFigure.setPosture(ringActions, 0, ringFrame);
				placeFigures(posture[0], posture[1], posture[2], false);
				g3d.renderFigure(ringFigure, 0, 0, layout, stage.spriteLight);
			}
		}
	}

	/**
	 * angle uses 4096 for a full turn, so a move of len 377 gives 409. The axis is scratchNormal,
	 * the normal from the last trace, crossed with the move direction, and orientation collects
	 * every turn so far.
	 */
	private void placeFigures(int x, int y, int z, boolean rotate) {
		int len;
		if ((len = Util3D.sqrt(deltaX * deltaX + deltaY * deltaY)) > 3 && rotate) {
			int angle = 4096 * len / 3770 % 4096;
			rollAxis.set(scratchNormal[0], scratchNormal[1], scratchNormal[2]);
			rollDirection.set(deltaX, deltaY, 0);
			rollDirection.unit();
			rollAxis.outerProduct(rollDirection);
			rollAxis.unit();
			transform.setIdentity();
			transform.setRotation(rollAxis, angle);
			orientation.mul(transform, orientation);
		}
		deltaX = 0;
		deltaY = 0;
		worldTrans.setIdentity();
		// Positions are divided by 8 for rendering, so x 3584 becomes 448.
		worldTrans.m03 += x >> 3;
		worldTrans.m13 += y >> 3;
		worldTrans.m23 += z >> 3;
		AffineTrans operand;
		if (useAltModel) {
			// 2048 is a scale of 2 in the 4096-based matrix, applied before the roll when placing
			// the figure in the world.
			scaleMatrix.set(2048, 0, 0, 0, 0, 2048, 0, 0, 0, 0, 2048, 0);
			if (rotate) {
				scaleMatrix.mul(scaleMatrix, orientation);
				transform.mul(worldTrans, scaleMatrix);
				operand = transform;
			} else {
				worldTrans.mul(scaleMatrix);
				operand = worldTrans;
			}
		} else if (rotate) {
			transform.mul(worldTrans, orientation);
			operand = transform;
		} else {
			operand = worldTrans;
		}
		transform.mul(stage.viewTransform, operand);
		layout.setCenter(stage.centerX, stage.centerY);
		layout.setAffineTrans(transform);
		layout.setPerspective(Stage.NEAR_PLANE, Stage.FAR_PLANE, Stage.focalLength);
	}

	public final int getRadius() {
		// Always 128, whatever the radius field that traceMove and snapToTile use.
		return 128;
	}
}
