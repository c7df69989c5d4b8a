/*
 * Resolves a save folder and file name to one file, then opens it for writing, measures it or
 * checks a path for existence. getFile is the shared step: getOutputStream and getExistFileSize
 * both go through it, so the same empty-path rule applies to both.
 */
package com.quararex.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper
{
    /**
     * An empty save path means the context's files dir.
     */
    private static File getFile(Context context, String strSavePath, String strFileName)
    {
        // Null and "" are treated the same, so a caller passing either one writes into the private
        // files dir.
        File dir = (strSavePath == null || strSavePath.equals("")) ? context.getFilesDir()
                : new File(strSavePath);
        return new File(dir, strFileName);
    }

    /**
     * Opens savePath/fileName, creating its folders, appending when bContinue and truncating
     * otherwise. The file's absolute path is appended to outPath. Returns null when the file
     * can't be opened.
     */
    public static FileOutputStream getOutputStream(Context context, String strSavePath,
            String strFileName, boolean bContinue, StringBuffer outPath)
    {
        File file = getFile(context, strSavePath, strFileName);
        // The mkdirs result is ignored. If the folders can't be made, the open below fails and the
        // method returns null.
        file.getParentFile().mkdirs();
        try
        {
            FileOutputStream fos = new FileOutputStream(file, bContinue);
            // The path is appended only after the open succeeded, so on failure outPath keeps
            // whatever the caller put in it.
            outPath.append(file.getAbsolutePath());
            return fos;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The length of savePath/fileName, 0 when there is none.
     */
    public static int getExistFileSize(Context context, String strSavePath, String strFileName)
    {
        // File.length gives 0 for a missing file, so a file that was never started and an empty
        // one look alike here.
        return (int) getFile(context, strSavePath, strFileName).length();
    }

    public static boolean isExistFile(String strPath)
    {
        return new File(strPath).exists();
    }
}
