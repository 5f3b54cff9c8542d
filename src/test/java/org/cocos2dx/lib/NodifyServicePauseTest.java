/*
 * Runs a loopback server that counts connections, reads each 101-byte request and answers with 265
 * zero bytes, a reply whose length field says there is no text. The service is started against it,
 * and after four seconds the test expects one or two connections and no notifications. In the
 * "Nodify7c" log, every "nNodifyLen" entry must be followed directly by "run finally".
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NodifyServicePauseTest
{
	@Test
	public void aReplyWithNoTextEndsThePollWithoutAnErrorAndWaitsThreeSeconds() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Port 0 picks any free port, and binding to loopback keeps the server local.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger connections = new AtomicInteger();
		Thread answer = new Thread(() ->
		{
			try
			{
				while(true)
				{
					Socket socket = server.accept();
					connections.incrementAndGet();
					// readFully blocks until the whole request has arrived, so the reply never
					// comes before the request is done.
					new DataInputStream(socket.getInputStream()).readFully(new byte[101]);
					socket.getOutputStream().write(new byte[265]);
					socket.close();
				}
			}
			catch (Exception e)
			{
			}
		});
		// As a daemon thread, the endless accept loop does not keep the JVM running after the
		// test.
		answer.setDaemon(true);
		answer.start();
		
		Robolectric.buildService(NodifyService.class, new Intent("NodifyService").putExtra("pMessage", "127.0.0.1:" + server.getLocalPort() + ":acc")).create().startCommand(0, 1);
		Thread.sleep(4000);
		// Within 4 seconds and with a 3-second pause after an empty reply, only the first poll and
		// at most one more can connect.
		assertTrue(connections.get() >= 1 && connections.get() <= 2);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Nodify7c");
		for(int i = 0; i < logs.size() - 1; i++)
		{
			if(logs.get(i).msg.startsWith("nNodifyLen"))
			{
				assertEquals("run finally", logs.get(i + 1).msg);
			}
		}
	}
}
