/*
 * Calls NotificationReceiver.onReceive directly with a body and a quiet-hours window, then reads
 * what it posted under id 1239. The hour is chosen by moving the default time zone, and @After
 * puts the zone back so other tests see the real one. The assertions treat quiet hours as running
 * from silent_start up to but not including silent_end, wrapping past midnight when start is the
 * later hour. Quiet hours keep only the light; outside them all defaults apply.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	private final ShadowNotificationManager notices =
			shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Moves the default time zone so that the current hour reads as hour. */
	private static void atHour(int hour) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Example: UTC hour 17 and wanted hour 12. (12 - 17) % 24 is -5, plus 24 is 19, and 19 %
		// 24 is 19. Since 19 > 12 the offset becomes -5, and 17 - 5 reads as 12.
		int shift = ((hour - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
		// Offsets stay within -11 to 12, inside the -18 to 18 hours that ZoneOffset.ofHours
		// accepts.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(shift > 12 ? shift - 24 : shift)));
	}

	private Notification receive(int silentStart, int silentEnd) {
		Intent intent = new Intent(context, NotificationReceiver.class).putExtra("body", "Stamina is full")
				.putExtra("silent_start", silentStart).putExtra("silent_end", silentEnd);
		new NotificationReceiver().onReceive(context, intent);
		return notices.getNotification(1239);
	}

	@Test
	public void aNoticeOpensSplashActivityWithAllDefaultsOutsideTheQuietHours() {
		atHour(12);
		Notification notice = receive(23, 5);
		assertEquals("LINK", shadowOf(notice).getContentTitle());
		assertEquals("Stamina is full", shadowOf(notice).getContentText());
		assertTrue((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_ALL, notice.defaults);
		assertEquals(new ComponentName(context, SplashActivity.class),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void quietHoursKeepOnlyTheLight() {
		atHour(23);
		assertEquals(Notification.DEFAULT_LIGHTS, receive(23, 5).defaults);
		atHour(4);
		assertEquals(Notification.DEFAULT_LIGHTS, receive(23, 5).defaults);
		atHour(5);
		assertEquals(Notification.DEFAULT_ALL, receive(23, 5).defaults);
		atHour(13);
		assertEquals(Notification.DEFAULT_LIGHTS, receive(12, 14).defaults);
		atHour(14);
		assertEquals(Notification.DEFAULT_ALL, receive(12, 14).defaults);
	}

	@Test
	public void anEarlierNoticeIsCancelledAndNoneIsPostedWhileTheGameIsInFront() {
		receive(0, 0);
		assertEquals(1, notices.size());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, ActivityGroupActivity.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// With the group as the top activity of the running task, the earlier notice is cancelled
		// and none is posted, so the count drops to 0.
		receive(0, 0);
		assertEquals(0, notices.size());
	}
}
