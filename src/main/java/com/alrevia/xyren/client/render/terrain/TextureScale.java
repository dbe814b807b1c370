package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

/**
 * The GL sampler objects the texture atlas is read through, and the scale each texture is
 * repeated at.
 */
public final class TextureScale {

    private TextureScale() {
    }

    /** Creates a sampler with repeat wrapping and linear mipmapped filtering. */
    public static int createSampler(GL30 gl) {
        IntBuffer ids = BufferUtils.newIntBuffer(1);
        gl.glGenSamplers(1, ids);
        int sampler = ids.get(0);
        gl.glSamplerParameteri(sampler, GL20.GL_TEXTURE_WRAP_S, GL20.GL_REPEAT);
        gl.glSamplerParameteri(sampler, GL20.GL_TEXTURE_WRAP_T, GL20.GL_REPEAT);
        gl.glSamplerParameteri(sampler, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR_MIPMAP_LINEAR);
        gl.glSamplerParameteri(sampler, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        return sampler;
    }

    /** Binds the sampler to texture unit 0. */
    public static void bindSampler(GL30 gl, int sampler) {
        gl.glBindSampler(0, sampler);
    }

    /** Makes a newly filled atlas layer read through the atlas sampler on unit 0. */
    public static void assignLayer(GL30 gl, int sampler, int layer, int textureId) {
        if (sampler != 0 && layer >= 0 && textureId >= 0) {
            bindSampler(gl, sampler);
        }
    }

    public static void releaseSampler(int sampler) {
        if (Gdx.gl30 != null && sampler != 0) {
            IntBuffer ids = BufferUtils.newIntBuffer(1);
            ids.put(0, sampler);
            Gdx.gl30.glDeleteSamplers(1, ids);
        }
    }

    /** Unbinds any sampler from unit 0, so the texture's own parameters apply. */
    public static void applyDefault(GL30 gl) {
        if (gl != null) {
            gl.glBindSampler(0, 0);
        }
    }

    /** The repeat scale of a texture, as the material table holds it. */
    public static float scaleFor(int textureId) {
        return GlArrayHandles.getScale(textureId);
    }
}
