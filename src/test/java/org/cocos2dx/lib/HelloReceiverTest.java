/*
 * Drives the app's broadcasts under Robolectric and checks what follows: boot starts NodifyService
 * only when a saved "NodifyServiceState" exists, and "AddFszbNodify" schedules a notification. A
 * due notification is posted, and a future one is kept in "OfflineNodify" as
 * "ticker:title:content:0:millis;". Each time tick posts newly due records once, and empty content
 * clears everything. Every broadcast goes through send, so receivers have run before any assertion
 * reads notifications or files.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelloReceiverTest
{
	private Application app = RuntimeEnvironment.getApplication();
	
	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		// Idling the main looper delivers the queued broadcast now; without it the assertions
		// would run before any receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void add(String content, String delay)
	{
		// The delay extra is in seconds: "60" is saved as a time 60000 ms ahead.
		send(new Intent("AddFszbNodify").putExtra("ticker", "ticker").putExtra("title", "title").putExtra("content", content).putExtra("delay", delay));
	}
	
	private void tick()
	{
		send(new Intent(Intent.ACTION_TIME_TICK));
	}
	
	private List<Notification> shown()
	{
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}
	
	private Notification shown(String text)
	{
		for(Notification n : shown())
		{
			if(text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
			{
				return n;
			}
		}
		return null;
	}
	
	private String offline() throws Exception
	{
		return new FileService(app).read("OfflineNodify");
	}
	
	@Test
	public void bootStartsTheServiceWithTheSavedStateOnly() throws Exception
	{
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With no saved state file, the boot broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		
		new FileService(app).save("NodifyServiceState", "127.0.0.1:9000:acc");
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("NodifyService", started.getAction());
		assertEquals("127.0.0.1:9000:acc", started.getStringExtra("pMessage"));
	}
	
	@Test
	public void scheduleKeepsFutureOnesAndShowsDueOnes() throws Exception
	{
		Robolectric.buildService(NodifyService.class).create();
		long before = System.currentTimeMillis();
		add("中文内容", "60");
		Matcher saved = Pattern.compile("ticker:title:中文内容:0:(\\d+);").matcher(offline());
		assertTrue(saved.matches());
		long time = Long.parseLong(saved.group(1));
		// The saved time must lie between the send time plus 60000 and the check time plus 60000,
		// so it is an absolute time in milliseconds.
		assertTrue(time >= before + 60000 && time <= System.currentTimeMillis() + 60000);
		assertEquals(0, shown().size());
		
		// A delay of "0" is due at once, so it is posted on receipt rather than saved.
		add("content", "0");
		assertEquals(1, shown().size());
	}
	
	@Test
	public void tickShowsDueOnesOnceAndSavesTheRest() throws Exception
	{
		Robolectric.buildService(NodifyService.class).create();
		add("soon", "1");
		add("later", "600");
		// Sleeping 1100 ms makes the one-second record due while the 600-second one stays pending.
		Thread.sleep(1100);
		tick();
		// The second tick must not post "soon" again, so the count stays at 1.
		tick();
		assertEquals(1, shown().size());
		assertNotNull(shown("soon"));
		assertTrue(offline().startsWith("ticker:title:later:0:"));
		assertEquals(1, offline().split(";").length);
	}
	
	@Test
	public void shortContentClearsPendingAndShown() throws Exception
	{
		Robolectric.buildService(NodifyService.class).create();
		add("now", "0");
		add("later", "1");
		// Empty content removes both the shown "now" and the pending "later", and it leaves the
		// offline file empty.
		add("", "0");
		assertEquals(0, shown().size());
		Thread.sleep(1100);
		tick();
		assertEquals(0, shown().size());
		assertEquals("", offline());
	}
	
	@Test
	public void createShowsOverdueOnesAndKeepsFutureOnes() throws Exception
	{
		long now = System.currentTimeMillis();
		// The first record is 1 second overdue and the second is 10 minutes ahead, so create
		// should post only "past".
		new FileService(app).save("OfflineNodify", "t:title:past:0:" + (now - 1000) + ";t:title:future:0:" + (now + 600000) + ";");
		Robolectric.buildService(NodifyService.class).create();
		assertEquals(1, shown().size());
		assertNotNull(shown("past"));
		tick();
		assertEquals(1, shown().size());
		assertEquals("t:title:future:0:" + (now + 600000) + ";", offline());
	}
	
	@Test
	public void textsWithColonsAndSemicolonsAreReloadedWhole() throws Exception
	{
		Robolectric.buildService(NodifyService.class).create();
		// Colons, a semicolon and "%3A" in the text must survive the save and the reload by a
		// second create without splitting the record.
		add("at 8:00; 100%3A", "1");
		Thread.sleep(1100);
		Robolectric.buildService(NodifyService.class).create();
		assertNotNull(shown("at 8:00; 100%3A"));
	}
	
	@Test
	public void aNotificationSoonAfterOneThatRangGetsLightsOnly()
	{
		Robolectric.buildService(NodifyService.class).create();
		add("first", "0");
		add("second", "0");
		Notification second = shown("second");
		// Two notifications posted back to back: the second gets only DEFAULT_LIGHTS, with no
		// sound or vibration, but still cancels when tapped.
		assertEquals(Notification.DEFAULT_LIGHTS, second.defaults);
		assertTrue((second.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}
}
