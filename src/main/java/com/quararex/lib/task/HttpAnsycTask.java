/*
 * Base for HTTP tasks that are also their own ITaskListener: the constructor makes an HttpUtil
 * reporting to this task, doTask copies the Bundle's string values into it and calls the
 * doHttpRequest hook, which returns null here. getId derives from the URL's hash, so TaskManager's
 * duplicate check treats requests for the same URL as repeats; setUrl must come before queueing.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.ITaskListener;

import java.util.Map;

public class HttpAnsycTask extends BaseAsyncTask implements ITaskListener  {
	protected String strUrl = "";
	protected HttpUtil  httpRequest = null;

	protected  boolean bCached = false;
	
	/**
	 * Seconds a cached response stays valid, one day by default.
	 */
	protected  int  nCacheTime = 24 * 60 * 60;
	
	protected  boolean  bForceRefresh = false;
	
	public HttpAnsycTask(Context context, ICallBack callback) {
		super(context, callback);
		httpRequest = new HttpUtil(context);
		httpRequest.setListener(this);
		// strUrl still has its initial value here; getId recomputes after setUrl.
		nId = strUrl.hashCode();
	}
	
	public void cancelTask()
	{
		super.cancelTask();
		OnCancel();
		// The task is removed from TaskManager and OnCancel runs before HttpUtil is told to exit.
		httpRequest.setExit();
	}
	
	public long getId()
	{
		nId = Math.abs(strUrl.hashCode());
		return nId;
	}
	
	public String getUrl()
	{
		return strUrl;
	}
	
	public void setUrl(String strUrl)
	{
		this.strUrl  = strUrl;
	}
	
	public void  setCached(boolean  bCached)
	{
		this.bCached = bCached;
	}
	
	public void  setCachedTime(int nCachedTime)
	{
		this.nCacheTime = nCachedTime;
	}
	
	public void setRefresh(boolean bForceRefresh)
	{
		this.bForceRefresh = bForceRefresh;
	}
	
	protected Map<String,Object> doHttpRequest()
	{
		return null;
	}
	
	
	protected Map<String, Object> doTask(Object[] params)
	{
		mParams = (Bundle)params[0];
		if (mParams == null) {
			mParams = new Bundle();
		}
		for(String key : mParams.keySet())
		{
			httpRequest.addParams(key, mParams.getString(key));
		}
		return doHttpRequest();
	}

	@Override
	public void OnGetSize(long nTotalSize)
	{
	}

	@Override
	public boolean OnStartTask(String strUrl, String strSavePath) {
		return true;
	}
	
	public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath)
	{
		
	}

	@Override
	public void OnNotifyProcess(long nFinishedSize) {
		// Forwards progress to AsyncTask; the other listener calls do nothing unless a subclass
		// overrides them.
		publishProgress(nFinishedSize);
	}

	@Override
	public void OnFinishedTask(String strDownloadPath) {
	}

	@Override
	public void OnAlreadyDownload(long nFinishedSize, String strDownloadPath) {
	}

	@Override
	public void OnCancel() {
	}

	@Override
	public void OnFailed(int nErrorCode) {
	}
}
