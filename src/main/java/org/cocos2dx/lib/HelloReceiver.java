/*
 * Keeps a list of delayed notifications in memory and in the app's file store, and shows each one
 * when its time comes. Broadcasts that carry ticker, title, content and a delay in seconds add
 * entries, while a content of one character or less clears the list and all shown notifications
 * instead. On each time tick the due entries are shown through NodifyService.showNotification and
 * removed, and the rest are written back with SaveOfflineNodify. LoadOfflineNodify rebuilds the
 * list from that file. At boot the receiver restarts NodifyService with the connection string that
 * was last saved.
 */
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HelloReceiver extends BroadcastReceiver
{
	private FileService file = null;
	//待显示的离线通知
	private Map<Integer,NodifyData> nodifylist = new HashMap<Integer,NodifyData>();
	
	/**
	 * Next map key. It only grows between resets, so each added entry gets its own key, and both
	 * load and clear reset it to 0 together with the map.
	 */
	private int key = 0;
	
	/**
	 * One pending notification, where completeTime is an absolute time in milliseconds on the
	 * System.currentTimeMillis scale.
	 */
	class NodifyData
	{
		public String tickertext		= new String();
		public String title				= new String();
		public String content			= new String();	
		public long completeTime	= 0;
	}
	
	public void LoadOfflineNodify(Context context)
	{
		try
		{
			// Loading replaces the list rather than merging with it.
			key = 0;			
			nodifylist.clear();
			
			FileService fileLoad = new FileService(context);
			if(fileLoad != null)
			{
				String readstr = fileLoad.read("OfflineNodify");
				
				// Records end with ';' and fields are split on ':'; the text fields were escaped
				// on save, so neither sign appears inside them.
				String arraystr[] = readstr.split(";");
				for(int i = 0; i < arraystr.length; i++)
				{					
					String arraysubstr[] = arraystr[i].split(":");					
					// Unescaping runs in the reverse order of saving, with %25 last: a saved
					// "%253B" does not match "%3B", so it becomes the literal text "%3B" only in
					// the final step.
					String tickertext 		= arraysubstr[0].replace("%3B", ";").replace("%3A", ":").replace("%25", "%");
					String title 			= arraysubstr[1].replace("%3B", ";").replace("%3A", ":").replace("%25", "%");
					String content 			= arraysubstr[2].replace("%3B", ";").replace("%3A", ":").replace("%25", "%");
					// Field 3 is the constant 0 written by SaveOfflineNodify and is not read.
					String completeTime		= arraysubstr[4];
					
								
					NodifyData data = new NodifyData();
					data.tickertext 	= tickertext;
					data.title 			= title;
					data.content 		= content;
					data.completeTime	= Long.valueOf(completeTime);
					
					// Entries still in the future are kept, while ones that fell due while nothing
					// was running are shown at once and not kept.
					if(data.completeTime > System.currentTimeMillis())
					{
						nodifylist.put(key, data);
						key++;									
					}
					else
					{
						NodifyService.showNotification( R.drawable.icon, 
							   						    data.tickertext, 
							   						    data.title, 
							   						    data.content,
							   						    data.completeTime );
					}
				}
				
				Log.i("Nodify7c", "LoadOfflineNodify : " + readstr );
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a record with fewer than five fields or a non-numeric time,
			// stops the loop; entries put before it stay in the map.
			Log.i("Nodify7c", "LoadOfflineNodify : " + e.getMessage() );				
		}		
	}
	
	public void SaveOfflineNodify(Context context)
	{
		try
		{
			FileService fileSave = new FileService(context);
			if(fileSave != null)
			{
				// 每条记录格式: ticker:title:content:0:completeTime; 文字中的 % : ; 存为 %25 %3A %3B
				String savestr = new String();
				
				// HashMap order decides the record order in the file, which does not matter
				// because each record carries its own time.
				Iterator<Map.Entry<Integer, NodifyData>> it = nodifylist.entrySet().iterator();
		        
		        while(it.hasNext())
                { 		
		        	Map.Entry<Integer, NodifyData> entry = it.next();
		        	NodifyData data = entry.getValue();
		           	
		        	savestr += String.valueOf(data.tickertext).replace("%", "%25").replace(":", "%3A").replace(";", "%3B");
		        	savestr += ":";		        	
		        	savestr += String.valueOf(data.title).replace("%", "%25").replace(":", "%3A").replace(";", "%3B");
		        	savestr += ":";
		        	savestr += String.valueOf(data.content).replace("%", "%25").replace(":", "%3A").replace(";", "%3B");		        	
		        	savestr += ":";
		        	savestr += String.valueOf( 0 );
		        	savestr += ":";
		        	savestr += String.valueOf( data.completeTime );
		        	savestr += ";";
             	}
		        
				// The whole list overwrites the file, so removed entries disappear from it.
				fileSave.save("OfflineNodify", savestr);
				
				Log.i("Nodify7c", "SaveOfflineNodify : " + savestr );
			}
		}
		catch (Exception e)
		{
			Log.i("Nodify7c", "SaveOfflineNodify : " + e.getMessage() );				
		}
		
	}
		
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		Log.i("Nodify7c", "onReceive !!!" );
		
		try
		{
			// The saved string is the one NodifyService.onStart stored; when it is empty the
			// service is not restarted.
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
			{
				file = new FileService(context);
				
				String readstr = file.read("NodifyServiceState");
				if(readstr.length() > 0)
				{
					Intent i = new Intent("NodifyService");
					i.setPackage(context.getPackageName());
					i.putExtra("pMessage", readstr);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(i);					
				}
				
				Log.i("Nodify7c", "ACTION_BOOT_COMPLETED !!!" );
		    } 
			
			if (intent.getAction().equals("AddFszbNodify")) 
			{		        	
		    	String tickertext 	= intent.getExtras().getString("ticker");
		    	String title 		= intent.getExtras().getString("title");
		    	String content 		= intent.getExtras().getString("content");
		    	String delay 		= intent.getExtras().getString("delay");
			
		    	// A content of one character or less is a clear request rather than a
		    	// notification.
		    	if (content.length() > 1)
		    	{
		    		// The delay is in seconds: "90" gives 90000 ms, so completeTime is now plus
		    		// 90000. A delay of 0 or less makes completeTime not later than now, and the
		    		// notification is shown at once.
		    		long nDelay = Integer.valueOf(delay) * 1000L; 
		    		long nowTime = System.currentTimeMillis();
			    	long completeTime = nowTime + nDelay;
			    	
			    	NodifyData data = new NodifyData();
			    	data.tickertext = tickertext;
			    	data.title 		= title;
			    	data.content 	= content;
			    	data.completeTime	= completeTime;
			    	
			    	Log.i("Nodify7c", "now time :" + String.valueOf(nowTime) );
			    	Log.i("Nodify7c", "complete time :" + String.valueOf(completeTime) );
			    	
			    	if(data.completeTime > nowTime)
					{
			    		nodifylist.put(key, data);  	
			    		key++;
			    		
			    		// Saved at once so the entry survives the process ending before it is due.
			    		SaveOfflineNodify(context);
					}
					else
					{							
						NodifyService.showNotification( R.drawable.icon, 
											    		    data.tickertext, 
											    		    data.title, 
											    		    data.content,
											    		    data.completeTime );
					}
		        	
		    		Log.i("Nodify7c", "AddFszbNodify :" + content );	
		    	}
		    	else
		    	{		    		
		    		key = 0;			
		    		nodifylist.clear();
		    		
		    		Log.i("Nodify7c", "clear !!!" );
		    		
		    		NodifyService.clearNotification();
		    	}
			}
			
	        // ACTION_TIME_TICK arrives once a minute, so a notification appears up to about a
	        // minute after its completeTime.
	        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) 
	        {
	        	Log.i("Nodify7c", "onTimer !!!" );
	        	
	        	Iterator<Map.Entry<Integer, NodifyData>> it = nodifylist.entrySet().iterator();
		        
		        while(it.hasNext())
                {                
	                Map.Entry<Integer, NodifyData> entry = it.next();
	                NodifyData data = entry.getValue();
	                
	                if(data.completeTime <= System.currentTimeMillis()) 
	                {	                	
	                	Log.i("Nodify7c", "showNotification !!!" );	                
	                	
	                	NodifyService.showNotification( R.drawable.icon, 
	                			 						data.tickertext, 
	                			 						data.title, 
	                			 						data.content,
	                			 						data.completeTime );
	                	// Removing through the iterator is what allows entries to be deleted while
	                	// the map is being walked.
	                	it.remove();
	                }	                
                }
		        
		        // Saved after every tick, even when nothing was removed.
		        SaveOfflineNodify(context);
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
}
