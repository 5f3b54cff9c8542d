/*
 * Runs a background service that polls a server for notification text and shows it, and provides
 * the static showNotification and clearNotification that HelloReceiver calls. onStart takes a
 * "host:port:name" string from the intent or from the saved file, stores it for restarts, and
 * starts a single worker thread. Every three seconds the worker opens a new socket, sends a fixed
 * 101-byte request carrying the name, reads a 265-byte reply and shows any text it holds. The
 * static fields are shared between the main thread and the worker, and the static methods need
 * onCreate to have set service first.
 */
package org.cocos2dx.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

public class NodifyService extends Service implements Runnable
{	
	/**
	 * Set in onCreate; the static notification methods use it as their Context.
	 */
	private static NodifyService service;
	private static Socket socket = null;
	private static String targetIpAddress = new String();
	private static int targetPort = 0;
	private static NetDataTypeTransform trans = new NetDataTypeTransform();
	private static String strName = new String();
	private static FileService file = null;
	
	/**
	 * Grows with every notification, so each one gets its own id and none replaces an earlier one.
	 */
	private static int notification_id = 0;
	private static ComponentName componentName = null;
	
	/**
	 * Time of the last notification that used sound and vibration; a value of 0 lets the next one
	 * ring.
	 */
	private static long lastRingTime = 0;
	
	private Thread mThread;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		service = this;		
		file = new FileService(service);
		
		componentName = new ComponentName("org.sevenstar.kingofwar", "org.sevenstar.kingofwar.HelloCpp");
		
		setForeground(true);
		
		// ACTION_TIME_TICK reaches only receivers registered in code, so the receiver is
		// registered here; it lives as long as the service and holds the pending list.
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction("AddFszbNodify");
		HelloReceiver receiver = new HelloReceiver();
		registerReceiver(receiver, filter);
		if(receiver != null)
		{
			// Rebuilds the pending list from the file, so notifications added before the process
			// ended still fire.
			receiver.LoadOfflineNodify(service);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();	
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		try
		{			
			// Lets the first notification after a start ring regardless of the last ring time.
			lastRingTime = 0;
			
			String readstr = null;
			if (intent != null)
			{
				readstr = intent.getStringExtra("pMessage");
				if (readstr != null)
				{
					if(file != null)
					{
						// Stored so that HelloReceiver can restart the service with the same
						// target after boot.
						file.save("NodifyServiceState", readstr);
						readstr = file.read("NodifyServiceState");
						Log.i("Nodify7c", readstr );					
					}
				}
				else
				{
					if(file != null)
					{
						readstr = file.read("NodifyServiceState");
						Log.i("Nodify7c", readstr );
					}
				}
			}
			else
			{
				if(file != null)
				{
					readstr = file.read("NodifyServiceState");
					Log.i("Nodify7c", readstr );
				}
			}			
			
			// Expects "host:port:name", for example "host:9000:abc" gives port 9000 and name abc;
			// a null or malformed string, or a non-numeric port, throws and is caught below.
			String arraystr[] = readstr.split(":");			
			targetIpAddress = arraystr[0];
			targetPort		= Integer.valueOf(arraystr[1]);
			strName 		= arraystr[2];
			
			Log.i("Nodify7c", "NodifyService onStart " );
			
			// run never returns, so once started the thread stays alive, and a later onStart only
			// changes the target fields it reads on its next cycle.
			if(mThread == null)
			{
				mThread = new Thread(this);
			}			
			if(!mThread.isAlive())
			{
				mThread.start();
			}
			
			super.onStart(intent, startId);
		}
		catch (Exception e)
		{
			e.printStackTrace();			
			Log.i("Nodify7c", String.valueOf(e.getMessage()));
		}
		finally
		{
			Log.i("Nodify7c", "onStart finally");
		}
	}
	
	private void connect() throws Exception
	{
		// Each poll uses a new connection, so any earlier socket is closed first.
		closeSocket();
		
		if(socket == null)
		{
			socket = new Socket(targetIpAddress, targetPort);
		}
	}
	
	private void sendMsg() throws Exception
	{				
		// Layout is a 2-byte total length of 101, one byte 1, a 2-byte body length of 99, two
		// 32-byte zero blocks, then the name. Since 2+1+2+32+32 = 69, 32 bytes are left for the
		// name: a longer GB2312 name throws BufferOverflowException, and unused bytes stay zero.
		ByteBuffer buffer = ByteBuffer.allocate(101);
		byte[] rLenbyte = trans.ShortToByteArray((short)101);				 
		byte[] Lenbyte	= trans.ShortToByteArray((short)(101-2));
		byte[] byAccount = new byte[32];
		for(int i = 0; i < 32; i++)
			byAccount[i] = 0;			
		byte[] byBindAccount = new byte[32];
		for(int i = 0; i < 32; i++)
			byBindAccount[i] = 0;
		
		buffer.put(rLenbyte);
		buffer.put((byte)1);
		buffer.put(Lenbyte);
		buffer.put(byAccount);
		buffer.put(byBindAccount);
		buffer.put(strName.getBytes("GB2312"));
		
		OutputStream out = socket.getOutputStream();		
		out.write(buffer.array());
	  }
	
	private String getNodify() throws Exception
	{
		String result = new String();
		
		// The reply has a fixed size of 265 bytes; the loop keeps reading until all of them
		// arrive, and an end of stream before that returns an empty string.
		byte[] data = new byte[265];
		InputStream in = socket.getInputStream();
		
		int totalBytesRcvd = 0;  // Total bytes received so far
		int bytesRcvd;           // Bytes received in last read
		while (totalBytesRcvd < data.length)
		{
			bytesRcvd = in.read(data, totalBytesRcvd,data.length - totalBytesRcvd);
			if (bytesRcvd == -1)
			{
				return result;
			}
			totalBytesRcvd += bytesRcvd;
		}
		
		// Bytes 5 to 8 hold the text length, and the text starts at byte 9.
		byte[] byNodifyLen = new byte[4];		
        System.arraycopy(data, 5, byNodifyLen, 0, 4);
        
        byte[] byNodify = new byte[0];
        int nNodifyLen = trans.ByteArrayToInt(byNodifyLen);
        // The count is lowered by one before use, so a field of 12 copies 11 bytes from byte 9.
        nNodifyLen --;
        
        Log.i("Nodify7c", "nNodifyLen : " + String.valueOf(nNodifyLen) );
        
        // The bound of 256 keeps the copy inside the buffer, as 9 + 256 = 265; any other length
        // gives an empty string and so no notification.
        if( (nNodifyLen > 0) && (nNodifyLen <= 256) )
        {
        	byNodify = new byte[nNodifyLen];		        
        	System.arraycopy(data, 9, byNodify, 0, nNodifyLen);
        }
        
        result = new String(byNodify, "gb2312");
        
		return result;
	}
	
	private void closeSocket() throws Exception
	{
		if(socket != null)
		{
			if(!socket.isClosed())
			{
				socket.close();
				socket = null;
			}
		}
	}
	
	public static void clearNotification()
	{		
		try
		{
			NotificationManager nm = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
			
			if(nm != null)
			{						
				nm.cancelAll();
			}				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * nDelay is used as the notification's timestamp in milliseconds, with 0 meaning now, not as a
	 * delay.
	 */
	public static void showNotification(int icon, String tickertext, String title, String content, long nDelay)
	{				
		try
		{
			notification_id++;
			
			NotificationManager nm = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
			
			Notification notification = null;
			
			if(nDelay == 0)
			{
				notification = new Notification(icon, tickertext, System.currentTimeMillis());
			}
			else
			{
				notification = new Notification(icon, tickertext, nDelay);
			}
			
	        Date curDate = new Date(System.currentTimeMillis()); 
	          
			// 8点到23点之间，且距上次提醒超过30分钟时才响铃
			if( (System.currentTimeMillis() - lastRingTime) > AlarmManager.INTERVAL_HALF_HOUR &&
				curDate.getHours() >= 8 && curDate.getHours() < 23 )
			{
				notification.defaults = Notification.DEFAULT_ALL;
				notification.ledARGB = Color.GREEN;   
				notification.ledOnMS = 300;   
				notification.ledOffMS = 1000;   
				
				lastRingTime = System.currentTimeMillis();
			}
			else
			{
				// Outside the ringing window only the default lights are used, with no sound or
				// vibration.
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}						
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;			
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;			
			
			Intent notificationIntent = new Intent(service, Cocos2dxActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setComponent overrides the Cocos2dxActivity class given above, so tapping opens the
			// component set in onCreate.
			notificationIntent.setComponent(componentName);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, which is updated each time.
			PendingIntent pt = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(service, title, content, pt);
			nm.notify(notification_id, notification);		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		// Each cycle is connect, send, receive; an exception ends only that cycle, and the loop
		// goes on with the next one.
		while(true)
		{			
			try
			{
				Thread.sleep(3000); //延时3000毫秒，获取一次数据
				
				Log.i("Nodify7c", "NodifyService run" );
				
				Log.i("Nodify7c", "NodifyService connect" );
				connect();
				
				Log.i("Nodify7c", "NodifyService sendMsg" );
				sendMsg();
				
				Log.i("Nodify7c", "NodifyService recv !!!" );				
				String strNodify = getNodify();
				
				if(strNodify.length() > 0)
				{
					String strNotify = "通知";
					String strTitle = "封神争霸";
					
					Log.i("Nodify7c", "NodifyService recv :" + strNodify );
					
					// The lookahead splits only at the last colon, so the text may itself contain
					// colons: "a:b:5000" gives "a:b" and "5000". A reply with no colon has one
					// part and throws when [1] is read, so that notification is skipped.
					String arraysubstr[] = strNodify.split(":(?=[^:]*$)");					
					
					Log.i("Nodify7c", "NodifyService recv :" + arraysubstr[0] );
					Log.i("Nodify7c", "NodifyService recv :" + arraysubstr[1] );
	        		showNotification( R.drawable.icon, strNotify, strTitle, arraysubstr[0], Long.valueOf(arraysubstr[1]) );	        				        		
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("Nodify7c", String.valueOf(e.getMessage()));
			}
			finally
			{
				Log.i("Nodify7c", "run finally");
			}
		}
	}
}
