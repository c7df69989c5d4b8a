/*
 * Carries one queued request: the task, its Bundle, the cookie TaskManager assigns, and whether
 * duplicate ids may queue (true by default).
 */
package com.quararex.lib.http;

import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

public class TaskData
{
    public int nCookie;
    public BaseAsyncTask task;
    public Bundle params;
    public boolean bAllowRepeated;

    public TaskData(BaseAsyncTask httpTask, Bundle prms)
    {
        task = httpTask;
        params = prms;
        bAllowRepeated = true;
    }

}
