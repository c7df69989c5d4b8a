/*
 * Base AsyncTask for the queued tasks: TaskManager executes it with a Bundle and a cookie,
 * doInBackground validates them, runs the doTask hook and passes its map through process, which
 * stamps the task type and normalises errcode and errmsg. onPostExecute hands a non-null map to
 * the callback, held weakly so the task does not keep it alive, and then removes the task from
 * TaskManager under its cookie.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.http.HttpConst;
import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BaseAsyncTask extends
		AsyncTask<Object, Object,Object> {
	protected Context context;
	// 回调函数列表
	protected WeakReference<ICallBack>  objCallBack = null;
	
	// 任务的ID
	protected long  nId;
	/**
	 * Replaced by the cookie from doInBackground; cancelTask and onPostExecute use it to find this
	 * task in TaskManager.
	 */
	protected int nCookie = 1000;
	
	protected Bundle  mParams = null;
	
	protected int   nTaskType = HttpUtil.TASK_TYPE_INVALID;
	
	public BaseAsyncTask(Context context, ICallBack callback) {
		this.context = context;
		objCallBack = new WeakReference<ICallBack>(callback);
	}

	public ICallBack getCallBack(){
		if(objCallBack != null && objCallBack.get() != null)
			return objCallBack.get();
		else
			return null;
	}
	
	public void cancelTask()
	{
		cancel(true);
		TaskManager.getInstance().RemoveTask(nCookie);
	}
	
	/**
	 * Each call draws a new random id, so two calls on the same task give different values.
	 */
	public long getId()
	{
		Random r = new Random();
		nId = Math.abs(r.nextLong());
		return nId;
	}
	
	public void setTaskType(int nTaskType)
	{
	    this.nTaskType = nTaskType;
	}
	
	protected boolean checkParams(Object[] params)
	{
	    // Expects exactly the Bundle and cookie pair TaskManager passes; the cookie's type is
	    // checked only in doInBackground.
	    if(params.length != 2)
            return false;
        if(params[0] != null && !Bundle.class.isInstance(params[0]))
            return false;
        
        return true;
	}

	@Override
	protected Map<String, Object> doInBackground(Object... params) {
		if(!checkParams(params))
		{
		    Map<String, Object> mapData = new HashMap<String, Object>();
            setErr(HttpUtil.ERROR_INVALID_PARAM, mapData);
            // An invalid call skips doTask and returns a map with ERROR_INVALID_PARAM and its
            // message.
            return mapData;
		}
		if(params[1] != null && Integer.class.isInstance(params[1]))
            nCookie = (Integer)params[1];
		
        Map<String, Object> mapData = doTask(params);
        
        // A null map from doTask stays null through checkResponse, and onPostExecute then skips
        // the callback.
        return process(mapData);
	}
	
	protected Map<String, Object> doTask(Object[] params)
	{
	    return null;
	}
	
	/**
     * 根据错误号，获取自定义的错误信息
     * @param nError
     * @return
     */
    protected String getCustomErrMsg(int nError)
    {
        return null;    
    }
    
    /**
     * 检测网络请求结果是否成功
     * @param mapData
     * @return
     */
    protected Map<String,Object>  checkResponse(Map<String,Object> mapData)
    {
        if(mapData == null)
            return null;
        
        mapData.put(HttpConst.KEY_TASK_TYPE, nTaskType);
        
        // A missing errcode counts as ERROR_UNKNOWN. Only ERROR_SUCCESS means success.
        Integer nError = (Integer)mapData.get("errcode");
        if(nError == null)
            nError = HttpUtil.ERROR_UNKNOWN;
        
        if(nError.intValue() != HttpUtil.ERROR_SUCCESS)
        {
            setErr(nError, mapData);    
            return mapData;
        }
           
        // 检查网络请求结果是否成功 
        setErr(HttpUtil.ERROR_SUCCESS, mapData);
        return mapData;
    }
    
    protected Map<String,Object> process(Map<String,Object> mapData)
    {
        return checkResponse(mapData);
    }
	
    /**
     * 设置错误信息
     * @param nError
     * @param mapData
     */
    protected void setErr(int nError, Map<String, Object> mapData)
    {
        if(mapData == null)
            return;
        
        mapData.put("errcode", nError);
        
        String errmsg = HttpUtil.getErrorDesc(nError);
        // A code HttpUtil has no text for falls back to getCustomErrMsg, which subclasses may
        // override; errmsg can end up null.
        if(errmsg == null || errmsg.equals(""))
        {
            errmsg = getCustomErrMsg(nError);   
        }
        mapData.put("errmsg", errmsg);
    }
	
	@Override
	protected void onPostExecute(Object result)
	{
	   if(getCallBack() != null && result != null)
	       getCallBack().doCallBack((Map)result);
	   TaskManager.getInstance().RemoveTask(nCookie);
	}
}
