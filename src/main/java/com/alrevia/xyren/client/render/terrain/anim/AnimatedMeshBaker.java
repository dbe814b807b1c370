/*
 * Bakes one animated pose of a model on the CPU into compact buffers: half-float positions with an
 * opacity channel, and byte normals with a hidden flag. A bake fetches or builds a cached
 * rest-pose snapshot for the model, holding positions, normals, vertex groups and triangle groups.
 * It copies that snapshot into per-thread scratch arrays, applies one animation frame or blends
 * two frames chosen per group by a sorted key list, then packs the result. While packing it also
 * records the height range, horizontal radius, average face alpha, centroids of the faces named by
 * light profiles, and samples of emitter vertices. The snapshot cache is shared between threads
 * under a lock, while each thread's scratch arrays are reused from one bake to the next.
 */
package com.alrevia.xyren.client.render.terrain.anim;

import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.animation.LabelGroups;
import com.alrevia.xyren.client.render.light.LightProfile;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class AnimatedMeshBaker {

	/**
	 * Keys are held weakly, so a model's snapshot can be dropped once nothing else references the
	 * model. The explicit lock in getSnapshot makes check-and-rebuild a single step.
	 */
	private static final Map<RenderModel, MeshSnapshot> meshCache =
			Collections.synchronizedMap(new WeakHashMap<RenderModel, MeshSnapshot>());

	/**
	 * Each thread owns its scratch arrays, so concurrent bakes never write into each other's pose
	 * data. The arrays grow on demand and are reused.
	 */
	private static final ThreadLocal<BakeScratch> scratchLocal =
			ThreadLocal.withInitial(BakeScratch::new);

	private AnimatedMeshBaker() {
	}

	/**
	 * Passes -1 as the secondary id and a null key list, so only the single-animation path in
	 * bakeAnimated can run.
	 */
	public static BakedMesh bake(RenderModel mesh, int animationId, int maxBakedVertices) {
		return bakeAnimated(mesh, animationId, -1, null, maxBakedVertices);
	}

	public static BakedMesh bakeAnimated(
			RenderModel m,
			int primaryAnim,
			int secondaryAnim,
			int[] keyIdx,
			int maxBakedVertices) {
		if (m == null) return null;
		if (AnimationFrame.isUnsupported(primaryAnim) || AnimationFrame.isUnsupported(secondaryAnim)) return null;

		final int nVerts = m.vertexCount;
		// The vertex count must be positive, fit the caller's per-mesh budget and be backed by
		// model storage. Otherwise the bake returns null before anything is allocated.
		if (nVerts <= 0 || nVerts > maxBakedVertices || m.vertexCapacity() < nVerts) return null;

		// Null when the model has neither precomputed vertex groups nor any usable vertex labels.
		MeshSnapshot snapshot = getSnapshot(m, nVerts);
		if (snapshot == null || snapshot.vertexGroups == null) return null;

		BakeScratch scratch = scratchLocal.get();
		// Overwrites the positions and normals with the rest pose and zeroes alpha, hidden flags
		// and the alpha totals, so nothing from an earlier bake on this thread leaks in.
		scratch.load(snapshot, nVerts);

		try {
			// A negative primary id that passed the support check skips posing, and the rest pose
			// is packed unchanged.
			if (primaryAnim >= 0) {
				boolean ok;
				// Blending needs both a non-negative secondary id and a key list. If either is
				// missing, only the primary frame is applied.
				if (secondaryAnim >= 0 && keyIdx != null) {
					ok = blendAnimations(
							m, snapshot.vertexGroups,
							primaryAnim, secondaryAnim, keyIdx,
							scratch.posX, scratch.posY, scratch.posZ,
							scratch.normX, scratch.normY, scratch.normZ,
							scratch.alphaValues, scratch.hiddenFlags, snapshot.triangleGroups,
							scratch);
				} else {
					ok = applyAnimation(
							m, snapshot.vertexGroups,
							primaryAnim,
							scratch.posX, scratch.posY, scratch.posZ,
							scratch.normX, scratch.normY, scratch.normZ,
							scratch.alphaValues, scratch.hiddenFlags, snapshot.triangleGroups,
							scratch);
				}
				// A missing frame, or one without label groups, yields null instead of a partly
				// posed mesh.
				if (!ok) return null;
			}

			return buildBakedMesh(
					m,
					scratch.posX, scratch.posY, scratch.posZ,
					scratch.normX, scratch.normY, scratch.normZ,
					scratch.alphaValues, scratch.hiddenFlags, scratch.averageAlpha(),
					snapshot.triangleGroups,
					nVerts,
					maxBakedVertices);
		} catch (Throwable error) {
			// Exceptions and errors raised while posing or packing become a null result. This
			// includes the label-241 and out-of-range vertex rejections in applyKeyframe.
			return null;
		}
	}

	/**
	 * Rebuilds the snapshot when the cached one disagrees with the model on vertex count, triangle
	 * count or vertex capacity. A failed build is not stored, so the next call tries again.
	 */
	private static MeshSnapshot getSnapshot(RenderModel m, int nVerts) {
		synchronized (meshCache) {
			MeshSnapshot snapshot = meshCache.get(m);
			if (snapshot == null
					|| snapshot.vertexCount != nVerts
					|| snapshot.triangleCount != m.triangleCount
					|| snapshot.layoutVersion != m.vertexCapacity()) {
				snapshot = MeshSnapshot.create(m, nVerts);
				if (snapshot == null) return null;
				meshCache.put(m, snapshot);
			}
			return snapshot;
		}
	}

	/**
	 * Buckets vertex indices by label with a counting pass, then a fill pass. Labels outside
	 * 0..255 are skipped. For example, labels [2,0,2] give groups[0]=[1], groups[1]=[] and
	 * groups[2]=[0,2]. Returns null when there are no labels or none are valid.
	 */
	private static int[][] buildVertexGroups(RenderModel m, int nVerts) {
		if (m.vertexLabels == null) return null;

		int[] counts = new int[256];
		int maxGroup = -1;
		for (int i = 0; i < nVerts; i++) {
			int g = m.vertexLabels[i];
			if (g < 0 || g >= counts.length) continue;
			counts[g]++;
			if (g > maxGroup) maxGroup = g;
		}
		if (maxGroup < 0) return null;

		int[][] groups = new int[maxGroup + 1][];
		for (int g = 0; g <= maxGroup; g++) {
			groups[g] = new int[counts[g]];
			// Resets each count so that, in the next pass, it serves as that bucket's write
			// cursor.
			counts[g] = 0;
		}

		for (int i = 0; i < nVerts; i++) {
			int g = m.vertexLabels[i];
			if (g < 0 || g > maxGroup) continue;
			groups[g][counts[g]++] = i;
		}

		return groups;
	}

	/**
	 * Same counting bucket sort as buildVertexGroups, over triangle labels.
	 */
	private static int[][] buildTriangleGroups(RenderModel m) {
		if (m.triangleLabels == null || m.triangleCount <= 0) return null;

		int[] counts = new int[256];
		int maxGroup = -1;
		// Never reads past the label array, even if triangleCount claims more triangles.
		int count = Math.min(m.triangleCount, m.triangleLabels.length);
		for (int i = 0; i < count; i++) {
			int g = m.triangleLabels[i];
			if (g < 0 || g >= counts.length) continue;
			counts[g]++;
			if (g > maxGroup) maxGroup = g;
		}
		if (maxGroup < 0) return null;

		int[][] groups = new int[maxGroup + 1][];
		for (int g = 0; g <= maxGroup; g++) {
			groups[g] = new int[counts[g]];
			counts[g] = 0;
		}

		for (int i = 0; i < count; i++) {
			int g = m.triangleLabels[i];
			if (g < 0 || g > maxGroup) continue;
			groups[g][counts[g]++] = i;
		}

		return groups;
	}

	private static void computeNormals(
			RenderModel m, float[] nx, float[] ny, float[] nz, int nVerts) {
		computeDisplacedNormals(m, nx, ny, nz, nVerts, null, null, null);
	}

	/**
	 * Smooth vertex normals: each face's unnormalized cross product is added to its three corners,
	 * so larger faces weigh more, and each sum is then normalized. When the vertex arrays are
	 * null, coordinates are read from the model instead.
	 */
	private static void computeDisplacedNormals(
			RenderModel m,
			float[] nx, float[] ny, float[] nz,
			int nVerts,
			float[] vertX, float[] vertY, float[] vertZ) {
		Arrays.fill(nx, 0, nVerts, 0f);
		Arrays.fill(ny, 0, nVerts, 0f);
		Arrays.fill(nz, 0, nVerts, 0f);

		int[] ta = m.vertexA;
		int[] tb = m.vertexB;
		int[] tc = m.vertexC;
		// With no triangle data, every normal becomes the up vector (0,1,0).
		if (ta == null || tb == null || tc == null || m.triangleCount <= 0) {
			clearNormals(nx, ny, nz, nVerts);
			return;
		}

		// Loops only as far as the shortest index array reaches.
		int nTri = Math.min(m.triangleCount, Math.min(ta.length, Math.min(tb.length, tc.length)));
		for (int t = 0; t < nTri; t++) {
			int ia = ta[t], ib = tb[t], ic = tc[t];
			// Triangles that reference a vertex outside 0..nVerts-1 add nothing to any normal.
			if (ia < 0 || ib < 0 || ic < 0 || ia >= nVerts || ib >= nVerts || ic >= nVerts) continue;

			float ax = vertX == null ? m.vertexX(ia) : vertX[ia];
			float ay = vertY == null ? m.vertexY(ia) : vertY[ia];
			float az = vertZ == null ? m.vertexZ(ia) : vertZ[ia];
			float bx = vertX == null ? m.vertexX(ib) : vertX[ib];
			float by = vertY == null ? m.vertexY(ib) : vertY[ib];
			float bz = vertZ == null ? m.vertexZ(ib) : vertZ[ib];
			float cx = vertX == null ? m.vertexX(ic) : vertX[ic];
			float cy = vertY == null ? m.vertexY(ic) : vertY[ic];
			float cz = vertZ == null ? m.vertexZ(ic) : vertZ[ic];

			// Compute face normal via cross product
			float ux = ax - bx, uy = ay - by, uz = az - bz;
			float vx = ax - cx, vy = ay - cy, vz = az - cz;
			float fnx = uz * vy - uy * vz;
			float fny = uy * vx - ux * vy;
			float fnz = ux * vz - uz * vx;

			// Accumulate to vertex normals
			nx[ia] += fnx; ny[ia] += fny; nz[ia] += fnz;
			nx[ib] += fnx; ny[ib] += fny; nz[ib] += fnz;
			nx[ic] += fnx; ny[ic] += fny; nz[ic] += fnz;
		}

		for (int i = 0; i < nVerts; i++) {
			float len = (float) Math.sqrt(nx[i] * nx[i] + ny[i] * ny[i] + nz[i] * nz[i]);
			// A vertex with no valid faces, or only degenerate ones, falls back to the up vector
			// instead of dividing by a near-zero length.
			if (len > 1.0e-6f) {
				nx[i] /= len;
				ny[i] /= len;
				nz[i] /= len;
			} else {
				nx[i] = 0f;
				ny[i] = 1f;
				nz[i] = 0f;
			}
		}
	}

	private static void clearNormals(float[] nx, float[] ny, float[] nz, int nVerts) {
		for (int i = 0; i < nVerts; i++) {
			nx[i] = 0f;
			ny[i] = 1f;
			nz[i] = 0f;
		}
	}

	/**
	 * Applies a frame's transforms in stored order. Each transform names a slot in the frame's
	 * label groups; the slot's label chooses the operation and its member list chooses the
	 * targets. One pivot object is shared across the whole frame, so a label-0 transform sets the
	 * centre for the rotations and scales after it. Label 240 moves positions without turning the
	 * normals, so normals are rebuilt once from the posed positions at the end.
	 */
	private static boolean applyAnimation(
			RenderModel m,
			int[][] vertexGroups,
			int animationId,
			float[] posX, float[] posY, float[] posZ,
			float[] nx, float[] ny, float[] nz,
			float[] alphaValues,
			float[] hiddenFlags,
			int[][] triGroups,
			BakeScratch scratch) {
		AnimationFrame anim = AnimationFrame.forId(animationId);
		if (anim == null || anim.labelGroups == null) return false;

		LabelGroups skin = anim.labelGroups;
		PoseCenter center = new PoseCenter();
		boolean recomputeNormals = false;

		for (int i = 0; i < anim.transformCount; i++) {
			int group = anim.transformGroups[i];
			// Transforms whose slot lies outside either label-group array are ignored.
			if (group < 0 || group >= skin.labels.length || group >= skin.groups.length) continue;
			applyKeyframe(
					m,
					center,
					vertexGroups,
					triGroups,
					posX, posY, posZ,
					nx, ny, nz,
					alphaValues,
					hiddenFlags,
					skin.labels[group],
					skin.groups[group],
					anim.transformX[i],
					anim.transformY[i],
					anim.transformZ[i],
					scratch);
			recomputeNormals |= skin.labels[group] == 240;
		}

		if (recomputeNormals) {
			computeDisplacedNormals(m, nx, ny, nz, m.vertexCount, posX, posY, posZ);
		}
		return true;
	}

	/**
	 * Runs two passes over the same arrays, each with its own pivot. The primary pass applies
	 * slots missing from the key list, plus listed slots whose primary label is 0. The secondary
	 * pass applies listed slots, plus any slot whose primary label is 0. Pivot transforms
	 * therefore run in both passes. The cursors only move forward, so the key list and each
	 * frame's transform slots must be in ascending order.
	 */
	private static boolean blendAnimations(
			RenderModel m,
			int[][] vertexGroups,
			int animationA,
			int animationB,
			int[] keyframeIndices,
			float[] posX, float[] posY, float[] posZ,
			float[] nx, float[] ny, float[] nz,
			float[] alphaValues,
			float[] hiddenFlags,
			int[][] triGroups,
			BakeScratch scratch) {
		AnimationFrame primary = AnimationFrame.forId(animationA);
		AnimationFrame secondary = AnimationFrame.forId(animationB);
		if (primary == null || primary.labelGroups == null || secondary == null || secondary.labelGroups == null) return false;

		LabelGroups skinA = primary.labelGroups;
		LabelGroups skinB = secondary.labelGroups;

		PoseCenter centerA = new PoseCenter();
		boolean recomputeNormals = false;
		IndexCursor cursorA = new IndexCursor(keyframeIndices);
		for (int i = 0; i < primary.transformCount; i++) {
			int group = primary.transformGroups[i];
			// The cursor is advanced before the validity check, so a skipped slot still moves it
			// forward.
			int keyIdx = cursorA.advanceTo(group);
			if (!isTrackIndexValid(skinA, group)) continue;
			int labelA = skinA.labels[group];
			if (group == keyIdx && labelA != 0) continue;

			applyKeyframe(
					m,
					centerA,
					vertexGroups,
					triGroups,
					posX, posY, posZ,
					nx, ny, nz,
					alphaValues,
					hiddenFlags,
					labelA,
					skinA.groups[group],
					primary.transformX[i],
					primary.transformY[i],
					primary.transformZ[i],
					scratch);
			recomputeNormals |= labelA == 240;
		}

		PoseCenter centerB = new PoseCenter();
		IndexCursor cursorB = new IndexCursor(keyframeIndices);
		for (int i = 0; i < secondary.transformCount; i++) {
			int group = secondary.transformGroups[i];
			int keyIdx = cursorB.advanceTo(group);
			// -1 when the slot is not in the primary skin, so such a slot passes only if it is
			// listed.
			int labelA = isTrackIndexValid(skinA, group) ? skinA.labels[group] : -1;
			if (group != keyIdx && labelA != 0) continue;
			if (!isTrackIndexValid(skinB, group)) continue;

			applyKeyframe(
					m,
					centerB,
					vertexGroups,
					triGroups,
					posX, posY, posZ,
					nx, ny, nz,
					alphaValues,
					hiddenFlags,
					skinB.labels[group],
					skinB.groups[group],
					secondary.transformX[i],
					secondary.transformY[i],
					secondary.transformZ[i],
					scratch);
			recomputeNormals |= skinB.labels[group] == 240;
		}

		if (recomputeNormals) {
			computeDisplacedNormals(m, nx, ny, nz, m.vertexCount, posX, posY, posZ);
		}
		return true;
	}

	private static boolean isTrackIndexValid(LabelGroups skin, int group) {
		return skin != null
				&& group >= 0
				&& group < skin.labels.length
				&& group < skin.groups.length;
	}

	/**
	 * Dispatches on the label. 240 offsets single vertices, 0 sets the pivot, 1 translates, 2
	 * rotates, 3 scales and 5 changes face alpha; 241 is rejected and any other label does
	 * nothing. The members are group ids for labels 0–3 and 5, but raw vertex indices for label
	 * 240.
	 */
	private static void applyKeyframe(
			RenderModel m,
			PoseCenter center,
			int[][] vertexGroups,
			int[][] triGroups,
			float[] posX, float[] posY, float[] posZ,
			float[] nx, float[] ny, float[] nz,
			float[] alphaValues,
			float[] hiddenFlags,
			int label,
			int[] groupIndices,
			float dx, float dy, float dz,
			BakeScratch scratch) {
		if (groupIndices == null || vertexGroups == null) return;

		if (label == 240) {
			for (int group : groupIndices) {
				// An index outside the scratch arrays throws, and bakeAnimated turns that into a
				// null mesh.
				if (group < 0 || group >= posX.length) {
					throw new IllegalArgumentException("Sampled pose vertex outside model");
				}
				posX[group] += m.translateX(dx, dz);
				posY[group] += m.translateY(dy);
				posZ[group] += m.translateZ(dx, dz);
			}
		} else if (label == 241) {
			throw new IllegalArgumentException("Sampled face alpha requires CPU animation");
		} else if (label == 0) {
			// The pivot is the mean position of all vertices in the listed groups, plus the
			// offset. For example, vertices at x=0 and x=10 with dx=2 give offsetX=7. With no
			// vertices, the pivot is the offset itself.
			int count = 0;
			float sx = 0f, sy = 0f, sz = 0f;
			for (int group : groupIndices) {
				if (group < 0 || group >= vertexGroups.length) continue;
				for (int vi : vertexGroups[group]) {
					sx += posX[vi];
					sy += posY[vi];
					sz += posZ[vi];
					count++;
				}
			}
			if (count > 0) {
				center.offsetX = sx / count + dx;
				center.offsetY = sy / count + dy;
				center.offsetZ = sz / count + dz;
			} else {
				center.offsetX = dx;
				center.offsetY = dy;
				center.offsetZ = dz;
			}
		} else if (label == 1) {
			forEachIndexIn(vertexGroups, groupIndices, vi -> {
				posX[vi] += dx;
				posY[vi] += dy;
				posZ[vi] += dz;
			});
		} else if (label == 2) {
			// Angles are truncated to ints and masked to table indices 0..2047. Rotations run yaw,
			// then pitch, then roll, about the pivot, and a zero angle skips its step.
			int yaw = (int) dz & 0x7ff;
			int pitch = (int) dx & 0x7ff;
			int roll = (int) dy & 0x7ff;
			forEachIndexIn(vertexGroups, groupIndices, vi -> {
				float rx = posX[vi] - center.offsetX;
				float ry = posY[vi] - center.offsetY;
				float rz = posZ[vi] - center.offsetZ;

				// Fixed-point rotations: table values are scaled by 2^16
				if (yaw != 0) {
					float sinY = TrigTables.SINE[yaw];
					float cosY = TrigTables.COSINE[yaw];
					float t = ry * cosY - rx * sinY;
					// The cast binds before the shift, so the product is truncated to int and then
					// shifted right arithmetically, which floors. For example, -98304 becomes -2,
					// not -1.5.
					t = (int) t >> 16;
					rx = ry * sinY + rx * cosY;
					rx = (int) rx >> 16;
					ry = t;
				}
				if (pitch != 0) {
					float sinP = TrigTables.SINE[pitch];
					float cosP = TrigTables.COSINE[pitch];
					float t = ry * sinP + rz * cosP;
					t = (int) t >> 16;
					ry = ry * cosP - rz * sinP;
					ry = (int) ry >> 16;
					rz = t;
				}
				if (roll != 0) {
					float sinR = TrigTables.SINE[roll];
					float cosR = TrigTables.COSINE[roll];
					float t = rz * cosR - rx * sinR;
					t = (int) t >> 16;
					rx = rz * sinR + rx * cosR;
					rx = (int) rx >> 16;
					rz = t;
				}

				posX[vi] = rx + center.offsetX;
				posY[vi] = ry + center.offsetY;
				posZ[vi] = rz + center.offsetZ;
				// The normal is turned by the same three angles, without the integer truncation
				// used for positions.
				rotateVertexAngles(nx, ny, nz, vi, pitch, roll, yaw);
			});
		} else if (label == 3) {
			forEachIndexIn(vertexGroups, groupIndices, vi -> {
				// 128 means unchanged size. For example, dx=64 moves a vertex 10 units from the
				// pivot to 5 units.
				posX[vi] = center.offsetX + (posX[vi] - center.offsetX) * dx / 128f;
				posY[vi] = center.offsetY + (posY[vi] - center.offsetY) * dy / 128f;
				posZ[vi] = center.offsetZ + (posZ[vi] - center.offsetZ) * dz / 128f;
				// A scale of zero on all three axes marks the vertex hidden; the packer writes
				// that flag into the fourth normal byte.
				if ((int) dx == 0 && (int) dy == 0 && (int) dz == 0) {
					hiddenFlags[vi] = 1f;
				}
			});
		} else if (label == 5) {
			applyFaceAlpha(m, triGroups, groupIndices, alphaValues, dx, scratch);
		}
	}

	/**
	 * Reads the normal with y and z swapped and writes it back the same way. Each result is
	 * multiplied by 2^-16 to remove the table scale.
	 */
	private static void rotateVertexAngles(
			float[] nx, float[] ny, float[] nz, int vi, int pitch, int roll, int yaw) {
		float px = nx[vi];
		float py = nz[vi];
		float pz = ny[vi];

		if (yaw != 0) {
			float sinY = TrigTables.SINE[yaw];
			float cosY = TrigTables.COSINE[yaw];
			float t = (py * sinY + px * cosY) * 1.5258789E-5f;
			py = (py * cosY - px * sinY) * 1.5258789E-5f;
			px = t;
		}
		if (pitch != 0) {
			float sinP = TrigTables.SINE[pitch];
			float cosP = TrigTables.COSINE[pitch];
			float t = py * cosP - pz * sinP;
			pz = py * sinP + pz * cosP;
			py = t * 1.5258789E-5f;
			pz *= 1.5258789E-5f;
		}
		if (roll != 0) {
			float sinR = TrigTables.SINE[roll];
			float cosR = TrigTables.COSINE[roll];
			float t = pz * sinR + px * cosR;
			pz = pz * cosR - sinR * px;
			px = t * 1.5258789E-5f;
			pz *= 1.5258789E-5f;
		}

		nx[vi] = px;
		ny[vi] = pz;
		nz[vi] = py;
	}

	private static void applyFaceAlpha(
			RenderModel m,
			int[][] triGroups,
			int[] groupIndices,
			float[] alphaValues,
			float delta,
			BakeScratch scratch) {
		if (m == null || triGroups == null || m.triAlpha == null) return;
		int[] ta = m.vertexA;
		int[] tb = m.vertexB;
		int[] tc = m.vertexC;
		if (ta == null || tb == null || tc == null) return;

		// The delta is scaled by 8 and rounded. For example, a base alpha of 100 with delta 2.5
		// becomes 100+20=120, stored as about 0.47.
		int outputDelta = Math.round(delta * 8f);
		for (int group : groupIndices) {
			if (group < 0 || group >= triGroups.length) continue;
			int[] triangles = triGroups[group];
			for (int encoded : triangles) {
				// Only the low 16 bits of a bucket entry are used as the triangle index.
				int tri = encoded & 0xffff;
				if (tri < 0
						|| tri >= m.triangleCount
						|| tri >= m.triAlpha.length
						|| tri >= ta.length
						|| tri >= tb.length
						|| tri >= tc.length) {
					continue;
				}
				// The stored alpha is read as an unsigned byte, and the clamped sum is scaled by
				// 1/255.
				int value = m.triAlpha[tri] & 0xff;
				value = clampByte(value + outputDelta);
				float alpha = value * 0.003921569f;
				// A vertex shared by several affected triangles keeps the value written last.
				setFloatIfInRange(alphaValues, ta[tri], alpha);
				setFloatIfInRange(alphaValues, tb[tri], alpha);
				setFloatIfInRange(alphaValues, tc[tri], alpha);
				// The totals stay in 0..255 byte units; averageAlpha reports them without
				// rescaling.
				scratch.alphaSum += value;
				scratch.alphaCount++;
			}
		}
	}

	private static void setFloatIfInRange(float[] values, int index, float value) {
		if (index >= 0 && index < values.length) values[index] = value;
	}

	private static int clampByte(int v) {
		if (v < 0) return 0;
		if (v > 255) return 255;
		return v;
	}

	/**
	 * A group id listed twice is visited twice, so a translate in it would be applied twice.
	 */
	private static void forEachIndexIn(int[][] groups, int[] indices, VertexVisitor visitor) {
		for (int group : indices) {
			if (group < 0 || group >= groups.length) continue;
			for (int idx : groups[group]) {
				visitor.accept(idx);
			}
		}
	}

	/**
	 * Buffers are sized for maxBakedVertices, at four shorts and four bytes per vertex, but only
	 * nVerts are written. The flips set each limit to nVerts*4. Bounds are measured at a quarter
	 * of mesh scale, with Y negated into altitude. For example, y=-40 gives altitude 10.
	 */
	private static BakedMesh buildBakedMesh(
			RenderModel m,
			float[] posX, float[] posY, float[] posZ,
			float[] nx, float[] ny, float[] nz,
			float[] alphaValues,
			float[] hiddenFlags,
			float averageAlpha,
			int[][] triGroups,
			int nVerts, int maxBakedVertices) {
		ShortBuffer posBuf = BufferUtils.newShortBuffer(maxBakedVertices * 4);
		ByteBuffer normBuf = BufferUtils.newByteBuffer(maxBakedVertices * 4);

		float minY = 99999f;
		float radiusSq = 0;
		float maxYMeshUnits = -99999f;

		for (int i = 0; i < nVerts; i++) {
			float x = posX[i];
			float y = posY[i];
			float z = posZ[i];

			posBuf.put(floatToHalf(x));
			posBuf.put(floatToHalf(y));
			posBuf.put(floatToHalf(z));
			// A vertex never touched by a face-alpha transform has alpha 0, so its fourth channel
			// is 1.
			posBuf.put(floatToHalf(1f - alphaValues[i]));

			float wx = x * 0.25f;
			float wy = y * 0.25f;
			float wz = z * 0.25f;

			float worldAltitude = -wy;
			if (worldAltitude > maxYMeshUnits) maxYMeshUnits = worldAltitude;
			if (worldAltitude < minY) minY = worldAltitude;

			float horizontalRadiusSq = wx * wx + wz * wz;
			if (horizontalRadiusSq > radiusSq) radiusSq = horizontalRadiusSq;

			// Normals are packed in x, z, y order. A set hidden flag packs as 127.
			normBuf.put(toSignedByte(nx[i]));
			normBuf.put(toSignedByte(nz[i]));
			normBuf.put(toSignedByte(ny[i]));
			normBuf.put(toSignedByte(hiddenFlags[i]));
		}

		posBuf.flip();
		normBuf.flip();

		// Puts the range at zero if no vertex updated the sentinel bounds.
		if (minY > maxYMeshUnits) {
			minY = maxYMeshUnits = 0;
		}

		float radius = (float) Math.sqrt(radiusSq);

		BakedFrame.UvRange[] sampleFaces =
				collectSampleFaces(m, posX, posY, posZ, alphaValues, triGroups, nVerts);

		ArrayList<BakedFrame.JointSample> jointSamples = new ArrayList<BakedFrame.JointSample>();
		// The particle emitter vertices get a sample of their baked position.
		short[][] emitters = m.getParticleEmitters();
		if (emitters != null) {
			for (short[] emitter : emitters) {
				int vi = emitter[0];
				if (vi >= 0 && vi < nVerts) {
					int j = vi * 4;
					jointSamples.add(new BakedFrame.JointSample(
							vi,
							halfToFloat(posBuf.get(j)),
							halfToFloat(posBuf.get(j + 1)),
							halfToFloat(posBuf.get(j + 2)),
							halfToFloat(posBuf.get(j + 3)),
							hiddenFlags[vi] > 0.5f));
				}
			}
		}
		BakedFrame.JointSample[] jointArr =
				jointSamples.isEmpty() ? null : jointSamples.toArray(new BakedFrame.JointSample[0]);

		return new BakedMesh(
				posBuf,
				normBuf,
				nVerts,
				averageAlpha,
				minY,
				maxYMeshUnits,
				radius,
				sampleFaces,
				jointArr);
	}

	/**
	 * For each light profile, resolves a triangle and records the centroid of its posed corners
	 * and their mean alpha; 0.33334 stands in for division by 3. Profiles that are null, or that
	 * resolve to an invalid triangle or corner, are skipped. Returns null when nothing is
	 * collected.
	 */
	private static BakedFrame.UvRange[] collectSampleFaces(
			RenderModel m,
			float[] posX, float[] posY, float[] posZ,
			float[] alphaValues,
			int[][] triGroups,
			int nVerts) {
		if (m == null || !m.hasLightProfiles()) return null;
		if (m.vertexA == null || m.vertexB == null || m.vertexC == null) return null;

		List<LightProfile> faces = m.getLightProfiles();
		if (faces == null || faces.isEmpty()) return null;

		ArrayList<BakedFrame.UvRange> out = new ArrayList<BakedFrame.UvRange>(faces.size());
		for (int i = 0; i < faces.size(); i++) {
			LightProfile face = faces.get(i);
			if (face == null) continue;
			int tri = resolveSampleIndex(triGroups, face);
			if (tri < 0 || tri >= m.triangleCount) continue;

			int va = m.vertexA[tri];
			int vb = m.vertexB[tri];
			int vc = m.vertexC[tri];
			if (va < 0 || va >= nVerts || vb < 0 || vb >= nVerts || vc < 0 || vc >= nVerts) continue;

			out.add(new BakedFrame.UvRange(
					tri,
					(posX[va] + posX[vb] + posX[vc]) * 0.33334f,
					(posY[va] + posY[vb] + posY[vc]) * 0.33334f,
					(posZ[va] + posZ[vb] + posZ[vc]) * 0.33334f,
					(alphaValues[va] + alphaValues[vb] + alphaValues[vc]) * 0.33334f));
		}

		return out.isEmpty() ? null : out.toArray(new BakedFrame.UvRange[out.size()]);
	}

	/**
	 * A profile without a bone group uses its direct index. Otherwise the bone-th entry of its
	 * triangle group is used. If that group is too short, up to 32 following groups are tried, and
	 * the direct index is the final fallback. For example, if group 3 has 2 entries and group 4
	 * has 6, bone 4 returns group4[4].
	 */
	private static int resolveSampleIndex(int[][] triGroups, LightProfile face) {
		int direct = face.getDirectVertex();
		if (!face.hasBoneGroup()) return direct;

		int group = face.getBoneGroup();
		int bone = face.getBoneIndex();
		if (triGroups == null || group < 0 || group >= triGroups.length) return direct;

		int[] bucket = triGroups[group];
		if (bucket != null && bone >= 0 && bone < bucket.length) return bucket[bone];

		for (int step = 0; step < 32; step++) {
			group++;
			if (group < 0 || group >= triGroups.length) break;
			bucket = triGroups[group];
			if (bucket != null && bone >= 0 && bone < bucket.length) return bucket[bone];
		}

		return direct;
	}

	public static final class BakedMesh {
		/**
		 * Per vertex: x, y, z and 1-alpha as half floats.
		 */
		public final ShortBuffer packedPositions;
		/**
		 * Per vertex: normal bytes in x, z, y order, then the hidden flag.
		 */
		public final ByteBuffer packedNormals;
		public final int vertexCount;
		/**
		 * Average face alpha in 0..255, or 0 when no face-alpha transform ran.
		 */
		public final float alpha;
		/**
		 * Lowest altitude: negated Y at quarter scale.
		 */
		public final float minY;
		public final float maxY;
		/**
		 * Largest horizontal distance from the vertical axis at quarter scale.
		 */
		public final float radius;
		public final BakedFrame.UvRange[] sampleFaces;
		public final BakedFrame.JointSample[] highlights;

		BakedMesh(
				ShortBuffer packedPositions,
				ByteBuffer packedNormals,
				int vertexCount,
				float alpha,
				float minY,
				float maxY,
				float radius,
				BakedFrame.UvRange[] sampleFaces,
				BakedFrame.JointSample[] highlights) {
			this.packedPositions = packedPositions;
			this.packedNormals = packedNormals;
			this.vertexCount = vertexCount;
			this.alpha = alpha;
			this.minY = minY;
			this.maxY = maxY;
			this.radius = radius;
			this.sampleFaces = sampleFaces;
			this.highlights = highlights;
		}
	}

	private static byte toSignedByte(float value) {
		if (value < -1f) value = -1f;
		else if (value > 1f) value = 1f;
		// Clamps to [-1,1], scales by 127 and truncates toward zero. For example, 0.5 gives 63 and
		// -1 gives -127.
		return (byte) (int) (value * 127.0F);
	}

	// Converts a float to IEEE 754 half precision with rounding
	static short floatToHalf(float f) {
		int bits = Float.floatToIntBits(f);
		int sign = bits >>> 16 & 0x8000;
		// Adding half of the 13 mantissa bits that get dropped rounds to nearest before
		// truncating.
		int val = (bits & 0x7fffffff) + 0x1000;
		if (val >= 0x47800000) {
			// An input already beyond the finite half range becomes infinity, or NaN with the top
			// mantissa bits kept. An input pushed there only by rounding saturates to the largest
			// finite half.
			if ((bits & 0x7fffffff) >= 0x47800000) {
				if (val < 0x7f800000) return (short) (sign | 0x7c00);
				return (short) (sign | 0x7c00 | (bits & 0x007fffff) >>> 13);
			}
			return (short) (sign | 0x7bff);
		}
		// Normal range: the exponent is rebiased from 127 to 15 by subtracting 112<<23, then
		// shifted into place.
		if (val >= 0x38800000) return (short) (sign | val - 0x38000000 >>> 13);
		// Magnitudes too small even for a subnormal half become a signed zero.
		if (val < 0x33000000) return (short) sign;
		// Subnormal half: the implicit bit is restored and the mantissa shifted right by an amount
		// set by the exponent, with a rounding bias.
		val = (bits & 0x7fffffff) >>> 23;
		return (short) (sign | ((bits & 0x007fffff | 0x00800000) + (0x00800000 >>> val - 102) >>> 126 - val));
	}

	// Converts an IEEE 754 half precision value back to a float
	static float halfToFloat(short h) {
		int bits = h & 0xffff;
		int sign = (bits & 0x8000) << 16;
		int exp = bits >>> 10 & 0x1f;
		int mantissa = bits & 0x3ff;
		int out;
		// A subnormal half is normalized by shifting until the implicit bit appears, and the float
		// exponent is lowered by the number of shifts.
		if (exp == 0) {
			if (mantissa == 0) out = sign;
			else {
				int e = -1;
				do {
					e++;
					mantissa <<= 1;
				} while ((mantissa & 0x400) == 0);
				out = sign | (112 - e) << 23 | (mantissa & 0x3ff) << 13;
			}
		} else if (exp == 31) {
			// Infinity and NaN map to the float's all-ones exponent, with the mantissa moved up.
			out = sign | 0x7f800000 | mantissa << 13;
		} else {
			// Rebias: 112 = 127 - 15.
			out = sign | (exp + 112) << 23 | mantissa << 13;
		}
		return Float.intBitsToFloat(out);
	}

	/**
	 * Rest-pose data shared by all threads. load only copies from these arrays, so they stay as
	 * create built them.
	 */
	private static final class MeshSnapshot {
		final int vertexCount;
		final int triangleCount;
		/**
		 * The model's vertex capacity when the snapshot was built, compared on each lookup to
		 * detect a storage change.
		 */
		final int layoutVersion;
		final float[] posX;
		final float[] posY;
		final float[] posZ;
		final float[] normX;
		final float[] normY;
		final float[] normZ;
		final int[][] vertexGroups;
		final int[][] triangleGroups;

		private MeshSnapshot(
				int vertexCount,
				int triangleCount,
				int layoutVersion,
				float[] posX,
				float[] posY,
				float[] posZ,
				float[] normX,
				float[] normY,
				float[] normZ,
				int[][] vertexGroups,
				int[][] triangleGroups) {
			this.vertexCount = vertexCount;
			this.triangleCount = triangleCount;
			this.layoutVersion = layoutVersion;
			this.posX = posX;
			this.posY = posY;
			this.posZ = posZ;
			this.normX = normX;
			this.normY = normY;
			this.normZ = normZ;
			this.vertexGroups = vertexGroups;
			this.triangleGroups = triangleGroups;
		}

		/**
		 * Prefers the model's own groups. Returns null without vertex groups. Triangle groups may
		 * be null, and then face alpha and bone-group sample lookup do nothing.
		 */
		static MeshSnapshot create(RenderModel m, int nVerts) {
			int[][] groups = m.vertexGroups != null ? m.vertexGroups : buildVertexGroups(m, nVerts);
			if (groups == null) return null;

			float[] posX = new float[nVerts];
			float[] posY = new float[nVerts];
			float[] posZ = new float[nVerts];
			float[] nx = new float[nVerts];
			float[] ny = new float[nVerts];
			float[] nz = new float[nVerts];
			for (int i = 0; i < nVerts; i++) {
				posX[i] = m.vertexX(i);
				posY[i] = m.vertexY(i);
				posZ[i] = m.vertexZ(i);
			}
			computeNormals(m, nx, ny, nz, nVerts);

			int[][] triGroups = m.triangleGroups != null ? m.triangleGroups : buildTriangleGroups(m);
			return new MeshSnapshot(
					nVerts,
					m.triangleCount,
					m.vertexCapacity(),
					posX,
					posY,
					posZ,
					nx,
					ny,
					nz,
					groups,
					triGroups);
		}
	}

	private static final class BakeScratch {
		float[] posX = new float[0];
		float[] posY = new float[0];
		float[] posZ = new float[0];
		float[] normX = new float[0];
		float[] normY = new float[0];
		float[] normZ = new float[0];
		float[] alphaValues = new float[0];
		float[] hiddenFlags = new float[0];
		float alphaSum;
		int alphaCount;

		/**
		 * Must run before each bake, since posing writes into these arrays in place.
		 */
		void load(MeshSnapshot snapshot, int nVerts) {
			ensureCapacity(nVerts);
			System.arraycopy(snapshot.posX, 0, posX, 0, nVerts);
			System.arraycopy(snapshot.posY, 0, posY, 0, nVerts);
			System.arraycopy(snapshot.posZ, 0, posZ, 0, nVerts);
			System.arraycopy(snapshot.normX, 0, normX, 0, nVerts);
			System.arraycopy(snapshot.normY, 0, normY, 0, nVerts);
			System.arraycopy(snapshot.normZ, 0, normZ, 0, nVerts);
			Arrays.fill(alphaValues, 0, nVerts, 0f);
			Arrays.fill(hiddenFlags, 0, nVerts, 0f);
			alphaSum = 0f;
			alphaCount = 0;
		}

		float averageAlpha() {
			// 0 when no triangle alpha was accumulated, otherwise clamped to 0..255.
			if (alphaCount <= 0) return 0f;
			float avg = alphaSum / alphaCount;
			if (avg < 0f) return 0f;
			if (avg > 255f) return 255f;
			return avg;
		}

		private void ensureCapacity(int minCapacity) {
			// All eight arrays grow together, keyed on posX's length. Growing drops old contents,
			// which load overwrites anyway.
			if (posX.length >= minCapacity) return;
			posX = new float[minCapacity];
			posY = new float[minCapacity];
			posZ = new float[minCapacity];
			normX = new float[minCapacity];
			normY = new float[minCapacity];
			normZ = new float[minCapacity];
			alphaValues = new float[minCapacity];
			hiddenFlags = new float[minCapacity];
		}
	}

	/**
	 * The pivot set by label 0 and read by labels 2 and 3. It starts at the origin for each pass.
	 */
	private static final class PoseCenter {
		float offsetX;
		float offsetY;
		float offsetZ;
	}

	/**
	 * Walks an ascending key list alongside ascending slot numbers without going backward. An
	 * empty or null list yields Integer.MAX_VALUE, which equals no slot.
	 */
	private static final class IndexCursor {
		private final int[] keyIndices;
		private int index;
		private int current;

		IndexCursor(int[] keyIndices) {
			this.keyIndices = keyIndices;
			if (keyIndices == null || keyIndices.length == 0) {
				this.current = Integer.MAX_VALUE;
				this.index = 0;
			} else {
				this.current = keyIndices[0];
				this.index = 1;
			}
		}

		/**
		 * Returns the first remaining key not below the slot, or the last key once the list runs
		 * out. For example, keys [2,5] give 2 for slot 1, 2 for slot 2, 5 for slot 4 and 5 for
		 * slot 7.
		 */
		int advanceTo(int group) {
			while (group > current && keyIndices != null && index < keyIndices.length) {
				current = keyIndices[index++];
			}
			return current;
		}
	}

	/**
	 * Takes a primitive int, so visiting vertices through a lambda does not box indices.
	 */
	private interface VertexVisitor {
		void accept(int vertexIndex);
	}
}
