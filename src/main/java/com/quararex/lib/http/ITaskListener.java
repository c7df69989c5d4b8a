package com.quararex.lib.http;

/**
 * Progress and state callbacks a transfer reports to its task. The HTTP task classes implement
 * them, most as no-ops.
 */
public interface ITaskListener
{
	/**
	 * 获取接受数据流的总长度，用于在下载图片时
	 * 创建一个相同大小的图片占位空间
	 * @param nTotalSize
	 */
	public void OnGetSize(long nTotalSize) ;

    /**
     * 任务开始
     * 
     * @param strUrl URL
     * @param strSavePath 临时文件路径
     */
    public boolean OnStartTask(String strUrl, String strSavePath);
    
    /**
     * 新任务开始
     * 
     * @param strUrl URL
     * @param nFinishedSize 已完成的大小
     */
    public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath);
    
	/**
	 * 待显示水平进度条，每完成一个单位通知一次此消息
	 * 你可以在此重画你自己的状态区、下载通知
	 * @param nFinishedSize 已完成的大小
	 */
	public void OnNotifyProcess(long nFinishedSize) ;

    /**
     * 数据已经存在，已存在的长度、已存在的数据地址
     * @param nFinishedSize
     * @param strDownloadPath
     */
    public void OnAlreadyDownload(long nFinishedSize, String strDownloadPath);
	
	/**
	 * 待显示进度条，数据下载完成，但还未更新进度消息
	 * @param strDownloadPath 下载文件路径
	 */
	public void OnFinishedTask(String strDownloadPath) ;
	
	 /**
     * 数据已经下载失败，通知
     * @param nErrorCode
     */
    public void OnFailed(int nErrorCode);
	
	/**
	 * 当任务取消时，会触发此消息，以便清理数据
	 */
	public void OnCancel() ;

}
