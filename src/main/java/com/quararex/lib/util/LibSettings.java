/*
 * Gives the cache subfolder, cache/snlib/response/, that holds cached responses.
 */
package com.quararex.lib.util;

import android.content.Context;

import java.io.File;

public class LibSettings
{
    /**
     * The folder for cached responses, ending in a separator.
     */
    public static String getResponsePath(Context ctx)
    {
        // The trailing separator lets callers append a file name directly.
        return ctx.getCacheDir().getAbsolutePath() + File.separator + "snlib" + File.separator
                + "response" + File.separator;
    }
}
