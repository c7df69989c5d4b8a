/*
 * Runs a GET through the inherited httpRequest and, when bCached is set, keeps the body in
 * FileCache under the full request URL as "<millis>:<body>". doHttpRequest first tries that entry
 * unless bForceRefresh is set. It returns the entry as an ERROR_SUCCESS map while it is younger
 * than nCacheTime seconds; otherwise it fetches and stores any non-empty body. process passes the
 * map through checkResponse and hands successful content to parseResponse, which subclasses
 * override.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.FileCache;
import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class HttpGetTask extends HttpAnsycTask {
	public HttpGetTask(Context context, ICallBack callback) {
		super(context, callback);
	}

	@Override
	protected Map<String, Object> doHttpRequest() {
		if (bCached && bForceRefresh == false) {
			String url = httpRequest.getRequestUrl(strUrl);
			String strResponse = FileCache.getFromCache(this.context, url);
			if (strResponse != null && strResponse.equals("") == false) {
				// The first colon ends the timestamp, so colons inside the body are kept intact.
				int nIndex = strResponse.indexOf(':');
				if (nIndex != -1) {
					String strCachedTime = strResponse.substring(0, nIndex);
					Long lCacheTime = Long.parseLong(strCachedTime);
					strResponse = strResponse.substring(nIndex + 1);

					// cache 是否有效
					if (System.currentTimeMillis() - lCacheTime <= nCacheTime * 1000L) {
						Map<String, Object> mapData = new HashMap<String, Object>();
						mapData.put("errcode", HttpUtil.ERROR_SUCCESS);
						mapData.put("content", strResponse);

						Log.d("TYLib", "load response from cache success:");
						Log.d("TYLib", strResponse);

						return mapData;
					}
				}
			}
		}

		// Reached on a cache miss, a stale or colon-less entry, or when caching is off or a
		// refresh is forced.
		Map<String, Object> mapData = httpRequest.doGetRequest(strUrl);
		if (bCached && mapData != null) {
			String strResponse = (String) mapData.get("content");
			if (strResponse != null && strResponse.equals("") == false) {
				// 保存到cache
				String strCurrentTime = String.valueOf(System.currentTimeMillis());
				String url = httpRequest.getRequestUrl(strUrl);
				boolean bSuccess = FileCache.saveToCache(context, url, strCurrentTime + ":" + strResponse);
				if (bSuccess) {
					Log.d("TYLib", "save response into cache success:");
					Log.d("TYLib", strResponse);
				}
			}
		}

		return mapData;
	}

	protected Map<String, Object> parseResponse(String strResponse) {
		return null;
	}

	protected Map<String, Object> process(Map<String, Object> mapData) {
		mapData = checkResponse(mapData);
		if (mapData == null) {
			return null;
		}

		Integer nError = (Integer) mapData.get("errcode");
		if (nError.intValue() == HttpUtil.ERROR_SUCCESS) {
			String strResponse = (String) mapData.get("content");
			return parseResponse(strResponse);
		}
		return mapData;
	}
}
