/*
 * Test HTTP server used as a JUnit rule. before() binds an ephemeral port and starts the server;
 * after() stops it. Every request goes through handle, which records it and then picks a file, a
 * text or an error status. Tests fill files and texts before making calls and read requests
 * afterwards. holdNext and release share a latch with serveFile, so a test can freeze a download
 * halfway and decide whether it finishes or breaks.
 */
package com.quararex.lib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * In-process HTTP server on 127.0.0.1 for the tests. It serves files (honouring Range, 416 past
 * the end) and texts, answers 500 for paths under /500 and 404 for any other, and records every
 * request. A test holds it as a rule, which starts it before the test and stops it after.
 */
public class TestServer extends ExternalResource
{
    public static class Request
    {
        /**
         * Fields stay null when the request lacks them: query without a query string, range
         * without a Range header.
         */
        public String method, path, query, range, contentType;
        public byte[] body;
    }

    /**
     * The maps and list are concurrent because requests are handled on pool threads while the test
     * thread fills and reads them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, String> texts = new ConcurrentHashMap<String, String>();
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private HttpServer server;
    /**
     * hold is taken and cleared by the next file response. held keeps the same latch for
     * release(), which may come after hold has already been cleared.
     */
    private volatile CountDownLatch hold, held;
    private volatile boolean abortAfterHold;
    /** Set, files are served whole with 200 whatever Range asks, as some servers do. */
    public volatile boolean ignoreRange;

    @Override
    protected void before() throws IOException
    {
        // Port 0 lets the system pick a free port. url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A URL on a port where nothing listens. */
    public static String deadUrl(String path) throws IOException
    {
        // A free port is reserved and then released, so a connection to it is normally refused.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + path;
    }

    @Override
    protected void after()
    {
        server.stop(0);
    }

    /** The next file request sends its first half, then waits for release(); with abort it then drops the connection. */
    public void holdNext(boolean abort)
    {
        abortAfterHold = abort;
        // Both fields point to one latch, so the response that waits on hold is the one that
        // release() opens.
        held = hold = new CountDownLatch(1);
    }

    public void release()
    {
        // Must follow holdNext, because held is null until then.
        held.countDown();
    }

    public int count(String path)
    {
        int n = 0;
        for (Request r : requests)
            if (r.path.equals(path))
                n++;
        return n;
    }

    public Request last()
    {
        // Throws when no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.range = ex.getRequestHeaders().getFirst("Range");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // The body is read fully before replying, so tests can inspect uploads through last().
        r.body = readAll(ex.getRequestBody());
        requests.add(r);

        // Files take priority over texts registered at the same path.
        byte[] file = files.get(r.path);
        if (file != null)
        {
            serveFile(ex, file, r.range);
            return;
        }
        String text = texts.get(r.path);
        byte[] out = text == null ? new byte[0] : text.getBytes("UTF-8");
        // A text gives 200. Otherwise a path starting with /500, such as "/500/app.apk", gives
        // 500, and any other path gives 404.
        int status = text != null ? 200 : r.path.startsWith("/500") ? 500 : 404;
        // A length of -1 tells HttpServer that no body follows, which is used for empty texts and
        // error statuses.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private void serveFile(HttpExchange ex, byte[] file, String range) throws IOException
    {
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !ignoreRange)
        {
            // Only the start offset is parsed: "bytes=4096-" gives 4096. The reply always runs to
            // the end of the file.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            status = 206;
        }
        // A start at or past the end gets 416. For example, bytes=6000- on a 6000-byte file.
        if (status == 206 && from >= file.length)
        {
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (status == 206)
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        // With a 0-byte file and no range, the body length is 0 and -1 is sent, meaning no body.
        ex.sendResponseHeaders(status, file.length > from ? file.length - from : -1);
        OutputStream os = ex.getResponseBody();
        // The latch is copied and then cleared, so only one response holds even if others start
        // while it waits.
        CountDownLatch h = hold;
        if (h != null)
        {
            hold = null;
            // Half of the remaining bytes are sent first. A range of 0 on 8192 bytes splits at
            // 4096; a range of 1000 on 6000 bytes splits at 3500.
            int half = from + (file.length - from) / 2;
            os.write(file, from, half - from);
            os.flush();
            try
            {
                // After 20 seconds the response carries on even without release().
                h.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            // Throwing here leaves the response unfinished, so the client sees the connection
            // break partway through the body.
            if (abortAfterHold)
                throw new IOException("connection dropped on purpose");
            from = half;
        }
        os.write(file, from, file.length - from);
        ex.close();
    }

    private static byte[] readAll(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
