package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.io.cache.OnDemandFetcher;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One animation frame: transform steps, each naming a label group of the file's LabelGroups and
 * carrying x, y and z amounts. Frames are decoded per animation file (archive 1) by
 * CurrentXyrenFrameDecoder; a frame id is the file id in the high 16 bits and the frame's id
 * within the file in the low 16. Skeletal (version 4) frames are built on request.
 */
public class AnimationFrame {

	private static final Map<Integer, CurrentXyrenFrameDecoder.DecodedFrames> files = new ConcurrentHashMap<>();
	private static final Set<Integer> requested = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> unsupported = ConcurrentHashMap.newKeySet();
	private static OnDemandFetcher fetcher;

	/** Delay in client ticks; 0 when the file gives none, which sequences resolve to 1. */
	public int duration;
	public LabelGroups labelGroups;
	public int transformCount;
	public int[] transformGroups;
	public float[] transformX;
	public float[] transformY;
	public float[] transformZ;

	private AnimationFrame(LabelGroups labelGroups, CurrentXyrenFrameDecoder.DecodedFrame frame) {
		this.labelGroups = labelGroups;
		transformCount = frame.stepCount;
		transformGroups = frame.links;
		transformX = frame.modX;
		transformY = frame.modY;
		transformZ = frame.modZ;
	}

	/** Sets the fetcher that missing animation files are requested from. */
	public static void init(OnDemandFetcher source) {
		fetcher = source;
		files.clear();
		requested.clear();
		unsupported.clear();
	}

	/** Decodes one animation file; a file that fails to decode is remembered as unsupported. */
	public static void load(int file, byte[] data) {
		try {
			files.put(file, CurrentXyrenFrameDecoder.decode(data, file));
			unsupported.remove(file);
		} catch (RuntimeException failure) {
			unsupported.add(file);
			System.err.println("[AnimationFrame] file " + file + ": " + failure.getMessage());
		}
	}

	/** The frame, or null while its file is missing (the file is then requested once). */
	public static AnimationFrame forId(int id) {
		if (id < 0) {
			return null;
		}
		int file = id >>> 16;
		CurrentXyrenFrameDecoder.DecodedFrames decoded = files.get(file);
		if (decoded == null) {
			if (fetcher != null && !unsupported.contains(file) && requested.add(file)) {
				fetcher.requestNormal(1, file);
			}
			return null;
		}
		CurrentXyrenFrameDecoder.DecodedFrame frame = find(decoded, id & 0xFFFF);
		if (frame == null) {
			return null;
		}
		if (frame.skeletal != null) {
			frame = frame.skeletal.buildFrame(frame.frameId);
		}
		return new AnimationFrame(new LabelGroups(decoded.opcodes, decoded.skinRows), frame);
	}

	private static CurrentXyrenFrameDecoder.DecodedFrame find(CurrentXyrenFrameDecoder.DecodedFrames decoded, int frameId) {
		for (CurrentXyrenFrameDecoder.DecodedFrame frame : decoded.frames) {
			if (frame != null && frame.frameId == frameId) {
				return frame;
			}
		}
		return null;
	}

	/** 1 when the frame is loaded, 0 while its file is pending, -1 when it can never load. */
	public static int getLoadState(int id) {
		int file = id >>> 16;
		if (id < 0 || unsupported.contains(file)) {
			return -1;
		}
		CurrentXyrenFrameDecoder.DecodedFrames decoded = files.get(file);
		if (decoded == null) {
			forId(id);
			return 0;
		}
		return find(decoded, id & 0xFFFF) != null ? 1 : -1;
	}

	/** True when the frame's file failed to decode. */
	public static boolean isUnsupported(int id) {
		return id >= 0 && unsupported.contains(id >>> 16);
	}

	/** True when the frame changes face alpha, so a model it animates needs its own alpha. */
	public static boolean usesAlpha(int id) {
		return hasStep(id, 5) || hasStep(id, 241);
	}

	/** True when the frame carries sampled per-face alpha. */
	public static boolean usesSampledFaceAlpha(int id) {
		return hasStep(id, 241);
	}

	private static boolean hasStep(int id, int type) {
		CurrentXyrenFrameDecoder.DecodedFrames decoded = id < 0 ? null : files.get(id >>> 16);
		CurrentXyrenFrameDecoder.DecodedFrame frame = decoded == null ? null : find(decoded, id & 0xFFFF);
		if (frame == null || frame.links == null) {
			return false;
		}
		for (int step = 0; step < frame.stepCount; step++) {
			if (decoded.opcodes[frame.links[step]] == type) {
				return true;
			}
		}
		return false;
	}
}
