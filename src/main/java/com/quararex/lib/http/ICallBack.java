/*
 * Contract through which a finished task delivers its result map to the app.
 */
package com.quararex.lib.http;

import java.util.Map;

/**
 * Implemented by the library's caller. A task hands its result map, with errcode and errmsg set,
 * to doCallBack on the UI thread.
 */
public interface ICallBack
{
    public void doCallBack(Map<String, Object> mapData);
}
