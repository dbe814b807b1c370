/*
 * Drives an automatic camera fly-through for the client and, when the static collecting switch is
 * on, instead sweeps the map region by region to dump clipping flags. update is meant to be called
 * every tick. In playback mode it restarts a randomly chosen route once the idle timeout passes
 * and loading has finished. It then reads the route's 6-int tuples into per-step deltas and
 * advances an internal pose one step per whole unit of accumulated delta. syncClientPosition eases
 * the client's camera toward that pose, and startRoute installs a route through setRoute, then
 * calls reset, which places the pose on the first tuple before any stepping.
 */
package com.alrevia.xyren.client.pathing;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.model.Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PathPlayer {

	public static int  idleTimeoutMillis = 1000 * 15; // Auto-restart route after idle for this many milliseconds

	// implements playback of camera routes. a route is a list of 6-tuples of integers:
	// [px, py, pz, yaw, pitch, steps],...
	// steps is the number of ticks used to interpolate towards this tuple; values below 1
	// derive the count from the distance instead.
	// a steps value of Integer.MIN_VALUE moves the client to region (px, py) on plane pz.
	// interpolation occurs in (client) game ticks.
	// yaw/pitch/... are all in client units.
	
	// If collecting is TRUE then perform X, Y sweep collecting client flags and write to disk
	public static boolean collecting = false;
	/**
	 * Static, so shared by every instance: the first collecting update only moves to the first
	 * region and requests its load.
	 */
	private static boolean  initialized = false;
	/**
	 * Set once loadingStage has been 2 on one update; the scan runs on the following update, so
	 * each region gets one extra tick after loading before its flags are read.
	 */
	private static boolean  collectingPrimed = false;
	/**
	 * Sweep cursor in region units, starting at (10, 10); X advances by collectingStep and wraps
	 * back to 10 while Y grows by 12 once X reaches collectingStopX.
	 */
	private int             collectingX = 10;
	private int             collectingY = 10;
	private int             collectingStep = 12;
	private static int      collectingStopX = 800;
	private static int      collectingStopY = 1400;
	private static byte[][][] collectingData = null;
	
	/**
	 * Accumulated tick fraction; update adds delta and takes at most one interpolation step per
	 * call while it is positive, subtracting 1 each time.
	 */
	private double          phase;
	int                     stepCount = 0;
	private long		    timeStart = 0;
	/**
	 * Index of the last started route; -1 lets startRoute accept any of the three.
	 */
	private int             routeIndex = -1;
	

	private boolean loop;
	public int[] route;
	/**
	 * Region and plane the client is moved to when a route starts.
	 */
	public int routeX, routeY, routePlane;

	public void setRoute(int onX, int onY, int plane, boolean loop, int[] Route) {
		routeX = onX;
		routeY = onY;
		routePlane = plane;
		this.loop = loop;
		route = Route;
	}
	
	/**
	 * Picks a random route index in 0..2 that differs from startRoute; the loop runs at least once
	 * because Route begins equal to it. Clearing timeStart stops the idle timer until the new
	 * route reaches its end.
	 */
	public void startRoute(int startRoute) {
		int Route = startRoute;
		while (Route == startRoute) {
			Route = (int)(Math.random() * 10000) % 3;
		}
		routeIndex = Route;
		timeStart = 0;
		switch (Route) {
			case 0 :
				setRoute(401, 424, -0, false, new int[]{
						6711,
						5920,
						-1901,
						2032,
						383,
						-1,
						6597,
						7213,
						-665,
						2034,
						128,
						-1,
						6454,
						8791,
						-715,
						1983,
						133,
						-1,
						6452,
						9108,
						-1017,
						1951,
						208,
						-1,
						6131,
						10220,
						-1420,
						1794,
						288,
						-1,
						6135,
						11541,
						-1420,
						1277,
						288,
						-1,
						7432,
						11543,
						-1420,
						772,
						288,
						-1,
						7440,
						10224,
						-1420,
						256,
						288,
						-1 });
				break;
			case 1 :
				setRoute(375, 422, 0, false, new int[]{
						7963,
						6612,
						-425,
						500,
						128,
						-1,
						6431,
						6612,
						-1073,
						500,
						128,
						-1,
						5792,
						6612,
						-1145,
						500,
						128,
						-1,
						5792,
						6612,
						-1145,
						500,
						128,
						-1,
						4500,
						6612,
						-950,
						500,
						128,
						-1,
						2750,
						6568,
						-1500,
						556,
						128,
						-1,
						2750,
						6568,
						-1500,
						2900,
						150,
						negate(4) });
				break;
			case 2 :
				setRoute(385, 427, 0, false, new int[]{
						2750,
						6568,
						-1200,
						2900,
						150,
						-1,
						2750,
						6568,
						-1200,
						556,
						128,
						-1,
						4500,
						6612,
						-1250,
						500,
						128,
						-1,
						5792,
						6612,
						-1445,
						500,
						128,
						-1,
						5792,
						6612,
						-1445,
						500,
						128,
						-1,
						6431,
						6612,
						-1273,
						500,
						128,
						-1,
						7963,
						6612,
						-1225,
						500,
						128,
						-1,
						8963,
						6612,
						-1225,
						500,
						128,
						-1 });
				break;
		}
		// reset must follow setRoute so the pose starts on the new route's first tuple.
		reset();
	}
	
	private Client client;
	public PathPlayer(Client client) {
		this.client = client;
		// Backdates the idle timer so the first route starts about 500 ms after construction, once
		// elapsed time exceeds idleTimeoutMillis.
		timeStart = System.currentTimeMillis() - (idleTimeoutMillis) + 500;
	}

	/**
	 * Computes 1 - i, since ~i is -i - 1. Examples: negate(4) is -3, negate(-1) is 2, negate(0) is
	 * 1; update uses it to turn a non-positive steps value into a multiplier.
	 */
	private static final int negate(int i) {
		return ~i + 2;
	}

	/**
	 * Angles are on a 2048-unit circle. Returns whichever of the direct difference and the two
	 * wrapped differences has the smallest magnitude, falling back to the direct one on ties.
	 * Example: a1 = 10, a2 = 2040 gives d = -2030, s1 = 18, s2 = -4078, so 18 is returned.
	 */
	private static double shortestAngleDelta(double a1, double a2) {
		double d = a1 - a2;
		double s1 = 2048 - a2 + a1;
		double s2 = a1 - a2 - 2048;
		if (Math.abs(d) < Math.abs(s1) && Math.abs(d) < Math.abs(s2)){
			return d;
		} else if (Math.abs(s1) < Math.abs(d) && Math.abs(s1) < Math.abs(s2)) {
			return s1;
		} else if (Math.abs(s2) < Math.abs(d) && Math.abs(s2) < Math.abs(s1)) {
			return s2;
		}
		return d;
	}
	
	/**
	 * update sums these over five axes and takes the 0.2 power, a 5-norm dominated by the largest
	 * axis.
	 */
	private static double absPow5(double d) {
		d = Math.abs(d);
		return d * d * d * d * d;
	}

	public void update(double delta) {
		if (collecting) {
			if (!initialized) {
				initialized = true;
				client.loadRegion(collectingX, collectingY);
				client.requestLoad(1);
				return;
			}
			
			if (Client.loadStage != 2) {
				collectingPrimed = false;
				return;
			} else {
				if (!collectingPrimed) {
					collectingPrimed = true;
					return;
				}
			}
			
			// Collect clipping flags from the 4 planes of the loaded map
			for (int i=0; i < 4 && collectingData != null; i++) {
				int[][] entries = client.planes[i].flags;
				
				for (int x=0; x < entries.length; x++)
					for (int y=0; y < entries[x].length; y++) {
						int block = entries[x][y];
						final int impassible = 0x1280100;
						// Each direction test also hits when any bit of impassible is set; the r
						// and w values combine the basic tests pairwise.
						boolean north = (block & (0x20 | impassible)) != 0,
								rnorth = (block & (0x2 | impassible)) != 0,
								east = (block & (0x8 | impassible)) != 0,
								south = (block & (0x80 | impassible)) != 0,
								rsouth = rnorth && south,
								reast = rnorth && east,
								wsouth = north && south,
								weast = north && east;
						
						byte flags = 0;
						if (rnorth) flags |= 0x1;
						if (reast) flags |= 0x2;
						if (east) flags |= 0x4;
						if (weast) flags |= 0x8;
						if (north) flags |= 0x10;
						if (wsouth) flags |= 0x20;
						if (south) flags |= 0x40;
						if (rsouth) flags |= 0x80;
						// A cell hitting all four basic tests is stored as -1; a cell hitting none
						// is skipped and keeps its previous value.
						if (rnorth && east && north && south) flags = -1;
						else if (!rnorth && !east && !north && !south) continue;

						collectingData[i][Client.baseX + x][Client.baseY + y] = flags;
					}
			}
			
			collectingX += collectingStep;
			// The Y stop is checked only on updates where X did not wrap.
			if (collectingX >= collectingStopX) {
				System.out.println("Loading: "+collectingX+", "+collectingY);
				collectingX = 10;
				collectingY += collectingStep;
				collectingPrimed = false;
			} else if (collectingY >= collectingStopY) {
				collecting = false;
				if (collectingData == null) {
					Client.onCollectingFinished();
					return;
				}
				System.out.println("Collecting data finished... writing file");
				collecting = false;
				try {
					// Each nonzero byte becomes a 6-byte record: x and y as big-endian shorts,
					// then plane, then flags.
					RandomAccessFile f = new RandomAccessFile(new File(ClientDirectories.getDumpsDirectory(), "clippings.bin"), "rw");
					f.setLength(0);
					for (int p=0; p<4; p++)
						for (int x=0; x<collectingData[p].length; x++)
							for (int y=0; y<collectingData[p][x].length; y++) {
								byte flags = collectingData[p][x][y];
								if (flags == 0) continue;
								f.writeShort(x);
								f.writeShort(y);
								f.writeByte(p);
								f.writeByte(flags);
							}
					f.close();
					System.out.println("File written.");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			client.loadRegion(collectingX, collectingY);
			client.requestLoad(1);
		} else {
			
			// The idle restart fires only while the client is neither loading nor busy, and not
			// while timeStart is 0 during a running route.
			boolean readyForRoute = !Client.loadingMap && !client.loginLocked;
			if (timeStart != 0 && System.currentTimeMillis() - timeStart > idleTimeoutMillis && readyForRoute) {
				startRoute(routeIndex);
				client.loadRegion(routeX, routeY);
				client.requestLoad(1);
				return;
			}
			if (this.route == null) return;

			boolean kp = true;
			
			// Consumes tuples until one yields a positive step count. rSel is pos * 6 built from
			// shifts, e.g. pos 3 gives 18.
			while (stepsLeft < 1) {
				int len = route.length / 6;
				if (pos < 0 || pos >= len) {
					if (loop && !kp) {
						kp = true;
						pos = 0;
						stepsLeft = 0;
						if (Client.plane != routePlane) {
							Client.plane = routePlane;
						}
						if (this.client.regionX != routeX || this.client.regionY != routeY) {
							this.client.loadRegion(routeX, routeY);
						}
						this.client.requestLoad(1);
					}
					// Reaching the end starts the idle timer once; later calls keep returning here
					// until a route is restarted.
					if (pos == len) {
						if (timeStart == 0) timeStart = System.currentTimeMillis();
					}
					return;
				}
				int rSel = (pos << 2) + (pos << 1);
				pos++;
				if (route[rSel+5] != Integer.MIN_VALUE) {
					double xTo = route[rSel] - posX;
					double yTo = route[1+rSel] - posY;
					double zTo = route[2+rSel] - posZ;
					// Targets are masked to 0..2047 before taking the shortest signed turn from
					// the current angle.
					double yawTo = shortestAngleDelta(route[3+rSel] & 2047, yaw);
					double pitchTo = shortestAngleDelta(route[4+rSel] & 2047, pitch);
					stepsLeft = route[5+rSel];
					// Derived count: the 5-norm of the remaining offsets divided by 7.5, at least
					// 1, times negate(steps). Example: only xTo = 750 gives 100; steps -1 doubles
					// it to 200; negate(4) in route 1 makes steps -3, a multiplier of 4.
					if (stepsLeft < 1) {
						int signum = negate(stepsLeft);
						stepsLeft = truncate(
								Math.pow(
										absPow5(xTo) +
										absPow5(yTo) + 
										absPow5(zTo) + 
										absPow5(yawTo) +
										absPow5(pitchTo), 0.2) / 7.5
								); // magic constant
						if (stepsLeft < 1) stepsLeft = 1;
						stepsLeft *= signum;
					}
					// The offset is spread evenly, so after stepsLeft steps the pose lands on the
					// tuple.
					stepDeltaX = xTo / stepsLeft;
					stepDeltaY = yTo / stepsLeft;
					stepDeltaZ = zTo / stepsLeft;
					stepDeltaYaw = yawTo / stepsLeft;
					stepDeltaPitch = pitchTo / stepsLeft;
					continue;
				} else {
					// A region tuple reloads the scene and ends the tuple scan for this call,
					// leaving the pose and deltas unchanged.
					client.prepareSceneLoad();
					if (Client.plane != route[rSel+2]) {
						Client.plane = route[rSel+2];
					}
					if (this.client.regionX != route[rSel] || this.client.regionY != route[rSel+1]) {
						this.client.loadRegion(route[rSel], route[rSel+1]);
					}
					this.client.requestLoad(1);
					break;
				}
			}

			
			// At most one step per call, so route speed follows how often update runs rather than
			// how large delta is.
			phase += delta;
			if (phase > 0) {
				stepsLeft--;
				phase -= 1;
				posX += stepDeltaX;
				posY += stepDeltaY;
				posZ += stepDeltaZ;
				yaw = wrapAngle(this.yaw += stepDeltaYaw, 2048);
				pitch = wrapAngle(this.pitch += stepDeltaPitch, 2048);

				syncClientPosition(delta);
			}
		}
	}

	/**
	 * Java's % keeps the sign, so negatives are lifted into [0, mod): -10 with 2048 gives 2038.
	 */
	private static double wrapAngle(double d, double mod) {
		d %= mod;
		while (d < 0) d += mod;
		return d;
	}

	private static int truncate(double d) {
		return (int)d;
	}

	/**
	 * Returns the truncated difference when more than 1000 away, 0 within 0.75, otherwise the
	 * difference clamped to ±5 and truncated. Example: a = 100, b = 103.6 gives 3; b = 130 gives
	 * 5.
	 */
	private static double clampStep(int a, double b) { // step towards the target, at most 5 units unless far off
		double diff = b - a;
		if (diff > 1000 || diff < -1000) {
			return (int)diff;
		} else if (diff < 0 && diff >= -0.75) {
			return 0;
		} else if (diff >= 0 && diff <= 0.75) {
			return 0;
		} else {
			if (diff > 5) {
				diff = 5;
			} else if (diff < -5) {
				diff = -5;
			}
		}
		return (int)(diff);
	}
	
	/**
	 * Called after every step and by reset, so the camera trails the pose by up to 5 units per
	 * axis per call and jumps only on gaps over 1000.
	 */
	public void syncClientPosition(double delta) {
		Client cl = this.client;
		cl.cameraX += (int)clampStep(cl.cameraX, posX);
		// A route's py runs north on the ground and its pz is the height: the client's cameraZ
		// and cameraY (y is height there).
		cl.cameraZ += (int)clampStep(cl.cameraZ, posY);
		cl.cameraY += (int)clampStep(cl.cameraY, posZ);
		cl.cameraYaw += (int)clampStep(cl.cameraYaw, yaw);
		cl.cameraPitch += (int)clampStep(cl.cameraPitch, pitch);
	}


	private double posX, posY, posZ, yaw, pitch;
	/**
	 * pos is the next tuple index; stepsLeft counts the steps remaining toward the current one.
	 */
	private int stepsLeft, pos;
	private double stepDeltaX, stepDeltaY, stepDeltaZ, stepDeltaYaw, stepDeltaPitch;

	public void reset() {
		// pos starts at 1 because tuple 0 is applied directly as the starting pose below.
		pos = 1;
		stepsLeft = 0;
		stepCount = 0;
		if (route == null) return;
		// A route shorter than one tuple leaves the previous pose untouched.
		if (route.length < 6) return;

		// start from the route's first tuple
		posX = route[0];
		posY = route[1];
		posZ = route[2];
		yaw = route[3] & 2047;
		pitch = route[4] & 2047;

		syncClientPosition(1);
	}

	public void stop() {
	}
}
