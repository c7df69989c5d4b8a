/*
 * Queues async tasks and starts them in batches: addTask or continueTask wraps a task in TaskData,
 * PushTask or ContinueTask gives it a cookie and appends it, and ExecuteTaskReq, driven by the
 * timer in SNBaseLib, pops up to three per call and executes them. Started tasks stay in mapTask
 * under their cookie until RemoveTask drops them, which BaseAsyncTask does after finishing or on
 * cancel. listId holds task ids and backs the duplicate check for requests that disallow repeats.
 */
package com.quararex.lib.http;

import android.os.Bundle;
import android.util.Log;

import com.quararex.lib.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskManager
{

    /**
     * Counter behind cookies; AddCookie increments before returning, so the first cookie is 1001.
     */
    private Integer                       nCookie   = 1000;

    private LinkedList<TaskData>          reqList   = null;
    private Map<Integer, BaseAsyncTask>   mapTask   = null;
    private List<Long>                    listId    = null;

    private static TaskManager            manager   = new TaskManager();

    public static TaskManager getInstance()
    {
        return manager;
    }

    private TaskManager()
    {
        reqList = new LinkedList<TaskData>();
        mapTask = new HashMap<Integer, BaseAsyncTask>();
        listId = new ArrayList<Long>();
    }

    /**
     * Remove task if http request response before calling cancel.
     **/
    public void RemoveTask(int nCookie)
    {
        BaseAsyncTask  task = mapTask.get(nCookie);
        if(task == null)
            return;

        long nId = task.getId();
        // Passing a long boxes it to Long, so this removes the first equal id value, not the
        // element at an index.
        listId.remove(nId);
        mapTask.remove(nCookie);
    }
    
    public BaseAsyncTask getTask(int nCookie)
    {
    	return mapTask.get(nCookie);
    }
    
    /**
     * Cookie唯一标识一个请求
     */
    public synchronized Integer AddCookie()
    {
        // Synchronized so two callers can't get the same cookie from one increment.
        getInstance().nCookie++;
        return getInstance().nCookie;
    }

    /**
     * Get the cookie flag which uniquely identify one task
     */
    public Integer GetCookie()
    {
        return getInstance().nCookie;
    }

    public Integer PushTask(TaskData reqObj)
    {
        if (reqObj == null)
        {
            return 0;
        }

        // The cookie is taken before the duplicate check, so a rejected request still advances the
        // counter.
        int nCookie = AddCookie();
        reqObj.nCookie = nCookie;

        long nId = Math.abs(reqObj.task.getId());

        // 不允许重复要求
        if (reqObj.bAllowRepeated == false)
        {
            for (int i = 0; i < listId.size(); i++)
            {
                // Unboxes the stored Long and compares values; a match rejects the request with 0,
                // the same value returned for a null request.
                if (nId == listId.get(i))
                {
                    return 0;
                }
            }
        }
        
        if(reqObj.nCookie == 0)
        {
        	Log.d("SNLib", "Cookie:"+ reqObj.nCookie);
        }

        listId.add(nId);
        reqList.offer(reqObj);

        return reqObj.nCookie;
    }

    /**
     * 使用已有的cookie重新加入任务
     * 
     * @param reqObj
     * @return
     */
    public Integer ContinueTask(int nCookie, TaskData reqObj)
    {
        // Unlike PushTask, the id is used as getId returns it and no new cookie is drawn, so the
        // caller's cookie identifies the request again.
        long nId = reqObj.task.getId();
        // 不允许重复要求
        if (reqObj.bAllowRepeated == false)
        {
            for (int i = 0; i < listId.size(); i++)
            {
                if (nId == listId.get(i))
                {
                    return 0;
                }
            }
        }

        reqObj.nCookie = nCookie;
        listId.add(nId);
        reqList.offer(reqObj);

        return nCookie;
    }

    public TaskData PopTask()
    {
        if (reqList == null)
        {
            return null;
        }
        if (reqList.size() == 0)
        {
            return null;
        }

        TaskData data = reqList.poll();
        if (data == null)
        {
            return null;
        }

        return data;
    }

    private void ExecuteTask(TaskData taskData)
    {
        if (taskData == null)
            return;
        
        if(taskData.nCookie == 0)
        {
        	Log.d("SNLib", "Cookie:"+ nCookie);
        }
        // The cookie goes to doInBackground as the second argument after the Bundle, where
        // BaseAsyncTask picks it up.
        taskData.task.execute(taskData.params, taskData.nCookie);
        mapTask.put(taskData.nCookie, taskData.task);
        // Clearing the field means the TaskData no longer refers to the running task.
        taskData.task = null;
    }

    public void ExecuteTaskReq()
    {
        // 每次最多发送3个请求
        int nSendNum = 0;

        // With the 200 ms timer in SNBaseLib, this starts at most 15 tasks per second.
        while (nSendNum < 3)
        {
            TaskData taskObj = PopTask();
            if (taskObj == null)
            {
                break;
            }

            ExecuteTask(taskObj);
            nSendNum++;
        }
    }
    
    /**
     * 添加任务，返回此任务的cookie
     * 
     * @param task
     * @param params
     * @param bAllowRepeated
     * @return 0 如果添加失败
     */
    public static int addTask(BaseAsyncTask task, Bundle params, boolean bAllowRepeated)
    {
        TaskData data = new TaskData(task, params);
        data.bAllowRepeated = bAllowRepeated;
        return getInstance().PushTask(data);
    }

    public static int continueTask(int nCookie, 
            BaseAsyncTask task, 
            Bundle params,
            boolean bAllowRepeated)
    {
        TaskData data = new TaskData(task, params);
        data.bAllowRepeated = bAllowRepeated;
        return getInstance().ContinueTask(nCookie, data);
    }
}
