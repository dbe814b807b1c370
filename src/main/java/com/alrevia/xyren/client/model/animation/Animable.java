/*
 * Draws a scene object by asking its subclass for a model, scaling that model by a per-instance
 * view factor and rendering it at the given point. Any exception during lookup or rendering is
 * caught and logged once per object id and exception class, so the caller never sees it.
 * renderWithSlots wraps renderModel between XyrenWorldRenderer.beginSlot and endSlot. The defaults
 * of findModel and getModel return null, in which case nothing is drawn.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.io.cache.Node;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.entity2.SlotCache;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.render.terrain.TerrainTile;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Animable
	extends Node
{

	protected int originX;

	protected int originY;

	protected int extentX;

	protected int extentY;

	protected boolean adjustToTerrain;

	public TerrainTile[] tiles;

	public int lifetimeMillis;

	public double viewFactor;

	public double renderScale;

	private SlotCache slotCache;

	private static final Set<Integer> loggedErrors = ConcurrentHashMap.newKeySet();

	/**
	 * The twelve plain int parameters go unchanged to renderAtPoint. Only a SequenceAnimation
	 * looks its model up by seed and tile; other objects go through findModel, which by default
	 * calls getModel(kind).
	 */
	public void renderModel(int a, int b, int c, int d, int e, int f, int g, int h, int j, int k, int l, int m, int alpha, long seed, int objId, int kind)
	{

		try
		{

			// A placed object's model takes what its parameters name: the seed, its tile (k, l)
			// and the loop cycle its frames advance by.
			RenderModel model = this instanceof SequenceAnimation
				? this.findModel((int) seed, k, l, Client.loopCycle)
				: this.findModel(kind, a, b, seed);
			if (model != null)
			{

				// The first factor comes from resolveRenderScale. It is 1.0 for the local player
				// and otherwise the renderer's alpha for this instance. The renderer keys that
				// alpha by identity hash and kindCode, the same pair passed here.
				model.applyScale(this.resolveRenderScale(), (float) this.renderScale, System.identityHashCode(this), this.kindCode());
				model.setRenderFlag(this.renderFlag());
				// Copied on every successful render, so lifetimeMillis keeps the constructor's
				// 1000 until a model is found.
				this.lifetimeMillis = model.lifetimeMillis;
				model.renderAtPoint(a, b, c, d, e, f, g, h, j, k, l, m, alpha, seed, objId, kind, true);
			}
		} catch (Exception exception)
		{

			// Log each object/exception pair only once
			int key = objId ^ exception.getClass().getName().hashCode();
			// Set.add returns false for a key already seen, so repeats of the same objId and
			// exception class are printed only the first time.
			if (loggedErrors.add(key))
			{
				System.err.println("[Animable.renderModel] skipped objID=" + objId + " ex=" + exception.getClass().getSimpleName() + ": " + exception.getMessage());
			}

		}
	}

	public final void renderWithSlots(SlotCache slots, int slot, int a, int b, int c, int d, int e, int f, int g, int h, int j, int k, int l, int m, int alpha, long seed,
		int objId, int kind)
	{

		// The finally block runs endSlot whenever beginSlot has run, even if an Error escapes
		// renderModel's catch of Exception.
		XyrenWorldRenderer.beginSlot(slots, slot);

		try
		{

			this.renderModel(a, b, c, d, e, f, g, h, j, k, l, m, alpha, seed, objId, kind);
		} finally
		{

			XyrenWorldRenderer.endSlot();
		}
	}

	public final SlotCache slotCache()
	{

		// Creates the cache on first request, then returns that same instance.
		if (this.slotCache == null)
		{
			this.slotCache = new SlotCache();
		}

		return this.slotCache;
	}

	public void setOrigin(int originX, int originY, int sizeX, int sizeY)
	{

		this.originX = originX;
		this.originY = originY;
		this.extentX = sizeX;
		this.extentY = sizeY;
		// setOrigin is the only place that sets this flag to true; the constructor starts it
		// false.
		this.adjustToTerrain = true;
	}

	public RenderModel findModel(int kind, int objID, int b, long seed)
	{

		return this.getModel(kind);
	}

	public RenderModel getModel(int kind)
	{

		return null;
	}

	public RenderModel fallbackModel()
	{

		return null;
	}

	private float resolveRenderScale()
	{

		// Compares by reference. For the local player it also resets viewFactor and renderScale to
		// 1.0 on every call, overwriting any other value.
		if (this == Client.localPlayer)
		{

			this.viewFactor = 1.0;
			this.renderScale = 1.0;
			return 1.0F;
		} else
		{

			return (float) this.computeViewFactor();
		}
	}

	protected final double computeViewFactor()
	{

		// Also stores the result in viewFactor, replacing the constructor's 0.25 default.
		float factor = XyrenWorldRenderer.getAlpha(System.identityHashCode(this), this.kindCode());
		this.viewFactor = factor;
		return factor;
	}

	private static double clamp(double value, double low, double high)
	{

		if (value < low)
		{
			return low;
		} else
		{
			return value > high ? high : value;
		}
	}

	private int kindCode()
	{

		String name = this.getClass().getName();
		// Classifies by class-name suffix: a class named ...Player gives 1, ...NPC gives 2, and
		// anything else gives 3.
		if (name.endsWith(".Player"))
		{
			return 1;
		} else
		{
			return name.endsWith(".NPC") ? 2 : 3;
		}
	}

	protected int renderFlag()
	{

		return this instanceof ArchiveUtil ? 1 : 0;
	}

	/**
	 * viewFactor starts at 0.25 and keeps that value until computeViewFactor or the local-player
	 * branch replaces it.
	 */
	public Animable()
	{

		super();
		this.viewFactor = 0.25;
		this.renderScale = 1.0;
		this.originX = 0;
		this.originY = 0;
		this.extentX = 0;
		this.extentY = 0;
		this.adjustToTerrain = false;
		this.lifetimeMillis = 1000;
	}
}
