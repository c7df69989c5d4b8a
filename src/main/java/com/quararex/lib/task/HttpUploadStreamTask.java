/*
 * Posts the raw byte array given to setUploadData to strUrl through httpRequest, with no caching.
 * It then runs the result through checkResponse and sends successful content to parseResponse.
 */
package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.Map;

public class HttpUploadStreamTask extends HttpAnsycTask {
	public HttpUploadStreamTask(Context context, ICallBack callback) {
		super(context, callback);
	}

	/**
	 * This is read when doHttpRequest runs, so setUploadData has to be called before then.
	 */
	protected byte[] byteData;

	public void setUploadData(byte[] data) {
		byteData = data;
	}

	@Override
	protected Map<String, Object> doHttpRequest() {
		return httpRequest.doStreamPostRequest(strUrl, byteData);
	}

	protected Map<String, Object> parseResponse(String strResponse) {
		return null;
	}

	protected Map<String, Object> process(Map<String, Object> map) {
		Map<String, Object> mapData = checkResponse(map);
		if (mapData == null) {
			return null;
		}

		Integer nError = (Integer) map.get("errcode");
		// ERROR_SUCCESS routes the content to parseResponse, which returns null unless overridden.
		if (nError.intValue() == HttpUtil.ERROR_SUCCESS) {
			String strResponse = (String) map.get("content");
			return parseResponse(strResponse);
		}
		return mapData;
	}
}
