package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.Map;

public class HttpUploadFileTask extends HttpAnsycTask {
	public HttpUploadFileTask(Context context, ICallBack callback) {
		super(context, callback);
	}

	protected String strFilePath;

	public void setUploadFile(String strPath) {
		strFilePath = strPath;
	}

	@Override
	protected Map<String, Object> doHttpRequest() {
		// There is no caching here. Every run posts the file given to setUploadFile.
		return httpRequest.doFilePostRequest(strUrl, strFilePath);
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
