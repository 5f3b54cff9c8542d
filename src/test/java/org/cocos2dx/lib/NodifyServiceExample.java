/*
 * Runs NodifyService against a real push server for a fixed number of seconds. It stands in for
 * the system by sending a time tick each minute and running the main looper every 100 ms. It
 * prints each new notification's ticker, title, text and time to standard output.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

// The start: does the Android host's part for NodifyService under Robolectric and prints each notification it posts.
// mvn test -Dtest=NodifyServiceExample [-Dnodify.state=ip:port:account] [-Dnodify.seconds=20]
@RunWith(RobolectricTestRunner.class)
public class NodifyServiceExample
{
	@Test
	public void run() throws Exception
	{
		// Sends the app's Log output to the console so the service's logs show beside the printed
		// notifications.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String state = System.getProperty("nodify.state", "127.0.0.1:9000:player1");
		long end = System.currentTimeMillis() + Long.getLong("nodify.seconds", 20) * 1000;
		// Creates the service and delivers one start command carrying the "ip:port:account" state,
		// as the system would on startService.
		Robolectric.buildService(NodifyService.class, new Intent("NodifyService").putExtra("pMessage", state)).create().startCommand(0, 1);
		
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
		Set<Notification> printed = new HashSet<Notification>();
		// The first tick comes one minute after start, like ACTION_TIME_TICK.
		long nextTick = System.currentTimeMillis() + 60000;
		while(System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			if(System.currentTimeMillis() >= nextTick)
			{
				app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
				// Adding 60000 to the target, instead of to the current time, keeps ticks a minute
				// apart despite the 100 ms polling.
				nextTick += 60000;
			}
			shadowOf(Looper.getMainLooper()).idle();
			for(Notification n : nm.getAllNotifications())
			{
				// A notification is printed only the first time the set sees it.
				if(printed.add(n))
				{
					System.out.println("NOTIFICATION ticker=" + n.tickerText + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " when=" + n.when);
				}
			}
		}
	}
}
