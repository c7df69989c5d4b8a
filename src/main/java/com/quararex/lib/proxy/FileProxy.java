/*
 * Gives a local copy of a remote file: getCachedFile returns the file under a hash-based path if
 * present, otherwise fetches the URL's content stream and writes it there. getInputStream opens
 * that file, returning null when neither the cache nor the fetch produced it.
 */
package com.quararex.lib.proxy;

import com.quararex.lib.util.MD5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileProxy {
	private String mUrl;
	
	private String mCacheDir = "/sdcard/snlib/";
	public FileProxy(String url,String cacheDir)
	{
		this.mUrl = url;
		this.mCacheDir = cacheDir;
	}

	/**
	 * Example: a hash starting with "a" and a URL ending in ".png" give cacheDir + "a/" + hash +
	 * ".png". cacheDir must end with a separator.
	 */
	private String getCachedFilePath()
	{
		String hash = MD5Helper.getStringMD5(mUrl);
		String hashDir = hash.substring(0,1);
		hashDir = mCacheDir + hashDir;
		File f = new File(hashDir);
        if(!f.exists())
        {
        	f.mkdirs();
        }
		// Only a dot in the last path segment starts an extension; without one there is none.
		int nDot = mUrl.lastIndexOf('.');
		String fileExt = nDot > mUrl.lastIndexOf('/') ? mUrl.substring(nDot) : "";
		return hashDir + "/" + hash +  fileExt;
	}
	
	public File getCachedFile()
	{
		File cachedFile = new File(getCachedFilePath());
		if(cachedFile.exists())
		{
			return cachedFile;
		}
		else
		{
			InputStream is = null;
			try{
				// getContent must yield an InputStream here; any exception, including a failed
				// cast, leaves is null.
				URL url = new URL(mUrl);
				is = (InputStream) url.getContent();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// If the fetch failed, the File below is still returned but doesn't exist, so callers
			// must check exists().
			if(is !=null && !cachedFile.exists())
			{
				try {
					cachedFile.createNewFile();
					OutputStream out =  new FileOutputStream(cachedFile);
					byte buf[]=new byte[1024];
					int len;
					while((len=is.read(buf))>0)
					out.write(buf,0,len);
                    out.close();
                    is.close();
                    return cachedFile;
				} catch (IOException ex) {
					ex.printStackTrace();
					// Removes the partial copy so a later call fetches again rather than serving
					// it.
					cachedFile.delete();
				}
			}
		}
		return cachedFile;
	}
	
	public InputStream getInputStream()
	{
		File f = getCachedFile();
		InputStream is = null;
		if(f==null ||!f.exists())
			return null;
		
		try {
			 is= new FileInputStream(f);
		} catch (FileNotFoundException ex) {
		}
		return is;
	}
}
