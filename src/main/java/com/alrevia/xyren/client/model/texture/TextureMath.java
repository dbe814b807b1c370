/*
 * Builds per-texture placement data for a model. buildTransforms bounds the vertices of the given
 * faces per texture, takes the centre of each bounding box, and calls buildMatrix for every
 * texture whose material flag is non-zero. buildMatrix combines a rotation about the vertical axis
 * with an orientation built from the texture's shift and skew values, then scales its three rows.
 * The result is wrapped in a TextureTransform, and a model without material ids yields one that
 * holds only nulls.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.model.RenderModel;

public final class TextureMath {

    /**
     * indices lists the face numbers whose three vertices feed the per-texture bounds, and
     * modelZoom sets the scale of every matrix.
     */
    public static TextureTransform buildTransforms(RenderModel model,
            int baseModelFlip, int indices[], int modelZoom) {
        // Texture positions
        int tpx[] = null;
        int tpy[] = null;
        int tpz[] = null;
        float texturemat[][] = null;
        if (model.materialIds != null) {
            int textureNum = model.textureCount;

            int tminx[] = new int[textureNum];
            int tmaxx[] = new int[textureNum];
            int tminy[] = new int[textureNum];
            int tmaxy[] = new int[textureNum];
            int tminz[] = new int[textureNum];
            int tmaxz[] = new int[textureNum];
            for (int i = 0; textureNum > i; i++) {
                tminx[i] = Integer.MAX_VALUE;
                // Maxima start one above the smallest int, so the first vertex seen replaces both
                // bounds. A texture with no faces keeps MAX_VALUE and this value, whose sum wraps
                // to 0 and gives a centre of 0.
                tmaxx[i] = 0x80000001;
                tminy[i] = Integer.MAX_VALUE;
                tmaxy[i] = 0x80000001;
                tminz[i] = Integer.MAX_VALUE;
                tmaxz[i] = 0x80000001;
            }

            tpy = new int[textureNum];
            tpz = new int[textureNum];
            texturemat = new float[textureNum][];
            for (int j : indices) {
                if (model.materialIds[j] == -1) continue;
                int tex = model.materialIds[j];
                // Negative ids other than -1 keep their low 8 bits, so -2 becomes 254; ids still
                // outside 0 to textureNum-1 are skipped.
                if (tex < 0 && tex != -1) tex &= 255;
                if (tex <= -1 || tex >= textureNum) continue;

                for (int j2 = 0; j2 < 3; j2++) {
                    int x, y, z;
                    if (j2 == 0) {
                        x = model.vertexA[j];
                    } else if (j2 == 1) {
                        x = model.vertexB[j];
                    } else {
                        x = model.vertexC[j];
                    }
                    // A vertex index at or past the vertex count falls back to vertex 0.
                    if (x >= model.vertexCount) {
                        x = 0;
                    }
                    // Coordinates are scaled by 4 and truncated; vertex X feeds the x bounds, Y
                    // the y bounds and Z the z bounds, despite the local names.
                    y = (int) (model.vertexX(x) * 4.0F);
                    z = (int) (model.vertexY(x) * 4.0F);
                    int zCoord = (int) (model.vertexZ(x) * 4.0F);
                    if (y < tminx[tex]) tminx[tex] = y;
                    if (tmaxx[tex] < y) tmaxx[tex] = y;
                    if (z < tminy[tex]) tminy[tex] = z;
                    if (z > tmaxy[tex]) tmaxy[tex] = z;
                    if (zCoord < tminz[tex]) tminz[tex] = zCoord;
                    if (tmaxz[tex] < zCoord) tmaxz[tex] = zCoord;
                }
            }
            tpx = new int[textureNum];

            for (int t = 0; t < textureNum; t++) {
                int mode = 0;
                // Only the low 8 bits of the material flag count. A texture whose flag is 0, or
                // any texture when no flags exist, keeps a centre of 0 and a null matrix.
                if (model.materialFlags != null
                        && (model.materialFlags[t] & 0xff) > 0) mode = model.materialFlags[t] & 0xff;

                if (mode > 0) {
                    // Centre of the bounding box: x bounds of -40 and 120 give 40.
                    tpx[t] = (tminx[t] + tmaxx[t]) / 2;
                    tpy[t] = (tminy[t] + tmaxy[t]) / 2;
                    tpz[t] = (tmaxz[t] + tminz[t]) / 2;

                    float trx = 0;
                    float try_ = 0;
                    float trz = 0;

                    float tsx = modelZoom;
                    float tsy = modelZoom;
                    float tsz = modelZoom;
                    float sdx, sdy, sdz;

                    // the scale mode is fixed; the other branches are never taken
                    int scaleMode = 2;
                    if (scaleMode == 1) {
                        if ((int) tsx != 0) {
                            if ((int) tsx > 0) {
                                sdx = 1.0F;
                                sdz = (int) tsx / 1024.0F;
                            } else {
                                sdx = -(int) tsx / 1024.0F;
                                sdz = 1.0F;
                            }
                        } else {
                            sdx = 1f;
                            sdz = 1f;
                        }
                        sdy = 64f / tsy;
                    } else if (scaleMode == 2) {
                        // Each axis scale is 64 divided by modelZoom, so a zoom of 128 gives 0.5.
                        sdx = 64f / tsx;
                        sdy = 64f / tsy;
                        sdz = 64f / tsz;
                    } else {
                        sdx = tsx / 1024.0F;
                        sdy = tsy / 1024.0F;
                        sdz = tsz / 1024.0F;
                    }

                    // The argument order follows buildMatrix: y scale, U shift, V shift, angle,
                    // skew, then the x and z scales. Shifts and skew are cut to 16 signed bits,
                    // and without texAngle data the angle is 1.
                    texturemat[t] = buildMatrix(sdy,
                            (short) model.texShiftU[t], (short) model.texShiftV[t],
                            (model.texAngle == null ? 1
                                    : model.texAngle[t] & 0xff),
                            (short) model.texSkew[t], sdx, sdz);
                }
            }
        }

        return new TextureTransform(tpx, tpy, tpz, texturemat);
    }

    /**
     * @param angle
     *            0-255
     */
    public static float[] buildMatrix(float sy, int u, int v, int angle, int d,
            float sx, float sz) {
        // rotmat is a rotation about the Y axis by the angle, scmat is an orientation built from
        // u, v and d, and matf is their product, rotmat times scmat in row-major order.
        float[] rotmat = new float[9];
        float[] matf = new float[9];
        float[] scmat = new float[9];
        float cosa = (float) Math.cos(angle * 0.024543693F);
        float sina = (float) Math.sin(angle * 0.024543693F);
        float oneMinusCos = 1.0F - cosa;
        rotmat[0] = cosa;
        rotmat[1] = 0.0F;
        rotmat[2] = sina;
        rotmat[3] = 0.0F;
        rotmat[4] = 1.0F;
        rotmat[5] = 0.0F;
        rotmat[6] = -sina;
        rotmat[7] = 0.0F;
        rotmat[8] = cosa;

        float cw = 1.0F;
        float cx = 0.0F;
        // Dividing v by 32767 gives sindir in roughly -1 to 1; cosdir is its complement to 1, and
        // sqrtc is minus the root of 1 minus sindir squared.
        float sindir = v / 32767f;
        float cosdir = 1.0F - sindir;

        double csq = -(sindir * sindir) + 1.0;
        // This is computed in int, so u and d both at -32768 wrap to a negative sum, which the
        // clamp below turns into 0.
        double dsq = u * u + d * d;
        if (csq < 0.0) {
            csq = 0.0;
        }
        if (dsq < 0.0) {
            dsq = 0.0;
        }
        float sqrtc = -(float) Math.sqrt(csq);
        float sqrtd = (float) Math.sqrt(dsq);
        // With u, d and v all 0, the rotation is used unchanged. Another example: v = 32767 with u
        // = d = 0 enters this branch with cx 0 and cw 1, which makes scmat the identity, so matf
        // again equals rotmat.
        if (sqrtd != 0.0F || sindir != 0.0F) {
            if (sqrtd != 0.0F) {
                cx = u / sqrtd;
                cw = -d / sqrtd;
            }
            scmat[5] = cw * sqrtc;
            scmat[6] = cosdir * (cw * cx);
            scmat[3] = -cx * sqrtc;
            scmat[4] = sindir;
            scmat[0] = sindir + cw * cw * cosdir;
            scmat[7] = -cw * sqrtc;
            scmat[1] = cx * sqrtc;
            scmat[8] = sindir + cosdir * (cx * cx);
            scmat[2] = cosdir * (cw * cx);
            // Each entry is a row of rotmat dotted with a column of scmat.
            matf[0] = scmat[6] * rotmat[2] + (scmat[3] * rotmat[1]
                    + scmat[0] * rotmat[0]);
            matf[1] = scmat[1] * rotmat[0] + rotmat[1] * scmat[4] + rotmat[2]
                    * scmat[7];
            matf[3] = scmat[6] * rotmat[5] + (scmat[3] * rotmat[4] + rotmat[3]
                    * scmat[0]);
            matf[2] = scmat[8] * rotmat[2] + (scmat[5] * rotmat[1] + rotmat[0]
                    * scmat[2]);
            matf[4] = rotmat[5] * scmat[7] + (rotmat[3] * scmat[1] + scmat[4]
                    * rotmat[4]);
            matf[5] = scmat[8] * rotmat[5] + (scmat[2] * rotmat[3] + scmat[5]
                    * rotmat[4]);
            matf[6] = rotmat[6] * scmat[0] + rotmat[7] * scmat[3] + scmat[6]
                    * rotmat[8];
            matf[7] = rotmat[6] * scmat[1] + scmat[4] * rotmat[7] + scmat[7]
                    * rotmat[8];
            matf[8] = scmat[5] * rotmat[7] + scmat[2] * rotmat[6] + rotmat[8]
                    * scmat[8];
        } else {
            matf[1] = rotmat[1];
            matf[3] = rotmat[3];
            matf[0] = rotmat[0];
            matf[8] = rotmat[8];
            matf[2] = rotmat[2];
            matf[4] = rotmat[4];
            matf[6] = rotmat[6];
            matf[5] = rotmat[5];
            matf[7] = rotmat[7];
        }

        // Rows are scaled separately: row 0 by sx, row 1 by sy and row 2 by sz.
        matf[0] *= sx;
        matf[1] *= sx;
        matf[2] *= sx;

        matf[3] *= sy;
        matf[4] *= sy;
        matf[5] *= sy;
        matf[6] *= sz;
        matf[7] *= sz;
        matf[8] *= sz;

        return matf;
    }

    private TextureMath() {
    }
}
