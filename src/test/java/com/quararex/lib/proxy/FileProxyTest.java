/*
 * Checks FileProxy's disk cache. A URL is downloaded once to cacheDir/<first hex
 * digit>/<md5><extension> and later served from that file. A broken or unreachable download leaves
 * no file and gives a null stream.
 */
package com.quararex.lib.proxy;

import static com.quararex.lib.TestTasks.ctx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quararex.lib.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class FileProxyTest
{
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theUrlIsStoredOnceUnderItsMd5AndServedFromThere() throws Exception
    {
        byte[] data = "PNG-BYTES".getBytes(StandardCharsets.UTF_8);
        server.files.put("/img/logo.png", data);
        String url = server.url("/img/logo.png");
        String cacheDir = ctx().getCacheDir().getPath() + "/proxy/";
        // The expected name is computed independently. BigInteger drops leading zeros, so %032x
        // pads the result back to 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))));

        File file = new FileProxy(url, cacheDir).getCachedFile();
        // The first hex digit of the hash names the subfolder, and the URL's ".png" is kept on the
        // file name.
        assertEquals(new File(cacheDir + md5.charAt(0) + "/" + md5 + ".png"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        InputStream is = new FileProxy(url, cacheDir).getInputStream();
        assertArrayEquals(data, is.readNBytes(100));
        is.close();
        // The second FileProxy reads the cached file, so the server sees only one request.
        assertEquals(1, server.count("/img/logo.png"));

        server.files.put("/img/noext", data);
        // A URL with no extension is still cached.
        assertTrue(new FileProxy(server.url("/img/noext"), cacheDir).getCachedFile().exists());

        // A server that sends the headers and a few bytes, then resets the connection.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // This server promises 1000 bytes but sends only 4.
        new Thread(() -> {
            try (Socket s = ss.accept())
            {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Content-Length: 1000\r\n\r\nPART").getBytes(StandardCharsets.UTF_8));
                Thread.sleep(500);
                // A linger time of 0 makes the close send a reset, so the client's read fails
                // before the 1000 bytes arrive.
                s.setSoLinger(true, 0);
            }
            catch (Exception e)
            {
            }
        }).start();
        // A download cut short leaves no cache file, so a partial body is never served later as
        // complete.
        assertFalse(new FileProxy("http://127.0.0.1:" + ss.getLocalPort() + "/cut.png", cacheDir).getCachedFile().exists());
        ss.close();

        FileProxy dead = new FileProxy(TestServer.deadUrl("/img/none.png"), cacheDir);
        assertFalse(dead.getCachedFile().exists());
        // An unreachable URL gives no file and a null stream, not an exception.
        assertNull(dead.getInputStream());
    }
}
