/*
 * Holds the map key under which tasks store their type, and the numeric task type codes.
 */
package com.quararex.lib.http;

public class HttpConst
{
    // 下载图片或文件
    public static final String KEY_TASK_TYPE = "tasktype";
    public static final int    TASKTYPE_DOWNLOADFILE  = 1;
    public static final int    TASKTYPE_DOWNLOADIMAGE = 2;

    public static final int    TASKTYPE_BEGIN         = 100;
}
