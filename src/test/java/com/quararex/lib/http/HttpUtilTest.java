/*
 * Calls HttpUtil directly against the test server: plain reads, posting raw bytes, picking a proxy
 * from the active network, and mapping error codes and statuses to text.
 */
package com.quararex.lib.http;

import static com.quararex.lib.TestTasks.ctx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quararex.lib.TestServer;

import org.apache.http.HttpHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest
{
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void openUrlAndPostStreamTalkToTheServer() throws Exception
    {
        server.texts.put("/text", "a\nb");
        // The server sends "a\nb" and the result is "ab", so line breaks are dropped from the text
        // that is read.
        assertEquals("ab", HttpUtil.openUrl(server.url("/text")));
        // An unreachable host gives null, not an exception.
        assertNull(HttpUtil.openUrl(TestServer.deadUrl("/text")));

        byte[] raw = {0, 1, 2, (byte) 0xff};
        Map<String, Object> map = new HttpUtil(ctx()).doPostStreamRequest(server.url("/text"), raw);
        // 1 is the success errcode. The response text is stored under "content".
        assertEquals(1, map.get("errcode"));
        assertEquals("ab", map.get("content"));
        // Zero bytes and 0xff arrive unchanged, so the body is sent as raw bytes and not as text.
        assertArrayEquals(raw, server.last().body);
    }

    private HttpHost proxyOn(int type, String typeName, String extra)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        // The type name is set separately through the field, alongside the type number passed
        // above.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(info).setExtraInfo(extra);
        shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        // The active network has to be set before HttpUtil is constructed here.
        return new HttpUtil(ctx()).getHttpProxy();
    }

    @Test
    public void wapNetworksGetTheCarrierProxyAndWifiNone()
    {
        HttpHost host = proxyOn(ConnectivityManager.TYPE_MOBILE, "MOBILE", "cmwap");
        assertEquals("10.0.0.172", host.getHostName());
        assertEquals(80, host.getPort());
        assertEquals("10.0.0.172", proxyOn(ConnectivityManager.TYPE_MOBILE, "MOBILE", "3GWAP").getHostName());
        // A non-wap access point and any wifi network both give no proxy, whatever their extra
        // info says.
        assertNull(proxyOn(ConnectivityManager.TYPE_MOBILE, "MOBILE", "cmnet"));
        assertNull(proxyOn(ConnectivityManager.TYPE_WIFI, "WIFI", "cmwap"));
    }

    @Test
    public void errorCodesAndTextsFollowTheSwitches()
    {
        assertEquals("请求的文件不存在", HttpUtil.getErrorDesc(HttpUtil.ERROR_FILE_NOT_EXIST));
        // ERROR_ALREADY_EXIST gets the same text as an unknown error.
        assertEquals("未知的异常错误", HttpUtil.getErrorDesc(HttpUtil.ERROR_ALREADY_EXIST));
        // HTTP 503 maps to ERROR_INVALID_URL, and the 302 redirect maps to ERROR_INVALID_REQUEST.
        assertEquals(HttpUtil.ERROR_INVALID_URL, HttpUtil.httpCode2Errcode(503));
        assertEquals(HttpUtil.ERROR_INVALID_REQUEST, HttpUtil.httpCode2Errcode(302));
    }
}
