/*
 * Converts between strings and streams, always as UTF-8 bytes, for request bodies and response
 * text.
 */
package com.quararex.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MiscHelper
{
    public static InputStream String2InputStream(String str) throws IOException
    {
        return new ByteArrayInputStream(str.getBytes("UTF-8"));
    }

    /**
     * Reads the whole stream as UTF-8, keeping line breaks. The stream is left open.
     */
    public static String inputStream2String(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The 1024-byte buffer only sizes each read. A multi-byte character split across two reads
        // is still whole, because decoding waits until the end.
        byte[] buf = new byte[1024];
        int numread;
        while ((numread = is.read(buf)) != -1)
        {
            bos.write(buf, 0, numread);
        }
        // Decoding once at the end over all the bytes is what keeps split characters intact.
        return bos.toString("UTF-8");
    }
}
