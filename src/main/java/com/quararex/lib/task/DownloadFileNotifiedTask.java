/*
 * Shows download progress in a status-bar notification whose id is the task's cookie, updated
 * through the ITaskListener calls. OnGetSize records the total, OnStartTask shows 0%, OnBeginTask
 * shows the percent already finished, OnNotifyProcess updates when the whole percent changes, and
 * OnFinishedTask switches to the done icon with a sound. They all reuse the one Notification
 * object built in the constructor.
 */
package com.quararex.lib.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quararex.lib.http.HttpConst;
import com.quararex.lib.http.ICallBack;

public class DownloadFileNotifiedTask extends DownloadAsyncTask
{

    protected long nTotalSize = 0;
    /**
     * Last percent shown; used to skip notifications when the whole percent has not changed.
     */
    protected int nCurrentPercent = 0;

    // 更新通知栏
    protected NotificationManager updateNotificationManager = null;
    protected Notification updateNotification = null;
    protected PendingIntent updatePendingIntent = null;
    protected Intent notifyIntent = null;

    public DownloadFileNotifiedTask(Context context, ICallBack callback)
    {
        super(context, callback);
        nTaskType = HttpConst.TASKTYPE_DOWNLOADFILE;
        this.updateNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        updateNotification = new Notification();
    }

    /**
     * Must be called before OnStartTask for the first notification to carry it. SINGLE_TOP makes a
     * tap reuse the activity if it is already on top of its task.
     */
    public void setPendingIntent(Intent intent)
    {
        notifyIntent = intent;
        if (notifyIntent != null)
        {
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            updatePendingIntent = PendingIntent.getActivity(context, 0,
                    notifyIntent, 0);
        }
    }

    @Override
    public void OnGetSize(long nTotalSize)
    {
        this.nTotalSize = nTotalSize;
    }

    /**
     * 任务开始时显示下载通知
     */
    @Override
    public boolean OnStartTask(String strUrl, String strSavePath)
    {
        int nPercent = 0;

        // Clears any notification left under the same cookie before showing the new one.
        updateNotificationManager.cancel(nCookie);
        updateNotification.icon = android.R.drawable.stat_sys_download;

        updateNotification.tickerText = ("正在下载" + strDownloadFileName);

        if (updatePendingIntent != null)
        {
            updateNotification.setLatestEventInfo(context,
                    strDownloadFileName, nPercent + "%", updatePendingIntent);
        }
        else
        {
            updateNotification.setLatestEventInfo(context,
                    strDownloadFileName, nPercent + "%", null);
        }
        // AUTO_CANCEL removes the notification when the user taps it.
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
        updateNotificationManager.notify(nCookie, updateNotification);               

        return true;
    }
    
    public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath)
    {
        // Example: 512 of 2048 bytes shows 25%. An empty file shows 0%.
        int nPercent = nTotalSize > 0 ? (int) (nFinishedSize * 100 / nTotalSize) : 0;
        if(updatePendingIntent != null)
        {
            updateNotification.setLatestEventInfo(context,
            strDownloadFileName, 
            nPercent  + "%", 
            updatePendingIntent);
        }
        else
        {
            updateNotification.setLatestEventInfo(context,
            strDownloadFileName, 
            nPercent  + "%", 
            null);
        }
        updateNotificationManager.notify(nCookie, updateNotification);
    }
    
    public void OnNotifyProcess(long nFinishedSize)
    {
        // Also feeds AsyncTask progress, which reaches onProgressUpdate on the UI thread.
        publishProgress(nFinishedSize);
        // Example with 2048 total bytes: 1000 shows 48%, 1010 moves to 49% and posts, 1015 is
        // still 49% and posts nothing.
        int nPercent = (int)(nFinishedSize * 100/ nTotalSize);
        if(nPercent != nCurrentPercent) {
            if(updatePendingIntent != null)
            {
                updateNotification.setLatestEventInfo(context,
                strDownloadFileName, 
                nPercent  + "%", 
                updatePendingIntent);
            }
            else
            {
                updateNotification.setLatestEventInfo(context,
                strDownloadFileName, 
                nPercent  + "%", 
                null);
            }
            updateNotificationManager.notify(nCookie, updateNotification);
            nCurrentPercent = nPercent;
        }
    }

    public void OnFinishedTask(String strDownloadPath)
    {
        if(strDownloadPath == null)
            return ;
        
        nCurrentPercent = 100;
        updateNotification.icon = android.R.drawable.stat_sys_download_done;

        // Replaces defaults so the final update plays the default sound.
        updateNotification.defaults = Notification.DEFAULT_SOUND;
        // With a blank file name the text keeps its last percent and only the icon and sound
        // change.
        if (strDownloadFileName != null
                && !strDownloadFileName.trim().equalsIgnoreCase(""))
        {
            updateNotification.setLatestEventInfo(context,
                    strDownloadFileName, "下载已完成", updatePendingIntent);
        }        
        updateNotificationManager.notify(nCookie, updateNotification);
        
    }

    public void OnFailed(int nErrorCode)
    {
        
    }


}
