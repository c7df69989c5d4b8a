/*
 * Covers the HTTP tasks end to end. GET puts parameters in the query, POST sends a UTF-8 form or a
 * single encoded string, and the upload tasks send multipart bodies. Response caching, error codes
 * and a checkResponse that returns null are checked too. Each run adds the task through
 * TaskManager with a Bundle of parameters and waits for the callback's map.
 */
package com.quararex.lib.task;

import static com.quararex.lib.TestTasks.ctx;
import static com.quararex.lib.TestTasks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.TestServer;
import com.quararex.lib.TestTasks.Callback;
import com.quararex.lib.TestTasks.Get;
import com.quararex.lib.TestTasks.Post;
import com.quararex.lib.TestTasks.UploadFile;
import com.quararex.lib.TestTasks.UploadStream;
import com.quararex.lib.http.TaskManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest
{
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp()
    {
        SNBaseLib.getInstance().init();
    }

    /**
     * A cookie above 0 means TaskManager accepted the task.
     */
    private static Map<String, Object> run(HttpAnsycTask task, Callback cb, Bundle params)
    {
        assertTrue(TaskManager.addTask(task, params, true) > 0);
        return cb.await();
    }

    /**
     * Arguments alternate key and value: params("q", "a b") gives one entry, q = "a b".
     */
    private static Bundle params(String... pairs)
    {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    private static String body(TestServer.Request r)
    {
        return new String(r.body, StandardCharsets.UTF_8);
    }

    @Test
    public void getSendsParamsInTheQueryAndHandsOnTheContent()
    {
        server.texts.put("/get", "line1\nline2");
        Callback cb = new Callback();
        // "a b" arrives as q=a+b, and the line break in the response is dropped.
        Map<String, Object> map = run(new Get(cb, server.url("/get")), cb, params("q", "a b"));
        assertEquals("line1line2", map.get("content"));
        assertEquals("GET", server.last().method);
        assertEquals("q=a+b", server.last().query);
    }

    @Test
    public void getToAnUnreachableServerOrABadUrlGives105() throws Exception
    {
        Callback cb = new Callback();
        Map<String, Object> map = run(new Get(cb, TestServer.deadUrl("/get")), cb, null);
        assertEquals(105, map.get("errcode"));
        assertEquals("网络读写失败", map.get("errmsg"));
        cb = new Callback();
        // A URL with an unsupported scheme fails like an unreachable host, with 105.
        assertEquals(105, run(new Get(cb, "bad://x/get"), cb, null).get("errcode"));
    }

    @Test
    public void aTaskExecutedWithOneArgumentGives102()
    {
        Callback cb = new Callback();
        // Calling execute directly with only the Bundle gives 102, the "invalid input parameter"
        // text.
        new Get(cb, server.url("/get")).execute(new Bundle());
        Map<String, Object> map = cb.await();
        assertEquals(102, map.get("errcode"));
        assertEquals("输入参数无效", map.get("errmsg"));
    }

    /**
     * The same "p=1" parameter each time, so repeated calls share one cache entry.
     */
    private Object cachedGet(String url, boolean refresh, int seconds)
    {
        Callback cb = new Callback();
        Get get = new Get(cb, url);
        get.setCached(true);
        get.setRefresh(refresh);
        get.setCachedTime(seconds);
        return run(get, cb, params("p", "1")).get("content");
    }

    @Test
    public void cachedResponsesAreServedUntilExpiryOrRefresh() throws Exception
    {
        // A cache folder that already holds other things still gets its response folder.
        new File(ctx().getCacheDir(), "snlib").mkdirs();
        server.texts.put("/cached", "v1");
        String url = server.url("/cached");
        assertEquals("v1", cachedGet(url, false, 60));
        assertEquals("v1", cachedGet(url, false, 60));
        // The second call is answered from the cache, so the server counts only one request.
        assertEquals(1, server.count("/cached"));

        server.texts.put("/cached", "v2");
        // refresh fetches again even though the entry is fresh, and the new text replaces the
        // cached one.
        assertEquals("v2", cachedGet(url, true, 60));
        assertEquals("v2", cachedGet(url, false, 60));
        assertEquals(2, server.count("/cached"));

        // The pause ensures some time has passed since v2 was stored, so a cache time of 0 seconds
        // treats it as expired.
        Thread.sleep(5);
        server.texts.put("/cached", "v3");
        assertEquals("v3", cachedGet(url, false, 0));
        // The v3 fetched a moment ago is cached, so the 60-second call serves it without a
        // request.
        assertEquals("v3", cachedGet(url, false, 60));
        assertEquals(3, server.count("/cached"));

        server.texts.put("/post", "p1");
        for (int i = 0; i < 2; i++)
        {
            Callback cb = new Callback();
            Post post = new Post(cb, server.url("/post"), false);
            post.setCached(true);
            assertEquals("p1", run(post, cb, params("k", "v")).get("content"));
        }
        // A POST with setCached(true) is also answered from the cache on its second run.
        assertEquals(1, server.count("/post"));
    }

    @Test
    public void postSendsAUtf8FormOrTheSingleEncodedString()
    {
        server.texts.put("/form", "ok");
        Callback cb = new Callback();
        assertEquals("ok", run(new Post(cb, server.url("/form"), false), cb, params("name", "中")).get("content"));
        assertEquals("POST", server.last().method);
        assertTrue(server.last().contentType.startsWith("application/x-www-form-urlencoded"));
        // The non-single form percent-encodes the value's UTF-8 bytes: "中" becomes %E4%B8%AD.
        assertEquals("name=%E4%B8%AD", body(server.last()));

        cb = new Callback();
        assertEquals("ok", run(new Post(cb, server.url("/form"), true), cb, params("name", "a b")).get("content"));
        // In single mode "a b" is sent as name=a+b.
        assertEquals("name=a+b", body(server.last()));
    }

    @Test
    public void postWithANon200StatusGivesTheMappedCode()
    {
        Callback cb = new Callback();
        Map<String, Object> map = run(new Post(cb, server.url("/missing"), false), cb, null);
        // A 404 maps to 101, the "invalid URL" text.
        assertEquals(101, map.get("errcode"));
        assertEquals("请求的URL无效", map.get("errmsg"));
    }

    @Test
    public void aPostThatCheckResponseRejectsReachesNoCallback()
    {
        server.texts.put("/form", "ok");
        Callback cb = new Callback();
        Post post = new Post(cb, server.url("/form"), false)
        {
            @Override
            protected Map<String, Object> checkResponse(Map<String, Object> mapData)
            {
                // Returning null here stops the result from reaching the callback.
                return null;
            }
        };
        int cookie = TaskManager.addTask(post, null, true);
        // The wait lasts until the request has been made and the task has left TaskManager, so a
        // callback would already have fired.
        waitFor(() -> server.count("/form") == 1 && TaskManager.getInstance().getTask(cookie) == null);
        assertEquals(0, cb.count);
    }

    @Test
    public void uploadFileSendsFieldsAndFileBytesAsMultipart() throws Exception
    {
        server.texts.put("/upload", "stored");
        File file = new File(ctx().getFilesDir(), "up.txt");
        Files.write(file.toPath(), "FILE-CONTENT-42".getBytes(StandardCharsets.UTF_8));
        Callback cb = new Callback();
        UploadFile task = new UploadFile(cb, server.url("/upload"));
        task.setUploadFile(file.getPath());
        assertEquals("stored", run(task, cb, params("user", "bob")).get("content"));
        assertTrue(server.last().contentType.startsWith("multipart/form-data"));
        String body = body(server.last());
        // A plain field appears as its name, a blank line and then its value, each line ending in
        // CRLF.
        assertTrue(body.contains("name=\"user\"\r\n\r\nbob\r\n"));
        assertTrue(body.contains("\r\n\r\nFILE-CONTENT-42\r\n"));
        // The body ends with the closing boundary's "--" and a CRLF.
        assertTrue(body.endsWith("--\r\n"));
    }

    @Test
    public void uploadStreamSendsTheBytesAsMultipart()
    {
        server.texts.put("/stream", "got");
        Callback cb = new Callback();
        UploadStream task = new UploadStream(cb, server.url("/stream"));
        task.setUploadData("RAW-BYTES".getBytes(StandardCharsets.UTF_8));
        assertEquals("got", run(task, cb, null).get("content"));
        assertTrue(server.last().contentType.startsWith("multipart/form-data"));
        // Raw bytes are sent as a file part named "data".
        assertTrue(body(server.last()).contains("filename=\"data\"\r\n\r\nRAW-BYTES\r\n"));
        assertTrue(body(server.last()).endsWith("--\r\n"));
    }
}
