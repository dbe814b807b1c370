/*
 * Exercises render-side parts of the client in two ways. The GL checks share one run of GpuProbe
 * in a separate process: probe starts it once, keeps its whole output and finds the "PROBE <name>"
 * line. Each of those tests then compares the space-separated values printed on that line. The
 * other tests drive CPU-side code directly: a scene built from synthetic region bytes and its
 * water registry, light selection and slot reuse, particle counts read from the renderer's stats
 * text, particle expiry, and a screenshot probe. Several tests change static client state and
 * restore parts of it in finally.
 */
package com.alrevia.xyren.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.WindowProbe;
import com.alrevia.xyren.client.WindowTest;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.floor.FloorDef;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightProfile;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.render.particle.HolidayCalendar;
import com.alrevia.xyren.client.render.particle.ParticlePool;
import com.alrevia.xyren.client.render.particle.ParticleType;
import com.alrevia.xyren.client.render.particle.WeatherEffects;
import com.alrevia.xyren.client.render.terrain.HeightSampler;
import com.alrevia.xyren.client.render.terrain.TerrainMeshBuilder2;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.util.region.SceneBuilderJob;
import com.badlogic.gdx.math.Vector3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The GPU hub's jobs; the GL ones run GpuProbe in its own process, under Xvfb without a display. */
class GpuJobsTest {

    /**
     * Output of the one GpuProbe run shared by every GL test; null until the first probe call
     * fills it.
     */
    private static String glOutput;

    /**
     * Synchronized so concurrent tests launch the process only once. The pattern takes the rest of
     * the first matching line, since "." stops at a newline. A missing line fails with the full
     * output as the message.
     */
    private static synchronized String[] probe(String name) throws Exception {
        if (glOutput == null) glOutput = WindowTest.run(GpuProbe.class, "gl");
        Matcher line = Pattern.compile("PROBE " + name + " (.*)").matcher(glOutput);
        assertTrue(line.find(), glOutput);
        return line.group(1).split(" ");
    }

    @Test
    void interfaceCommandsDrawInTheirOwnLayer() throws Exception {
        String[] pixels = probe("interface");
        // The first sample lies inside the red rect queued for the first layer, the second inside
        // the green rect drawn after models; each is r,g,b as GpuProbe.pixel prints it.
        assertEquals("255,0,0", pixels[0]);
        assertEquals("0,255,0", pixels[1]);
    }

    @Test
    void waterReflectionTargetTakesTheReflectionPass() throws Exception {
        String[] water = probe("water");
        // The first value says whether the water targets were allocated; the second is the pixel
        // read while the reflection target was bound and cleared to blue.
        assertEquals("true", water[0]);
        assertEquals("0,0,255", water[1]);
    }

    @Test
    void waterFloorTilesOfABuiltSceneBecomeOneWaterSurface() throws Exception {
        // Overlay 1 is textured with texture 1, a water texture; a 4 by 4 pond of it lies at local
        // tiles 8 to 11 of the region, 16 tiles into the scene.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(archive);
        byte[] flo2 = {1, 1, 0x30, 0x60, (byte) 0xa0, 2, 1, 0};
        // The archive is a file count, then each name line with its length, then the data; here
        // one entry.
        out.writeShort(1);
        out.writeBytes("flo2.dat\n");
        out.writeInt(flo2.length);
        out.write(flo2);
        ByteArrayOutputStream terrain = new ByteArrayOutputStream();
        // Bytes go out plane by plane, x outer and y inner, so the stream order follows this
        // nesting; the pond tiles get an extra pair in front of their usual bytes.
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    if (plane == 0 && x >= 8 && x < 12 && y >= 8 && y < 12) terrain.writeBytes(new byte[] {2, 1});
                    terrain.writeBytes(plane == 0 ? new byte[] {82, 1, 10} : new byte[] {0});
                }
            }
        }
        // The current overlay table is kept and cleared before loading, and the finally puts it
        // back.
        FloorDef[] overlays = FloorDef.overlays;
        FloorDef.overlays = null;
        FloorDef.loadOverlays(new StreamLoader(archive.toByteArray(), "config"));
        try {
            Client client = new Client();
            Client.regionX = 404;
            Client.regionY = 404;
            SceneBuilderJob job = new SceneBuilderJob(client);
            // 50 << 8 | 50 packs two values of 50 into one int, 12850.
            job.setSceneInputs(false, false, new byte[][] {terrain.toByteArray()}, new byte[][] {{0}}, null, false,
                    new int[] {50 << 8 | 50}, 3184, 3184, 404, 404, null, 0, false, false, null);
            Client.sceneJob = job;
            // buildScene is called repeatedly while it returns true.
            while (job.buildScene()) {
                Thread.yield();
            }
            // Publishing installs the built scene in Client.scene, which the rest of the test
            // reads.
            assertTrue(job.tryPublish(client));
            ObjectGrid scene = Client.scene;
            HeightSampler water = scene.getWaterRegistry();
            // The 4 by 4 pond gives 16 sources, one per tile.
            assertEquals(16, water.getSourceCount());
            water.updateView(scene, scene.getBaseX(), scene.getBaseY());
            // The 16 adjacent tiles merge into a single surface once the view is updated.
            assertEquals(1, water.getSurfaces().size());
            // The pond's floor asks the terrain atlas for its texture, not its floor id (0).
            int[] textures = TerrainMeshBuilder2.collectIndicesInRange(scene, 0, 0, 24, 28, 24, 28);
            // Scene tiles 24 to 27 are the pond's local 8 to 11 plus the 16-tile offset.
            assertTrue(Arrays.stream(textures).anyMatch(id -> id == 1), Arrays.toString(textures));
        } finally {
            FloorDef.overlays = overlays;
            Client.scene = null;
        }
    }

    @Test
    void sceneIsDrawnAtTheRenderScaleAndComposited() throws Exception {
        String[] scene = probe("scene");
        assertEquals("true", scene[0]);
        // Only the red channel is pinned to 255, matching the 0xff0000 the scene began with.
        assertTrue(scene[1].startsWith("255,"), scene[1]);
    }

    @Test
    void worldShaderReadsTheShadowCascades() throws Exception {
        String[] shadows = probe("shadows");
        assertEquals("true", shadows[0]);
        // The second value is whether the compiled program has the ShadowSampler0 uniform.
        assertEquals("true", shadows[1]);
    }

    @Test
    void drawnModelLightsSelectedWinterSnowEmitsAndParticlesAgeOut() throws Exception {
        // A model with a light profile queued at scene point (640, -200, 640) keeps a light there,
        // which the next frame fades in and selects for the shader.
        LightManager lights = LightManager.getInstance();
        lights.setQuality(2);
        RenderModel lamp = new RenderModel(true);
        lamp.setLightProfiles(List.of(new LightProfile().withColor(0xff8800).withDiffuse(1f, 4f)));
        XyrenWorldRenderer.submit(lamp, 640, -200, 640, 0, 0, 5, 5, 255, 42L, false);
        // The frame passed is one past the renderer's current frame, the next frame in which the
        // light fades in.
        lights.updateFrame(640f, -600f, 0f, 1f, XyrenWorldRenderer.getFrame() + 1);
        List<LightSource> lit = lights.selectLights();
        assertEquals(1, lit.size());
        assertEquals(640f, lit.get(0).getX());
        assertEquals(640f, lit.get(0).getZ());
        assertFalse(lit.get(0).isInvisible());

        // The holiday snow emits into the world's particles from its tile (3164, 3474), here local
        // (52, 50), near the player, and only in the winter window.
        ObjectGrid scene = new ObjectGrid(new int[4][105][105], new byte[4][104][104], 3112, 3424, false, false, false);
        // The emitter's tile is local 52, 50 (3164 - 3112 and 3474 - 3424), two tiles from the
        // point passed here.
        WeatherEffects.update(scene, 54, 50, 40f, 1f);
        Matcher stats = Pattern.compile("particles=(\\d+)").matcher(XyrenWorldRenderer.formatStats());
        assertTrue(stats.find());
        int snow = Integer.parseInt(stats.group(1));
        // Comparing against the calendar lets the test pass both in and out of the winter window.
        assertEquals(HolidayCalendar.isWinterHoliday(), snow > 0);

        // The bonfire's ember emitter on the spot model's vertex 0 follows it into the model
        // merged with the body, and the drawn model spawns a spark there.
        RenderModel.decode(ModelJobsTest.triangle(), 9, true);
        RenderModel spot = RenderModel.load(9, false, true);
        spot.setParticleEmitters(new short[][] {{0, ParticleType.lookupIndex("bonfire_ember")}});
        RenderModel merged = new RenderModel(new RenderModel[] {RenderModel.load(9, false, true), spot}, 1);
        // The body triangle has 3 vertices and comes first, so the spot model's vertex 0 becomes
        // vertex 0 + 3 = 3.
        assertEquals(3, merged.getParticleEmitters()[0][0]);
        XyrenWorldRenderer.submit(merged, 640, 0, 640, 0, 0, 5, 5, 255, 43L, true);
        XyrenWorldRenderer.spawnSparks(lights);
        stats = Pattern.compile("particles=(\\d+)").matcher(XyrenWorldRenderer.formatStats());
        assertTrue(stats.find());
        // Spawning sparks adds exactly one particle on top of the snow count taken earlier.
        assertEquals(snow + 1, Integer.parseInt(stats.group(1)));

        ParticlePool pool = new ParticlePool(8);
        pool.spawn(ParticleType.getByIndex(ParticleType.lookupIndex("smoke")), new Vector3(64f, 0f, 64f));
        pool.removeExpired(100.0);
        // The pass at 100 keeps the smoke particle and this one removes it, so the pass at 109
        // finds nothing left.
        assertEquals(1, pool.removeExpired(104.0));
        assertEquals(0, pool.removeExpired(109.0));
    }

    @Test
    void newLightNeverTakesTheSlotOfALightStillRegistered() {
        // One lamp stays while 254 others come and go; the next new light must not share its slot.
        LightManager lights = LightManager.getInstance();
        lights.setQuality(2);
        LightSource lamp = lights.acquire(1L, 0f, 0f, 0f, 0xffffff);
        // Each cycle acquires, removes and runs a frame update before the next acquire, while the
        // lamp stays registered throughout.
        for (int i = 0; i < 254; i++) {
            lights.acquire(100L + i, 0f, 0f, 0f, 0xffffff);
            lights.remove(100L + i);
            lights.updateFrame(0f, 0f, 0f, 1f);
        }
        LightSource next = lights.acquire(2L, 0f, 0f, 0f, 0xffffff);
        assertNotEquals(lamp.getSlot(), next.getSlot());
        // Clears the shared instance so other tests start without these lights.
        lights.clear();
    }

    @Test
    void screenshotSavesThePictureAndSaysSo() throws Exception {
        // Runs WindowProbe in its own process; the probe line must carry a positive number and
        // message=true.
        String output = WindowTest.runWithCache(WindowProbe.class, "screenshot");
        Matcher shot = Pattern.compile("PROBE screenshot (\\d+) message=(\\w+)").matcher(output);
        assertTrue(shot.find(), output);
        assertTrue(Long.parseLong(shot.group(1)) > 0, output);
        assertEquals("true", shot.group(2), output);
        assertFalse(output.contains("taking screenshot failed"), output);
    }
}
