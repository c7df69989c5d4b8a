/*
 * Runs the request queue: init posts a Runnable that asks TaskManager to start queued tasks and
 * then reposts itself every 200 ms, so queued requests start on that Handler's thread.
 */
package com.quararex.lib;

import android.os.Handler;

import com.quararex.lib.http.TaskManager;

/**
 * SNLib基础库初始化
 * 
 */
public class SNBaseLib
{
    private Handler httpTimerHandler = new Handler();

    private static SNBaseLib baseLib = new SNBaseLib();

    public static SNBaseLib getInstance()
    {
        return baseLib;
    }
    
    private SNBaseLib()
    {

    }

    public void init()
    {
        httpTimerHandler.post(runHttpTask);
    }
   
    private Runnable runHttpTask = new Runnable()
    {
        public void run()
        {
            TaskManager.getInstance().ExecuteTaskReq();
            httpTimerHandler.postDelayed(runHttpTask, 200);
        }
    };

}
