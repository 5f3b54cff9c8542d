/*
 * Plays the push server for one poll. It checks the service's 101-byte request: a fixed 5-byte
 * header, then the account in GB2312 from offset 69. It then sends a reply whose text becomes one
 * notification. The reply's "text:millis" is posted with "some text" as the text, 1234567890123 as
 * its time, "通知" as its ticker, and an intent aimed at the service's static componentName.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NodifyServicePollTest
{
	@Test
	public void sendsTheAccountAndPostsWhatTheServerSends() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		Robolectric.buildService(NodifyService.class, new Intent("NodifyService").putExtra("pMessage", "127.0.0.1:" + server.getLocalPort() + ":玩家1")).create().startCommand(0, 1);
		
		Socket socket = server.accept();
		byte[] request = new byte[101];
		new DataInputStream(socket.getInputStream()).readFully(request);
		// These five header bytes are compared literally.
		assertArrayEquals(new byte[] { 101, 0, 1, 99, 0 }, Arrays.copyOf(request, 5));
		byte[] account = "玩家1".getBytes("GB2312");
		assertArrayEquals(account, Arrays.copyOfRange(request, 69, 69 + account.length));
		
		byte[] text = "some text:1234567890123".getBytes("GB2312");
		byte[] reply = new byte[265];
		// The length goes at offset 5 as text bytes plus one: the 23 ASCII bytes give 24, which
		// fits in the low byte alone.
		reply[5] = (byte)(text.length + 1);
		// The text starts at offset 9, and the zero bytes after it end it.
		System.arraycopy(text, 0, reply, 9, text.length);
		socket.getOutputStream().write(reply);
		
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
		// The poll runs off the main thread, so this waits up to 50 × 100 ms for the notification.
		for(int i = 0; i < 50 && nm.size() == 0; i++)
		{
			Thread.sleep(100);
		}
		Notification notification = nm.getAllNotifications().get(0);
		assertEquals("通知", notification.tickerText.toString());
		assertNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("some text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1234567890123L, notification.when);
		// componentName is private and static, so reflection reads it and get(null) needs no
		// instance.
		Field launcher = NodifyService.class.getDeclaredField("componentName");
		launcher.setAccessible(true);
		assertEquals(launcher.get(null), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
	}
}
