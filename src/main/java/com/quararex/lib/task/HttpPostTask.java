/*
 * POSTs to strUrl using the same file cache scheme as the GET task: bodies are stored under the
 * full request URL, prefixed with the save time in milliseconds and a colon, and reused while
 * younger than nCacheTime seconds. bSingleParamPost picks which of the two POST helpers of
 * httpRequest is called. Unlike the GET task, a forced refresh neither reads nor writes the cache.
 * process checks the result and passes successful content to parseResponse.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.FileCache;
import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class HttpPostTask extends HttpAnsycTask {
	public HttpPostTask(Context context, ICallBack callback) {
		super(context, callback);
	}

	/**
	 * With the default false, doPostRequest is used; subclasses set this to true to use
	 * doPostRequestWithSingleParams.
	 */
	protected boolean bSingleParamPost = false;

	@Override
	protected Map<String, Object> doHttpRequest() {
		if (bCached && bForceRefresh == false) {
			String url = httpRequest.getRequestUrl(strUrl);
			String strResponse = FileCache.getFromCache(this.context, url);
			if (strResponse != null && strResponse.equals("") == false) {
				// Only the first colon splits the entry, so the body may contain colons; a prefix
				// that Long.parseLong cannot read makes it throw.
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

		Map<String, Object> mapData;
		// bSingleParamPost chooses the request helper.
		if(!bSingleParamPost){
			mapData = httpRequest.doPostRequest(strUrl);
		}else{
			mapData = httpRequest.doPostRequestWithSingleParams(strUrl);
		}
		// With bForceRefresh set, the fresh body is returned but the cache entry is left as it
		// was.
		if (bCached && mapData != null && !bForceRefresh) {
			String strResponse = (String) mapData.get("content");
			if (strResponse != null && strResponse.equals("") == false) {
				// 保存到cache, 前缀为保存时间
				String strCurrentTime = String.valueOf(System.currentTimeMillis());
				String url = httpRequest.getRequestUrl(strUrl);
				boolean bSuccess = FileCache.saveToCache(context, url, strCurrentTime + ":" + strResponse);
				if (bSuccess) {
					Log.d("SNLib", "save response into cache success:");
					Log.d("SNLib", strResponse);
				}
			}
		}

		return mapData;
	}

	/**
	 * Subclasses override this to turn the content string into their result map.
	 */
	protected Map<String, Object> parseResponse(String strResponse) {
		return null;
	}

	protected Map<String, Object> process(Map<String, Object> map) {
		Map<String, Object> mapData = checkResponse(map);
		if (mapData == null) {
			return null;
		}

		// ERROR_SUCCESS sends the content to parseResponse, which returns null here unless a subclass
		// overrides it. Other codes return what checkResponse gave.
		Integer nError = (Integer) map.get("errcode");
		if (nError.intValue() == HttpUtil.ERROR_SUCCESS) {
			String strResponse = (String) map.get("content");
			return parseResponse(strResponse);
		}
		return mapData;
	}
}
