/*
 * Tests Dn's alarm commands: setLocalNotification schedules a one-shot RTC_WAKEUP alarm at an
 * epoch second, setLocalNotificationEveryDay schedules a daily one at a second of the day, and
 * cancelLocalNotification removes one by tag. Alarms are fired through the shadow alarm manager,
 * which sends their intent to the receiver, and the notification that results is read back by tag.
 */
package jp.ks.dn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The local notification commands, with alarms going off as the system would send them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Dn dn;
	/**
	 * The shadow of the activity's alarm manager, used to list alarms and fire them.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void start() {
		dn = Robolectric.buildActivity(Dn.class).setup().get();
		alarms = shadowOf((AlarmManager) dn.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Seconds since the epoch, the unit the date argument takes.
	 */
	private static long nowSec() {
		return System.currentTimeMillis() / 1000;
	}

	private void set(long dateSec, int tag) {
		Dn.callJava("setLocalNotification{\"msg\":\"Your stamina is full\",\"date\":\"" + dateSec
				+ "\",\"tag\":\"" + tag + "\"}");
	}

	/**
	 * dateInDay is seconds after local midnight, from 0 to 86399.
	 */
	private void setEveryDay(long dateInDay, int tag) {
		Dn.callJava("setLocalNotificationEveryDay{\"msg\":\"Daily bonus\",\"dateInDay\":\""
				+ dateInDay + "\",\"tag\":\"" + tag + "\"}");
	}

	@Test
	public void alarmAtDateShowsNotificationThatOpensGame() {
		long date = nowSec() + 1000;
		set(date, 7);
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger in ms is brought back to seconds and compared with 1 s of slack either way.
		assertEquals(date, alarm.getTriggerAtMs() / 1000, 1);
		assertEquals(0, alarm.getIntervalMs());

		// Firing sends the saved intent, and idling lets the receiver post notification 7, with
		// the tag used as the id.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) dn
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("Your stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(dn.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification starts Dn.
		assertEquals(Dn.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void sameTagReplacesAlarmAndPastDateIsDueNow() {
		set(nowSec() + 1000, 7);
		set(nowSec() - 60, 7);
		// Setting tag 7 again leaves one alarm, and a date already past stays scheduled as due now
		// rather than being dropped.
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertTrue(scheduled.get(0).getTriggerAtMs() <= System.currentTimeMillis());
	}

	@Test
	public void everyDayAlarmIsAtNextTimeOfDayAndRepeatsDaily() {
		long now = nowSec();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now * 1000);
		// secInDay is now's local time of day in seconds; at 10:00:00 it is 36000, so 39600 is an
		// hour ahead and the alarm fires at now + 3600.
		long secInDay = day.get(Calendar.HOUR_OF_DAY) * 3600 + day.get(Calendar.MINUTE) * 60
				+ day.get(Calendar.SECOND);
		setEveryDay((secInDay + 3600) % 86400, 8);
		assertEquals(now + 3600, alarms.getNextScheduledAlarm().getTriggerAtMs() / 1000, 1);
		// An hour before now has already passed today, so the alarm moves to tomorrow, at now + 23
		// h; the % 86400 keeps both values in range near midnight.
		setEveryDay((secInDay + 86400 - 3600) % 86400, 8);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(now + 23 * 3600, alarm.getTriggerAtMs() / 1000, 1);
		// A daily alarm repeats every AlarmManager.INTERVAL_DAY.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
	}

	@Test
	public void cancelRemovesOnlyThatTag() {
		set(nowSec() + 1000, 7);
		// 30600 s is 08:30 local time.
		setEveryDay(30600, 8);
		Dn.callJava("cancelLocalNotification{\"tag\":\"7\"}");
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The alarm that remains belongs to tag 8, read from its intent's notification_id extra.
		assertEquals(8, shadowOf(scheduled.get(0).operation).getSavedIntent()
				.getIntExtra("notification_id", 0));
	}
}
