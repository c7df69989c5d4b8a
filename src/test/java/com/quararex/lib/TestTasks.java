package com.quararex.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.lib.task.HttpPostTask;
import com.quararex.lib.task.HttpUploadFileTask;
import com.quararex.lib.task.HttpUploadStreamTask;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What an app writes around the library in the tests: a callback that keeps its result, a wait
 * that idles the main looper, and task subclasses whose parseResponse hands the content on.
 */
public class TestTasks
{
    public static Context ctx()
    {
        return RuntimeEnvironment.getApplication();
    }

    public static class Callback implements ICallBack
    {
        /**
         * Volatile so that changes are seen on every thread that polls them.
         */
        public volatile Map<String, Object> map;
        /**
         * Counts every delivery, so tests can check that a callback fired once, several times or
         * never.
         */
        public volatile int count;

        public void doCallBack(Map<String, Object> mapData)
        {
            map = mapData;
            count++;
        }

        public Map<String, Object> await()
        {
            // Returns the first delivered map. A later delivery would replace it.
            waitFor(() -> map != null);
            return map;
        }
    }

    /** Idles the main looper in short steps until the condition holds. */
    public static void waitFor(BooleanSupplier condition)
    {
        // Fails the test if the condition is still false after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Results arrive as main-looper messages, so the looper must be advanced for callbacks
            // to run. The short sleep lets worker threads make progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * "content" is the key every test reads the response text from.
     */
    static Map<String, Object> contentMap(String strResponse)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("content", strResponse);
        return map;
    }

    public static class Get extends HttpGetTask
    {
        public Get(ICallBack cb, String url)
        {
            super(ctx(), cb);
            setUrl(url);
        }

        @Override
        protected Map<String, Object> parseResponse(String strResponse)
        {
            return contentMap(strResponse);
        }
    }

    public static class Post extends HttpPostTask
    {
        public Post(ICallBack cb, String url, boolean single)
        {
            super(ctx(), cb);
            setUrl(url);
            // bSingleParamPost is set from the constructor argument;
            // HttpTaskTest.postSendsAUtf8FormOrTheSingleEncodedString runs both values.
            bSingleParamPost = single;
        }

        @Override
        protected Map<String, Object> parseResponse(String strResponse)
        {
            return contentMap(strResponse);
        }
    }

    public static class UploadFile extends HttpUploadFileTask
    {
        public UploadFile(ICallBack cb, String url)
        {
            super(ctx(), cb);
            setUrl(url);
        }

        @Override
        protected Map<String, Object> parseResponse(String strResponse)
        {
            return contentMap(strResponse);
        }
    }

    public static class UploadStream extends HttpUploadStreamTask
    {
        public UploadStream(ICallBack cb, String url)
        {
            super(ctx(), cb);
            setUrl(url);
        }

        @Override
        protected Map<String, Object> parseResponse(String strResponse)
        {
            return contentMap(strResponse);
        }
    }
}
