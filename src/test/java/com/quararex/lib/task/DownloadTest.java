/*
 * Runs DownloadFileTask and DownloadFileNotifiedTask through TaskManager against the test server
 * and checks the resulting errcodes, files and notifications. A file that already exists is
 * resumed with a Range request, or reported as finished when complete. Missing files, server
 * errors and bad URLs each get their own code. The notified task shows progress and a done state
 * under its cookie.
 */
package com.quararex.lib.task;

import static com.quararex.lib.TestTasks.ctx;
import static com.quararex.lib.TestTasks.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.TestServer;
import com.quararex.lib.TestTasks.Callback;
import com.quararex.lib.http.TaskManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Values i % 251 repeat with a period that does not line up with the file's halves or the
     * 1000-byte prefix, so misplaced bytes show.
     */
    private final byte[] data = new byte[6000];
    private final String dir = new File(ctx().getFilesDir(), "downloads").getPath();

    @Before
    public void setUp()
    {
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251);
        server.files.put("/files/app.apk", data);
        SNBaseLib.getInstance().init();
    }

    private Map<String, Object> download(String path)
    {
        Callback cb = new Callback();
        DownloadFileTask task = new DownloadFileTask(ctx(), cb);
        task.setUrl(path.contains(":") ? path : server.url(path));
        task.setSavePath(dir);
        assertTrue(TaskManager.addTask(task, null, true) > 0);
        return cb.await();
    }

    /** Whether this process still holds the file open, as Linux's /proc/self/fd tells. */
    private static boolean isOpen(File file) throws IOException
    {
        // The real path is compared because fd links point to resolved paths.
        Path real = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path fd : fds)
            {
                // An fd can close between listing and reading its link. That error is skipped.
                try
                {
                    if (real.equals(Files.readSymbolicLink(fd)))
                        return true;
                }
                catch (IOException closedMeanwhile)
                {
                }
            }
        }
        return false;
    }

    @Test
    public void downloadSavesTheServersBytesUnderTheLastUrlSegment() throws Exception
    {
        Map<String, Object> map = download("/files/app.apk");
        File file = new File(dir, "app.apk");
        assertEquals(1, map.get("errcode"));
        assertEquals(file.getAbsolutePath(), map.get("path"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The download closes its output file once it finishes.
        assertFalse(isOpen(file));
    }

    @Test
    public void partialFilesResumeFinishedOnesGive110MissingOnes107AndServerErrors202() throws Exception
    {
        File file = new File(dir, "app.apk");
        file.getParentFile().mkdirs();
        // A 1000-byte prefix already on disk makes the task ask for "bytes=1000-" and append the
        // other 5000 bytes.
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));
        assertEquals(1, download("/files/app.apk").get("errcode"));
        assertEquals("bytes=1000-", server.last().range);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        Map<String, Object> map = download("/files/app.apk");
        // When the file is already complete, the result is errcode 110 with the path still set,
        // and the file is closed again.
        assertEquals(110, map.get("errcode"));
        assertEquals(file.getAbsolutePath(), map.get("path"));
        assertFalse(isOpen(file));

        map = download("/files/none.apk");
        // A 404 gives 107, the "file does not exist" text, and no path.
        assertEquals(107, map.get("errcode"));
        assertEquals("请求的文件不存在", map.get("errmsg"));
        assertNull(map.get("path"));

        map = download("/500/app.apk");
        // A 500 gives 202.
        assertEquals(202, map.get("errcode"));
        assertEquals("服务器返回错误", map.get("errmsg"));

        // An unsupported URL scheme gives 105.
        assertEquals(105, download("bad://x/app.apk").get("errcode"));
        server.ignoreRange = true;
        // The server ignores Range and sends the whole 6000 bytes with 200. The file ends up equal
        // to data, so the 3 stale bytes are overwritten, not kept in front.
        Files.write(file.toPath(), new byte[] {9, 9, 9});
        assertEquals(1, download("/files/app.apk").get("errcode"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void processTurnsASuccessWithoutPathInto201()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("errcode", 1);
        // process turns a success without a "path" into 201.
        assertEquals(201, new DownloadFileTask(ctx(), new Callback()).process(map).get("errcode"));
    }

    @Test
    public void notifiedDownloadShowsPercentThenDone()
    {
        ShadowNotificationManager nm = shadowOf(
                (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
        // The response pauses after 3000 of the 6000 bytes, which is why progress stops at 50%.
        server.holdNext(false);
        Callback cb = new Callback();
        DownloadFileNotifiedTask task = new DownloadFileNotifiedTask(ctx(), cb);
        task.setUrl(server.url("/files/app.apk"));
        task.setSavePath(dir);
        task.setPendingIntent(new Intent(ctx(), Activity.class));
        // The notification id is the task's cookie.
        int cookie = TaskManager.addTask(task, null, true);

        // The server holds after half of the file: the notification reaches 50% and stays there.
        waitFor(() -> nm.getNotification(cookie) != null
                && "50%".equals(String.valueOf(nm.getNotification(cookie).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification shown = nm.getNotification(cookie);
        assertEquals(android.R.drawable.stat_sys_download, shown.icon);
        assertEquals("app.apk", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        server.release();
        assertEquals(1, cb.await().get("errcode"));
        Notification done = nm.getNotification(cookie);
        // The done state replaces the progress notification instead of adding a second one.
        assertEquals(1, nm.getAllNotifications().size());
        assertEquals(android.R.drawable.stat_sys_download_done, done.icon);
        // The done text means "download complete".
        assertEquals("下载已完成", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A server that answers Range with a whole empty file (200, length 0).
        server.ignoreRange = true;
        server.files.put("/files/empty.apk", new byte[0]);
        Callback empty = new Callback();
        DownloadFileNotifiedTask emptyTask = new DownloadFileNotifiedTask(ctx(), empty);
        emptyTask.setUrl(server.url("/files/empty.apk"));
        emptyTask.setSavePath(dir);
        // A 200 with an empty body while Range is ignored still ends in success.
        TaskManager.addTask(emptyTask, null, true);
        assertEquals(1, empty.await().get("errcode"));
    }
}
