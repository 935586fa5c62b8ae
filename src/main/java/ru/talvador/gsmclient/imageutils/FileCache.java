/*
 * Maps URLs to files in one cache directory taken from MyUtils.getCacheDir, which the constructor
 * creates if it is missing. Callers get a File, a path or a file URI for a URL, and clear deletes
 * the directory's entries.
 */
package ru.talvador.gsmclient.imageutils;

import android.content.Context;
import android.util.Log;

import java.io.File;

import ru.talvador.gsmclient.communication.MyUtils;

public class FileCache {

	private File cacheDir;

	public FileCache(Context context){
		// Find the dir to save cached images
		cacheDir = new File( MyUtils.getCacheDir() );
			
		
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		Log.i("file cache", cacheDir.toString());
	}

	public File getFile(String url) {
		// Cached files are named after the last path segment of the url
		File f = new File(cacheDir, getFileName(url));
		return f;

	}
    
	public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

	public String getFileName(String url) {
		// With no slash, lastIndexOf returns -1, so the whole string is kept; "a/b/c.png" gives
		// "c.png".
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		return fileName;
	}

	public String getFullFileName(String url) {
		return cacheDir.getAbsolutePath() + "/" + getFileName(url);
	}
	
	public String getFullFileNameAsURI( String url )
	{
		return cacheDir.toURI() + getFileName(url);
	}

}
