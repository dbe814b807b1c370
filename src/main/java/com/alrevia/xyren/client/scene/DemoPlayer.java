/*
 * Drives the camera for an idle-time demo and, when collecting is set, sweeps the map to gather
 * collision shapes into a file. In demo mode, tick waits for a stretch with no mouse or key input,
 * then startScript picks a flight plan and reset places the camera at its first pose. Each later
 * tick reads the next waypoint, splits the move into per-frame steps, and lets applyStep nudge the
 * shared RenderSettings camera toward the interpolated pose. In collecting mode, tick loads areas
 * one at a time in a grid and, once each has loaded, turns its collision flags into one byte per
 * tile.
 */
package com.alrevia.xyren.client.scene;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.model.RenderSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DemoPlayer {
	
	/**
	 * Milliseconds of released controls before a demo starts.
	 */
	public static int idleMillis = 15000;
	public static boolean collecting = false;
	/**
	 * Static, so the collecting-sweep state is shared by every instance.
	 */
	private static boolean initialized = false;
	private static boolean primed = false;
	private int scanX = 10;
	private int scanY = 10;
	private int scanStep = 12;
	private static int maxScanX = 800;
	private static int maxScanY = 1400;
	/**
	 * Indexed [plane][tile x][tile y]; only the collecting sweep reads or writes it, and every use
	 * checks it for null.
	 */
	private static byte[][][] clipData = null;
	
	private double tickRemainder = 0;
	int frameCount = 0;
	
	/**
	 * Zero means the idle timer is off, as it is while a script plays.
	 */
	private long idleSince = 0;
	/**
	 * -1 means no demo has run yet, so startScript may choose any of the three.
	 */
	private int demoMode = -1;
	
	private boolean looping;
	private double curX, curY, curZ, curYaw, curPitch;
	/**
	 * Frames left in the current segment; tick reads the next entry only once this drops below 1.
	 */
	private int holdFrames;
	private double stepX, stepY, stepZ, stepYaw, stepPitch;
	/**
	 * Index of the next six-int entry to read.
	 */
	private int pos;
	private RenderSettings board;
	
	// Six ints per entry: x, y, z, yaw, pitch, frames (Integer.MIN_VALUE in frames means jump to x, y on plane z)
	public int[] script;
	public int startX,  startY, facing;
	
	/**
	 * startZ is stored as facing, which tick later treats as the plane to return to when a script
	 * restarts.
	 */
	public void setPlan(int startX, int startY, int startZ, boolean loop, int[] runs) {
		this.startX = startX;
		this.startY = startY;
		this.facing = startZ;
		this.looping = loop;
		this.script = runs;
	}
	
	public void startScript(int demoNum) {
		// pick a random demo other than the one given
		int nextMode = demoNum;
		// The draw is in 0..2. Given -1, the first draw always ends the loop.
		while (nextMode == demoNum) {
			nextMode = (int)(Math.random() * 10000) % 3;
		}
		demoMode = nextMode;
		idleSince = 0;
		switch (demoMode) {
		case 0: {
			setPlan(401, 424, 0, false, new int[] {
				6711,  5920,  -1901,  2032, 0x17F, 0xFFFFFFFF,
				6597,  7213,  -665,  2034, 0x80, 0xFFFFFFFF,
				6454,  8791,  -715,  1983, 0x85, 0xFFFFFFFF,
				6452,  9108,  -1017,  1951, 0xD0, 0xFFFFFFFF,
				6131,  10220,  -1420,  1794, 0x120, 0xFFFFFFFF,
				6135,  11541,  -1420,  1277, 0x120, 0xFFFFFFFF,
				7432,  11543,  -1420,  772, 0x120, 0xFFFFFFFF,
				7440,  10224,  -1420,  256, 0x120, 0xFFFFFFFF
			});
			break;
		}
		case 1: {
			setPlan(375, 422, 0, false, new int[] {
				7963,  6612,  -425,  500, 0x80, 0xFFFFFFFF,
				6431,  6612,  -1073,  500, 0x80, 0xFFFFFFFF,
				5792,  6612,  -1145,  500, 0x80, 0xFFFFFFFF,
				5792,  6612,  -1145,  500, 0x80, 0xFFFFFFFF,
				4500,  6612,  -950,  500, 0x80, 0xFFFFFFFF,
				2750,  6568,  -1500,  556, 0x80, 0xFFFFFFFF,
				2750,  6568,  -1500,  2900, 0x96, mirror(4)
			});
			break;
		}
		case 2: {
			setPlan(385, 427, 0, false, new int[] {
				2750,  6568,  -1200,  2900, 0x96, 0xFFFFFFFF,
				2750,  6568,  -1200,  556, 0x80, 0xFFFFFFFF,
				4500,  6612,  -1250,  500, 0x80, 0xFFFFFFFF,
				5792,  6612,  -1445,  500, 0x80, 0xFFFFFFFF,
				5792,  6612,  -1445,  500, 0x80, 0xFFFFFFFF,
				6431,  6612,  -1273,  500, 0x80, 0xFFFFFFFF,
				7963,  6612,  -1225,  500, 0x80, 0xFFFFFFFF,
				8963,  6612,  -1225,  500, 0x80, 0xFFFFFFFF
			});
			break;
		}
		}
		reset();
	}
	
	public DemoPlayer(RenderSettings board) {
		this.board = board;
		// Backdates the timer so a demo can start about 500 ms after construction.
		idleSince = System.currentTimeMillis() - idleMillis + 500;
	}
	
	/**
	 * Works out to 1 - sign. For example, mirror(4) gives -3, and a frames value of -1 gives 2.
	 */
	private static final int mirror(int sign) {
		return ~sign + 2;
	}
	
	/**
	 * Treats angles as a circle of 2048 units and picks the smallest of the plain, +2048 and -2048
	 * differences. For example, target 10 and current 2040 give 18, not -2030. Ties fall back to
	 * the plain difference.
	 */
	private static double shortestDelta(double targetA, double targetB) {
		double d1 = targetA - targetB;
		double d2 = 2048 - targetB + targetA;
		double d3 = targetA - targetB - 2048;
		double a1 = Math.abs(d1);
		double a2 = Math.abs(d2);
		double a3 = Math.abs(d3);
		if (a1 < a2 && a1 < a3) {
			return d1;
		} else if (a2 < a1 && a2 < a3) {
			return d2;
		} else if (a3 < a1 && a3 < a2) {
			return d3;
		}
		return d1;
	}
	
	private static double absPow5(double a) {
		a = Math.abs(a);
		return a * a * a * a * a;
	}
	
	public void tick(double d) {
		
		if (!collecting) {
			boolean controlsReleased = !RenderSettings.mouseInputActive && !RenderSettings.keyInputActive;
			
			// Starting a script sets idleSince to 0, so this check stays off until the script runs
			// out.
			if (idleSince != 0 && System.currentTimeMillis() - idleSince > idleMillis && controlsReleased) {
				startScript(demoMode);
				
				board.loadArea(startX, startY);
				board.setState(1);
			
				return;
			}
		
			if (script == null) {
				return;
			}
		
			boolean preStep = true;
		
			int numScriptEntries = script.length / 6;
		
			while (holdFrames < 1) {
				numScriptEntries = script.length / 6;
				if (pos < 0 || pos >= numScriptEntries) {
					if (looping && !preStep) {
						int numScripts = 1;
						pos = 0;
						holdFrames = 0;

						if (RenderSettings.plane != facing) {
							RenderSettings.plane = facing;
						}
					
						if (board.areaX != startX || board.areaY != startY) {
							board.loadArea(startX, startY);
						}

						board.setState(1);
					}
				
					// Running past the last entry rearms the idle timer. The next demo then
					// follows idleMillis later.
					if (pos == numScriptEntries) {
						if (idleSince == 0) {
							idleSince = System.currentTimeMillis();
						}
					}
					return;
				}
			
				// Same as pos * 6; entry 3 starts at index 18.
				int p = (pos << 2) + (pos << 1);
			
				pos++;
			
				// A jump entry changes the plane and area at once and gets no interpolation.
				if (script[p + 5] == Integer.MIN_VALUE) {
					board.resetView();
				
					if (RenderSettings.plane != script[p + 2]) {
						RenderSettings.plane = script[p + 2];
					}
				
					if (board.areaX != script[p + 0] || board.areaY != script[p + 1]) {
						board.loadArea(script[p + 0], script[p + 1]);
					}
				
					board.setState(1);
					break;
				}
			
				double curStepX = script[p + 0] - curX;
				double curStepY = script[p + 1] - curY;
				double curStepZ = script[p + 2] - curZ;
				// Angles are masked into 0..2047 before the wrap-aware difference.
				double curStepYaw = shortestDelta(script[p + 3] & 2047, curYaw);
				double curStepPitch = shortestDelta(script[p + 4] & 2047, curPitch);
				holdFrames = script[p + 5];
				// For a non-positive frames value, the duration is the 5-norm of all five deltas
				// over 7.5, with at least 1. That is then scaled by mirror of the value. A
				// 750-unit move in X alone gives 100 frames; with -1 (scale 2) it becomes 200.
				if (holdFrames < 1) {
					int timeSign = mirror(holdFrames);
					holdFrames = toInt(Math.pow(absPow5(curStepX) + absPow5(curStepY) + absPow5(curStepZ) + absPow5(curStepYaw) + absPow5(curStepPitch), 0.2) / 7.5);
					if (holdFrames < 1) {
						holdFrames = 1;
					}
					holdFrames = holdFrames * timeSign;
				}
				stepX = curStepX / holdFrames;
				stepY = curStepY / holdFrames;
				stepZ = curStepZ / holdFrames;
				stepYaw = curStepYaw / holdFrames;
				stepPitch = curStepPitch / holdFrames;	
			}
			// At most one frame advances per tick. Fractional d builds up here, so it can take
			// several ticks to reach one step.
			tickRemainder = tickRemainder + d;
			if (tickRemainder > 0) {
				holdFrames--;
				tickRemainder--;
				curX += stepX;
				curY += stepY;
				curZ += stepZ;
				curYaw = wrapAngle(curYaw + stepYaw, 2048);
				curPitch = wrapAngle(curPitch + stepPitch, 2048);
				applyStep(d);
			}
			
		} else {
			if (!initialized) {
				initialized = true;
				board.loadArea(scanX, scanY);
				board.setState(1);
				return;
			} else if (RenderSettings.state != 2) {
				primed = false;
				return;
			} else if (!primed) {
				primed = true;
				return;
			}
			// Each tile's flags are folded into four side bits, with corner bits set where two
			// adjacent sides meet. A fully enclosed tile becomes 0xFF, and a tile with no sides is
			// skipped.
			for (int i0 = 0; clipData != null && i0 < 4; i0++) {
				int[][] srcTiles = board.collisionMaps[i0].flags;
				for (int i1 = 0; i1 < srcTiles.length; i1++) {
					for (int i2 = 0; i2 < srcTiles[i1].length; i2++) {
						int src = srcTiles[i1][i2];
						
						int B = (src & 0x1280120) != 0 ? 1 : 0;
						int T = (src & 0x1280102) != 0 ? 1 : 0;
						int R = (src & 0x1280108) != 0 ? 1 : 0;
						int L = (src & 0x1280180) != 0 ? 1 : 0;
						
						int LT = T != 0 && L != 0 ? 1 : 0;
						int TR = T != 0 && R != 0 ? 1 : 0;
						int LB = B != 0 && L != 0 ? 1 : 0;
						int BR = B != 0 && R != 0 ? 1 : 0;
						
						byte seg = 0;
						
						if (T != 0) {
							seg |= 0x01;
						}
						if (TR != 0) {
							seg |= 0x02;
						}
						if (R != 0) {
							seg |= 0x04;
						}
						if (BR != 0) {
							seg |= 0x08;
						}
						if (B != 0) {
							seg |= 0x10;
						}
						if (LB != 0) {
							seg |= 0x20;
						}
						if (L != 0) {
							seg |= 0x40;
						}
						if (LT != 0) {
							seg |= 0x80;
						}
						
						if (T != 0 && R != 0 && B != 0 && L != 0) {
							seg = (byte)0xFF;
						} else if (T == 0 && R == 0 && B == 0 && L == 0) {
							continue;
						}
						clipData[i0][RenderSettings.areaOffsetX + i1][RenderSettings.areaOffsetY + i2] = seg;
					}
				}
			}
			// When a row ends, the sweep moves to the next row. The scanY limit is checked only in
			// the else branch, so the finish is noticed on a later tick.
			scanX += scanStep;
			if (scanX >= maxScanX) {
				System.out.println("Loading: " + scanX + ", " + scanY);
				scanX = 10;
				scanY += scanStep;
				primed = false;
			} else if (scanY >= maxScanY) {
				collecting = false;
				if (clipData == null) {
					RenderSettings.endCollection();
				} else {
					System.out.println("Collecting data finished... writing file");
					collecting = false;
					try {
						// setLength(0) clears an earlier file. Each nonzero tile is then written
						// as a six-byte big-endian record: x short, y short, plane byte, shape
						// byte.
						RandomAccessFile rf = new RandomAccessFile(new File(ClientDirectories.getDumpsDirectory(), "clippings.bin"), "rw");
						rf.setLength(0);
						for (int i0 = 0; i0 < 4; i0++) {
							for (int i1 = 0; i1 < clipData[i0].length; i1++) {
								for (int i2 = 0; i2 < clipData[i0][i1].length; i2++) {
									byte b = clipData[i0][i1][i2];
									if (b != 0) {
										rf.writeShort(i1);
										rf.writeShort(i2);
										rf.writeByte(i0);
										rf.writeByte(b);
									}
								}
							}
						}
						rf.close();
						System.out.println("File written.");
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					
				}
				return;
			}

			board.loadArea(scanX, scanY);
			board.setState(1);
		}
		
	}
	
	/**
	 * Maps any value into [0, twoPi); -5 with 2048 gives 2043.
	 */
	private static final double wrapAngle(double rawAngle, double twoPi) {
		double angle = rawAngle % twoPi;
		return angle < 0 ? angle + twoPi : angle;
	}
	
	private static int toInt(double d) {
		return (int) d;
	}
	
	/**
	 * Returns the whole gap when it is over 1000, so far targets snap. A gap between 0 and 0.75
	 * returns 0; other gaps are limited to ±5 and truncated. From 100 toward 103.4 gives 3, and
	 * toward 200 gives 5.
	 */
	private static final double clampStep(int coord, double targetStep) {
		double raw = targetStep - coord;
		if (raw > 1000 || raw < -1000) {
			return (int)raw;
		} else if (raw < 0 && raw >= 0.75) {
			return 0;
		} else if (raw >= 0 && raw <= 0.75) {
			return 0;
		}
		if (raw > 5) {
			raw = 5;
		} else if (raw < -5) {
			raw = -5;
		}
		return (int)raw;
	}
	
	/**
	 * Moves each camera field a limited amount toward the interpolated pose, so the camera trails
	 * the script smoothly.
	 */
	public void applyStep(double d) {
		RenderSettings.cameraX += (int)clampStep(RenderSettings.cameraX, curX);
		RenderSettings.cameraY += (int)clampStep(RenderSettings.cameraY, curY);
		RenderSettings.cameraZ += (int)clampStep(RenderSettings.cameraZ, curZ);
		RenderSettings.cameraYaw += (int)clampStep(RenderSettings.cameraYaw, curYaw);
		RenderSettings.cameraPitch += (int)clampStep(RenderSettings.cameraPitch, curPitch);
	}
	
	public void reset() {
		// Entry 0 is used as the starting pose, so reading begins at entry 1. A holdFrames of 0
		// makes the next tick load it at once.
		pos = 1;
		holdFrames = 0;
		frameCount = 0;
		
		if (script == null) {
			return;
		}

		if (script.length < 6) {
			return;
		}
		
		curX = script[0];
		curY = script[1];
		curZ = script[2];
		curYaw = script[3] & 2047;
		curPitch = script[4] & 2047;
		
		// Pulls the camera toward the start pose by one clamped step.
		applyStep(1);
	}
	
	public void stop() {
		
	}
}
