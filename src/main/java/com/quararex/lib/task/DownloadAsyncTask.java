/*
 * Downloads a URL to a file instead of returning a response body. doInBackground validates the
 * arguments, builds an HttpUtil with this task as its listener and copies the Bundle's string
 * values as request parameters, then doTask takes the file name from the URL and calls doGetFile
 * with the save path and resume flag. process treats success and already-exists alike and requires
 * a "path" entry in the result.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpConst;
import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class DownloadAsyncTask extends HttpGetTask
{
	protected String    strDownloadFileName = "";
	protected String	strSavePath = "";
	/**
	 * Passed to doGetFile as its continue flag; true unless setContinue changes it.
	 */
	protected Boolean   bContinue = true;

	public DownloadAsyncTask(Context context, ICallBack callback){
		super(context, callback);
		nTaskType = HttpConst.TASKTYPE_DOWNLOADFILE;
	}
	
	public void setSavePath(String strPath)
	{
		strSavePath = strPath;
	}
	
	public void setContinue(boolean bContinue)
	{
	    this.bContinue = bContinue;
	}
	
	@Override
	protected Map<String, Object> doTask(Object[] params)
	{
	    // Example: "a/files/app.apk" gives "app.apk"; a backslash is tried only when no slash
	    // exists, and with neither the name keeps its earlier value.
	    int nIndex = strUrl.lastIndexOf('/');
	    if(nIndex != -1)
            strDownloadFileName = strUrl.substring(nIndex+1);
        else
        {
            nIndex = strUrl.lastIndexOf('\\');
            if(nIndex != -1)
                strDownloadFileName = strUrl.substring(nIndex+1);
        }
        return httpRequest.doGetFile(context ,strUrl, strSavePath, strDownloadFileName, bContinue);
	}
	
	@Override
	protected Map<String, Object> doInBackground(Object... params) {
	    if(params.length != 2)
        {
	        Map<String, Object> mapData = new   HashMap<String, Object>();
            mapData.put("errcode", HttpUtil.ERROR_INVALID_PARAM);
            
            // process turns this non-success code into a map with its error message.
            return process(mapData);
        }
	    
	    if(params[0] != null && !Bundle.class.isInstance(params[0]))
        {
	        Map<String, Object> mapData = new   HashMap<String, Object>();
            mapData.put("errcode", HttpUtil.ERROR_INVALID_PARAM);
            
            return process(mapData);
        }
	    
	     if(params[1] != null && Integer.class.isInstance(params[1]))
	            nCookie = (Integer)params[1];
	    
	    // A new HttpUtil per run, registered with this task, so listener calls reach this
	    // instance's overrides.
	    httpRequest = new HttpUtil(context);
	    httpRequest.setListener(this);
	    mParams = (Bundle)params[0]; 
		if (mParams == null) {
			mParams = new Bundle();
		}
		for(String key : mParams.keySet())
		{
			// Bundle.getString gives null for non-String values, so those are added as null.
			httpRequest.addParams(key, mParams.getString(key));
		}
		
		Map<String,Object> mapData = doTask(params);
		
		return process(mapData);
	}
	
	@Override
	protected Map<String,Object> process(Map<String,Object> mapData)
	{
	    if(mapData == null)
            return null;
        
        Integer nError = (Integer)mapData.get("errcode");
        if(nError == null)
        {
            setErr(HttpUtil.ERROR_UNKNOWN, mapData);
            return mapData;
        }
        
        // ERROR_ALREADY_EXIST is accepted alongside ERROR_SUCCESS.
        if(nError.intValue() != HttpUtil.ERROR_SUCCESS && 
                nError.intValue() != HttpUtil.ERROR_ALREADY_EXIST)
        {
            setErr(nError, mapData); 
            return mapData;
        }   
        
        String strSavePath = (String)mapData.get("path");
        // A success code with no path becomes ERROR_INVALID_SAVE_PATH.
        if(strSavePath == null)
        {
            setErr(HttpUtil.ERROR_INVALID_SAVE_PATH, mapData);
            return mapData;
        }
        
        mapData.put(HttpConst.KEY_TASK_TYPE, nTaskType);
        setErr(nError, mapData);
        mapData.put("path", strSavePath);
        
        return mapData;
	}
}
