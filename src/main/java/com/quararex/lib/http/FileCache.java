/*
 * Stores and reads HTTP response text on disk, one file per URL, named by the MD5 of the URL plus
 * ".txt" under the directory from LibSettings.getResponsePath. saveToCache and getFromCache build
 * the same path, so text saved for a URL is found again with that exact URL. Both report failure
 * with plain values (false or null) rather than by throwing, and the stored text carries no age.
 */
package com.quararex.lib.http;

import android.content.Context;

import com.quararex.lib.util.LibSettings;
import com.quararex.lib.util.MD5Helper;
import com.quararex.lib.util.MiscHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache
{

    /**
     * Writes the response to a file named by the MD5 of the URL, replacing any earlier entry for
     * that URL. Returns false only when a directory or the write fails.
     */
    public static boolean saveToCache(Context ctx, String strUrl, String strResponse)
    {
        String strSavePath = LibSettings.getResponsePath(ctx);
        File path = new File(strSavePath);
        if (!path.exists())
        {
            // Creates the whole chain, the directory itself included.
            if (!path.mkdirs())
                return false;
        }

        String strMD5Url = MD5Helper.getStringMD5(strUrl);
        // The name is concatenated straight onto the directory string, so the response path must
        // end with a separator.
        strSavePath += strMD5Url + ".txt";

        File file = new File(strSavePath);
        file.delete();

        if (!file.exists())
        {
            try
            {
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(strSavePath);
                InputStream is = MiscHelper.String2InputStream(strResponse);

                // Copies in 1 KB chunks until read reports no more bytes (a return of 0 or -1).
                byte[] buf = new byte[1024];
                while (true)
                {
                    int numread = is.read(buf);
                    if (numread <= 0)
                    {
                        break;
                    }
                    fos.write(buf, 0, numread);
                }
                is.close();
                fos.close();
            }
            catch (IOException e)
            {
                // A partly written file is removed so getFromCache does not return truncated text.
                file.delete();
                return false;
            }
        }
        return true;
    }

    public static String getFromCache(Context ctx, String strUrl)
    {
        String strSavePath = LibSettings.getResponsePath(ctx);

        String strMD5Url = MD5Helper.getStringMD5(strUrl);
        strSavePath += strMD5Url + ".txt";

        File file = new File(strSavePath);
        // A missing entry and a read failure both give null, so callers can't tell them apart.
        if (!file.exists())
        {
            return null;
        }
        else
        {
           
            String strResponse;

            try
            {
                FileInputStream fis = new FileInputStream(strSavePath);
                strResponse = MiscHelper.inputStream2String(fis);
                fis.close();

            }
            catch (IOException e)
            {
                return null;
            } 
            return strResponse;
        }
    }

}
