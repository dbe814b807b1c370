package com.alrevia.xyren.client.render;

import com.alrevia.xyren.client.render.terrain.GameRenderShader;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderCommand;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.SceneScaleFbo;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.render.terrain.WaterFramebuffers;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;
import java.nio.ByteBuffer;

/**
 * Test helper: "gl" opens a plain GL window and prints the pixels the interface layers, a water
 * target and the scaled scene leave, and whether the world shader builds with its shadow lookup.
 */
public final class GpuProbe extends ApplicationAdapter {

    public static void main(String[] args) throws Exception {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL32, 3, 2);
        config.setWindowedMode(200, 100);
        new Lwjgl3Application(new GpuProbe(), config);
    }

    @Override
    public void create() {
        RenderSettings.initialize();
        int w = Gdx.graphics.getBackBufferWidth();
        int h = Gdx.graphics.getBackBufferHeight();
        RenderSettings.setViewport(0, 0, w, h);

        // Interface: a rect queued in the first layer and a command that draws after the models.
        InterfacePrimitiveRenderer ui = new InterfacePrimitiveRenderer();
        Matrix4 projection = new Matrix4().setToOrtho2D(0, 0, w, h);
        TextureAssetManager.enqueueRect(10, 10, 20, 20, 0xffff0000);
        TextureAssetManager.enqueueCommand(new RenderCommand() {
            @Override
            public boolean isAfterModels() {
                return true;
            }

            @Override
            public void render(InterfacePrimitiveRenderer r, int viewportH) {
                r.fillRect(50, 10, 20, 20, 0xff00ff00);
            }
        });
        TextureAssetManager.publishCommands();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        for (boolean afterModels : new boolean[] {false, true}) {
            ui.begin(projection, w, h);
            TextureAssetManager.renderCommands(ui, h, afterModels);
            ui.end();
        }
        System.out.println("PROBE interface " + pixel(20, h - 20) + " " + pixel(60, h - 20));

        // Water: the reflection target takes what is drawn into it.
        WaterFramebuffers water = new WaterFramebuffers();
        boolean allocated = water.allocate(2);
        water.begin();
        water.beginReflection();
        Gdx.gl.glClearColor(0f, 0f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        String reflected = pixel(1, 1);
        water.endReflection();
        water.end();
        System.out.println("PROBE water " + allocated + " " + reflected);

        // Scene: drawn at half size into the offscreen target, then composited with bloom.
        SceneScaleFbo scene = new SceneScaleFbo();
        boolean begun = scene.beginScene(0.5f, 0xff0000);
        scene.presentScene();
        System.out.println("PROBE scene " + begun + " " + pixel(w / 2, h / 2));

        // World shader: it compiles and reads the shadow cascades, so the terrain draws them.
        GameRenderShader world = new GameRenderShader();
        System.out.println("PROBE shadows " + world.compile() + " " + world.getProgram().hasUniform("ShadowSampler0"));
        Gdx.app.exit();
    }

    /** The colour at (x, y) of the bound framebuffer as r,g,b. */
    private static String pixel(int x, int y) {
        ByteBuffer buffer = BufferUtils.newByteBuffer(4);
        Gdx.gl.glReadPixels(x, y, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buffer);
        return (buffer.get(0) & 255) + "," + (buffer.get(1) & 255) + "," + (buffer.get(2) & 255);
    }
}
