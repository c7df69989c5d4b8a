/*
 * Drives TaskManager through its queue. Tasks added in one go start on later main-looper ticks, at
 * most three at a time. A URL already queued is refused. A cancelled download keeps its cookie,
 * and continueTask can finish it from the bytes already saved.
 */
package com.quararex.lib.http;

import static com.quararex.lib.TestTasks.ctx;
import static com.quararex.lib.TestTasks.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.TestServer;
import com.quararex.lib.TestTasks.Callback;
import com.quararex.lib.TestTasks.Get;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.lib.task.DownloadFileTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest
{
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp()
    {
        // The library is initialised before each test so that TaskManager has its queue to work
        // with.
        SNBaseLib.getInstance().init();
    }

    @Test
    public void queuedTasksStartOnTheTickAtMostThreeATime()
    {
        // Drains leftover main-looper messages so that the timing checks below start clean.
        shadowOf(Looper.getMainLooper()).idle();
        Callback cb = new Callback();
        BaseAsyncTask[] tasks = new BaseAsyncTask[4];
        // GetCookie gives the last cookie handed out. The loop expects each addTask to return the
        // next number after it.
        int cookie = TaskManager.getInstance().GetCookie();
        for (int i = 0; i < tasks.length; i++)
        {
            tasks[i] = new BaseAsyncTask(ctx(), cb)
            {
                @Override
                protected Map<String, Object> doTask(Object[] params)
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("errcode", 1);
                    return map;
                }
            };
            assertEquals(++cookie, TaskManager.addTask(tasks[i], null, true));
        }
        // Adding a task does not start it. It stays PENDING until the looper ticks.
        assertEquals(AsyncTask.Status.PENDING, tasks[0].getStatus());

        // After 200 ms three tasks have left PENDING and the fourth is still waiting, so at most
        // three run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 3; i++)
            assertNotEquals(AsyncTask.Status.PENDING, tasks[i].getStatus());
        assertEquals(AsyncTask.Status.PENDING, tasks[3].getStatus());

        // The fourth task starts once a slot frees up. The result also gains errmsg "success",
        // which doTask never set.
        waitFor(() -> cb.count == 4);
        assertEquals(1, cb.map.get("errcode"));
        assertEquals("success", cb.map.get("errmsg"));
    }

    @Test
    public void aQueuedUrlIsRefusedUntilItsTaskEnds()
    {
        server.texts.put("/once", "done");
        String url = server.url("/once");
        Callback first = new Callback();
        assertTrue(TaskManager.addTask(new Get(first, url), null, false) > 0);
        // A second task for a URL that is still queued or running is refused with cookie 0.
        assertEquals(0, TaskManager.addTask(new Get(new Callback(), url), null, false));

        assertEquals("done", first.await().get("content"));
        Callback again = new Callback();
        // The same URL is accepted again once the first task has delivered its result.
        assertTrue(TaskManager.addTask(new Get(again, url), null, false) > 0);
        assertEquals("done", again.await().get("content"));
    }

    @Test
    public void aCancelledDownloadIsFinishedByContinueTask() throws Exception
    {
        // Values based on i*7 make bytes written at a wrong offset show up in the final
        // comparison.
        byte[] data = new byte[8192];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        server.files.put("/dl/part.bin", data);
        // The server sends 4096 of the 8192 bytes and then waits. With abort set, it drops the
        // connection after release.
        server.holdNext(true);
        String dir = new File(ctx().getFilesDir(), "cancel").getPath();
        File file = new File(dir, "part.bin");

        Callback cancelled = new Callback();
        DownloadFileTask task = new DownloadFileTask(ctx(), cancelled);
        task.setUrl(server.url("/dl/part.bin"));
        task.setSavePath(dir);
        int cookie = TaskManager.addTask(task, null, false);
        waitFor(() -> file.length() == 4096);
        // The task is cancelled before release, so the connection drop hits a task that has
        // already been cancelled.
        task.cancelTask();
        server.release();
        // Cancelling keeps the partial file.
        assertEquals(4096, file.length());

        Callback done = new Callback();
        DownloadFileTask resumed = new DownloadFileTask(ctx(), done);
        resumed.setUrl(server.url("/dl/part.bin"));
        resumed.setSavePath(dir);
        // continueTask returns the cookie it was given, so the resumed download keeps the same id.
        assertEquals(cookie, TaskManager.continueTask(cookie, resumed, null, false));
        Map<String, Object> map = done.await();
        assertEquals(1, map.get("errcode"));
        assertEquals(file.getAbsolutePath(), map.get("path"));
        // The resumed request asks for bytes from 4096, the size of the file on disk.
        assertEquals("bytes=4096-", server.last().range);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The cancelled task never reaches its callback.
        assertNull(cancelled.map);
    }
}
