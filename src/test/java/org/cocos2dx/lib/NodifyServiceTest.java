/*
 * Checks that a start command carrying pMessage saves that state to "NodifyServiceState". It also
 * checks that a later start without the extra connects using the saved state, here the account
 * "saved".
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NodifyServiceTest
{
	@Test
	public void startSavesTheStateAndStartedAgainUsesTheSavedOne() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		String state = "127.0.0.1:" + server.getLocalPort() + ":acc";
		ServiceController<NodifyService> service = Robolectric.buildService(NodifyService.class, new Intent("NodifyService").putExtra("pMessage", state)).create().startCommand(0, 1);
		// The state must already be saved once startCommand returns.
		assertEquals(state, new FileService(app).read("NodifyServiceState"));
		
		// the state an earlier run left
		new FileService(app).save("NodifyServiceState", "127.0.0.1:" + server.getLocalPort() + ":saved");
		// startId 2 with an intent that has no pMessage extra forces the service to fall back to
		// the saved file.
		service.withIntent(new Intent("NodifyService")).startCommand(0, 2);
		byte[] request = new byte[101];
		new DataInputStream(server.accept().getInputStream()).readFully(request);
		// The account "saved" is 5 ASCII bytes in GB2312, so 5 bytes are read from offset 69.
		assertEquals("saved", new String(request, 69, 5, "GB2312"));
	}
}
