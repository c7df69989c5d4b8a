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

    private static SNBaseLib adManager = new SNBaseLib();

    public static SNBaseLib getInstance()
    {
        return adManager;
    }
    
    private SNBaseLib()
    {

    }

    /**
     * Starts the polling loop on this handler's thread. Call it once, since each call starts
     * another self-rescheduling loop.
     */
    public void init()
    {
        httpTimerHandler.post(runHttpTak);
    }
   
    private Runnable runHttpTak = new Runnable()
    {
        public void run()
        {
            TaskManager.getInstance().ExecuteTaskReq();
            // Re-posts itself every 200 ms, so queued tasks start in batches of at most three per
            // tick.
            httpTimerHandler.postDelayed(runHttpTak, 200);
        }
    };

}
