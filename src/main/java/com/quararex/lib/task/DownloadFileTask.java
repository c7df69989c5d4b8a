/*
 * Downloads a file like DownloadAsyncTask while tracking the total size and current whole percent
 * in fields, with no notification; progress reaches the UI only through publishProgress.
 */
package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.HttpConst;
import com.quararex.lib.http.ICallBack;

public class DownloadFileTask extends DownloadAsyncTask
{

    protected long nTotalSize = 0;
    protected int nCurrentPercent = 0;

    public DownloadFileTask(Context context, ICallBack callback)
    {
        super(context, callback);
        nTaskType = HttpConst.TASKTYPE_DOWNLOADFILE;
    
    }


    @Override
    public void OnGetSize(long nTotalSize)
    {
        this.nTotalSize = nTotalSize;
        
        if(this.nTotalSize < 0)
        {
            this.nTotalSize = 0;
        }
    }

    @Override
    public boolean OnStartTask(String strUrl, String strSavePath)
    {
        return true;
    }
    
    public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath)
    {
        
    }
    
    public void OnNotifyProcess(long nFinishedSize)
    {
        publishProgress(nFinishedSize);
        // Example: 512 of 2048 bytes gives 25; the field only changes when that whole percent
        // changes.
        int nPercent = (int)(nFinishedSize * 100/ nTotalSize);
        if(nPercent != nCurrentPercent) {
            nCurrentPercent = nPercent;
        }
    }

    public void OnFinishedTask(String strDownloadPath)
    {
        if(strDownloadPath == null)
            return ;
        // A null path means no file, so the percent is left as it was.
        nCurrentPercent = 100;
    }



    public void OnFailed(int nErrorCode)
    {
        
    }


}
