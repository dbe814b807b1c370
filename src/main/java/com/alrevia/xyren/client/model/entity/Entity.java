package com.alrevia.xyren.client.model.entity;

import com.alrevia.xyren.client.model.MovementState;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.Animable;

import java.util.ArrayList;
import java.util.List;

/**
 * A moving character in the world (players and NPCs): position, facing, its stand, walk, run and
 * turn sequences, the sequence it plays and its frame timing, and the spot animations stacked on
 * it as movement states.
 */
public class Entity extends Animable {

	public int x;
	public int y;
	public int zPos;
	public int height = 200;
	public int orientation;
	public int turnStep;
	public boolean hidden;
	public long uid = -1L;
	public int targetIndex = -1;

	public int idleAnim = -1;
	public int turnAnim = -1;
	public int walkAnim = -1;
	public int walkBackAnim = -1;
	public int walkLeftAnim = -1;
	public int walkRightAnim = -1;
	public int runAnim = -1;

	/** The action sequence playing, -1 for none, with its frame index, next frame and timing. */
	public int sequenceId = -1;
	public int sequenceFrame;
	public int sequenceNextFrame = -1;
	public int sequenceCycle;
	public int sequenceDelay;

	/** The movement (stand/walk) sequence playing under the action sequence. */
	public int movementSequenceId = -1;
	public int movementFrame;
	public int movementNextFrame = -1;
	public int movementCycle;

	/** The spot animation state last loaded by applyMovementState. */
	public int animationFrame = -1;
	public int animationDelay;
	public int movementFlags;
	public int walkStep;
	public int spotNextFrame = -1;

	public int cachedModelHeight;
	public int cachedBoundsExtent;
	/** Meshes of the spot animations drawn with the body on the last build. */
	public final List<RenderModel> spotAnimModels = new ArrayList<>();
	private final List<MovementState> movementStates = new ArrayList<>();

	/** The spot animation states on this entity, in drawing order. */
	public List<MovementState> getMovementStates() {
		return movementStates;
	}

	/**
	 * Loads one state into the spot fields: its spot id, delay, height offset, walk step, the frame
	 * it shows (turnStep) and the next frame after it.
	 */
	public void applyMovementState(MovementState state) {
		animationFrame = state.animationFrame;
		animationDelay = state.animationDelay;
		movementFlags = state.movementFlags;
		walkStep = state.walkStep;
		turnStep = state.turnStep;
		targetIndex = state.targetIndex;
		spotNextFrame = state.turnStep + 1;
	}

	/** Whether the entity is drawn; a player overrides it with whether its appearance is known. */
	public boolean isVisible() {
		return !hidden;
	}
}
