/*
 * Stores and loads whole strings as UTF-8 in files private to the app, named by the caller, so
 * that read returns what the last save under the same name wrote.
 */
package org.cocos2dx.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileService
{
	private Context context;
	
	public FileService(Context context)
	{
		this.context = context;
	}
	
	public void save(String name, String content) throws Exception
	{
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}
	
	public String read(String name) throws Exception
	{
		FileInputStream in = context.openFileInput(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while((len = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, len);
		}
		in.close();
		// Decoding only after every chunk is collected keeps a multi-byte character that spans two
		// 1024-byte reads from being split.
		return out.toString("UTF-8");
	}
}
