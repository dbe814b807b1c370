/*
 * Runs region-processing tasks on a small, fixed pool of background threads. Each worker thread
 * gets its own reusable RegionBuffer of flag, height, collision, ground-object and plane data.
 * submit wraps a RegionTask so that, on the worker, it fetches that thread's buffer and calls
 * process while holding the buffer's lock. Because a buffer serves every later task on the same
 * thread, a task must leave it fit for reuse, for example by calling reset. The pool is created
 * when the class loads, and its size never changes.
 */
package com.alrevia.xyren.client.util.worldmap;

import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.scene.CollisionMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class MapTaskExecutor
{
    interface RegionTask
    {
        void process(RegionBuffer buffer);
    }

    private MapTaskExecutor()
    {
    }

    static final class RegionBuffer
    {
        final Object lock = new Object();
        byte[][][] flags;
        int[][][] heights;
        CollisionMap collision;
        ObjectGrid ground;
        MapPlane[] planes;

        RegionBuffer()
        {
            reset();
        }

        /**
         * Disposes the previous ObjectGrid before dropping it, then allocates fresh arrays and
         * rebuilds the collision map, the ground grid and one MapPlane for each plane 0 to 3. The
         * constructor calls this while ground is still null, so the first call disposes nothing.
         * Heights get one extra row and column per plane beyond the 104 by 104 flags.
         */
        void reset()
        {
            if (ground != null)
            {
                ground.dispose();
            }
            flags = new byte[4][104][104];
            heights = new int[4][105][105];
            collision = new CollisionMap(flags, heights);
            ground = new ObjectGrid(heights);
            planes = new MapPlane[4];
            for (int i = 0; i < planes.length; i++)
            {
                planes[i] = new MapPlane(i);
            }
        }
    }

    /**
     * About three quarters of the available processors, rounded and clamped to 1..4. One core
     * gives round(0.75) = 1, two cores give round(1.5) = 2, and eight cores give 6, which is
     * capped at 4.
     */
    private static final int workerCount = Math.max(1, Math.min(4, Math.round(Runtime.getRuntime().availableProcessors() * 0.75F)));
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private static final ExecutorService executor = Executors.newFixedThreadPool(workerCount, new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            // Daemon threads do not keep the JVM alive at exit, and the lowered priority lets
            // other threads run first when the CPU is busy.
            Thread thread = new Thread(runnable, "xyren-world-map-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });
    /**
     * Each pool thread builds its buffer lazily on first use and keeps it for every later task it
     * runs, so buffers are reused rather than allocated for each task.
     */
    private static final ThreadLocal<RegionBuffer> bufferLocal = new ThreadLocal<RegionBuffer>()
    {
        @Override
        protected RegionBuffer initialValue()
        {
            return createBuffer();
        }

        protected RegionBuffer createBuffer()
        {
            return new RegionBuffer();
        }
    };

    /**
     * Returns false only when the executor rejects the task; true means the task was queued, not
     * that it finished. An exception thrown by process is captured in the discarded Future and is
     * not reported here.
     */
    static boolean submit(final RegionTask task)
    {
        try
        {
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    RegionBuffer buffer = bufferLocal.get();
                    synchronized (buffer.lock)
                    {
                        task.process(buffer);
                    }
                }
            });
            return true;
        }
        catch (final RejectedExecutionException ignored)
        {
            return false;
        }
    }

    static int getWorkerCount()
    {
        return workerCount;
    }
}
