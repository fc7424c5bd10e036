/*
 * Drives one Dn session from a script and prints what the user and the system would see. After
 * startup and after each script line the main looper is idled and report compares a snapshot of
 * the dialog, alarms, notifications, icon strip and Facebook feed with the previous one, printing
 * only the parts that changed, plus any new app log lines. The script lines are scene NAME, tap
 * yes|no, signin ok|other and wait SECONDS; any other line goes whole to Dn.callJava and its
 * return value is printed.
 */
package jp.ks.dn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.facebook.Request;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the README's start command, left out of the default test run: starts Dn on
 * a 720x1280 display, plays the lines of the file that -Dplay names as the engine, the system
 * and the user would, and prints after each line what they would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	private Dn dn;
	/**
	 * Only log lines with these tags are echoed; framework logs are skipped.
	 */
	private static final List<String> APP_TAGS = Arrays.asList("Cocos2dxActivity", "EasyTracker",
			"GFRanking");

	/**
	 * The last printed text of each report part, in the order of now in report; the empty strings
	 * make every part print on the first report.
	 */
	private String[] seen = { "", "", "", "", "" };
	/**
	 * Index of the first log entry not yet looked at, so each entry is read once.
	 */
	private int logsSeen = 0;

	@Test
	public void play() throws Exception {
		dn = Robolectric.buildActivity(Dn.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("layout of the content view:");
		// The layout is printed once, before the script runs.
		printLayout((ViewGroup) dn.findViewById(android.R.id.content), "  ");
		report();

		// The path comes from the system property play; without that property getProperty gives
		// null and opening the file fails.
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("play")));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped and print no report.
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// Keyword lines need their argument as the second word; other lines go whole, spaces
			// and all, to callJava.
			String[] words = line.split(" ");
			if (words[0].equals("scene")) {
				Dn.dispatchScene(words[1]);
			} else if (words[0].equals("tap")) {
				// yes presses the positive button of the latest dialog, and any other word presses
				// the negative one.
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				dialog.getButton(words[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
			} else if (words[0].equals("signin")) {
				// ok answers the next sign-in screen with RESULT_OK, and any other word answers
				// RESULT_CANCELED.
				IntentForResult screen = shadowOf(dn).getNextStartedActivityForResult();
				shadowOf(dn).receiveResult(screen.intent, words[1].equals("ok")
						? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			} else if (words[0].equals("wait")) {
				// Sleeps in real time, then fires every alarm whose trigger time has passed; for
				// example, wait 5 fires an alarm set 3 s ahead, while one due later stays
				// scheduled.
				Thread.sleep(Long.parseLong(words[1]) * 1000);
				ShadowAlarmManager alarms = shadowOf(alarmManager());
				for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
					if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
						alarms.fireAlarm(alarm);
					}
				}
			} else {
				System.out.println("  returns \"" + Dn.callJava(line) + "\"");
			}
			// Idling lets posted work, such as the notification from a fired alarm, land before
			// the report.
			shadowOf(Looper.getMainLooper()).idle();
			report();
		}
		in.close();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) dn.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Depth-first, one line per view giving its size, its position in the window and " hidden"
	 * unless VISIBLE; each level of children is indented two more spaces.
	 */
	private void printLayout(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			int[] at = new int[2];
			v.getLocationInWindow(at);
			System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x"
					+ v.getHeight() + " at " + at[0] + "," + at[1]
					+ (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
			if (v instanceof ViewGroup) {
				printLayout((ViewGroup) v, indent + "  ");
			}
		}
	}

	/** Prints what has changed since the last line: each part of seen is printed on change. */
	private void report() {
		Intent started;
		// Drains the queue of started intents, so each one is printed once.
		while ((started = shadowOf(dn).getNextStartedActivity()) != null) {
			System.out.println("  activity started: " + describe(started));
		}

		StringBuilder dialog = new StringBuilder();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			dialog.append("dialog \"" + shadowOf(d).getTitle() + "\": \""
					+ shadowOf(d).getMessage() + "\"");
			// The button ids are POSITIVE -1, NEGATIVE -2 and NEUTRAL -3, so counting down lists
			// positive, negative, then neutral; only visible buttons are listed.
			for (int b = AlertDialog.BUTTON_POSITIVE; b >= AlertDialog.BUTTON_NEUTRAL; b--) {
				if (d.getButton(b).getVisibility() == View.VISIBLE) {
					dialog.append(" [" + d.getButton(b).getText() + "]");
				}
			}
		} else {
			dialog.append("no dialog");
		}

		StringBuilder alarms = new StringBuilder("alarms:");
		// Trigger times are formatted in the JVM's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			// RTC_WAKEUP is shown by name and other types as their number; an interval appears in
			// whole seconds only for repeating alarms, followed by the intent the alarm would
			// send.
			alarms.append("\n    "
					+ (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.getType())
					+ " at " + format.format(new Date(alarm.getTriggerAtMs()))
					+ (alarm.getIntervalMs() > 0 ? " every " + alarm.getIntervalMs() / 1000 + " s "
							: " ")
					+ describe(shadowOf(alarm.operation).getSavedIntent()));
		}

		StringBuilder notifications = new StringBuilder("notifications:");
		NotificationManager nm = (NotificationManager) dn
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			Bundle extras = n.getNotification().extras;
			notifications.append("\n    " + n.getId() + ": \""
					+ extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}

		// The icon strip is read as the first child of the content view's third child, which is
		// where Dn puts it at start.
		ViewGroup icons = (ViewGroup) ((ViewGroup) dn.findViewById(android.R.id.content))
				.getChildAt(2);
		View strip = icons.getChildAt(0);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) strip.getLayoutParams();
		String stripState = "icon strip: "
				+ (strip.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", alpha "
				+ strip.getAlpha() + ", " + lp.width + "x" + lp.height + " at " + lp.x + "," + lp.y
				+ ", " + ((ViewGroup) strip).getChildCount() + " icons";

		// Request.feed prints through List.toString, so each post shows as its Bundle.
		String[] now = { dialog.toString(), alarms.toString(), notifications.toString(), stripState,
				"facebook feed: " + Request.feed };
		for (int i = 0; i < now.length; i++) {
			if (!now[i].equals(seen[i])) {
				System.out.println("  " + now[i]);
			}
		}
		// The snapshot is kept so that the next report prints only what differs.
		seen = now;

		// ShadowLog keeps every log from the start of the test, so logsSeen moves forward over
		// only the new ones.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			if (APP_TAGS.contains(logs.get(logsSeen).tag)) {
				System.out.println("  log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
			}
		}
	}

	/**
	 * Joins whichever of action, data, short class name and extras are present, each followed by a
	 * space, and trims the end; a view intent for a page, for example, gives its action and then
	 * the url.
	 */
	private static String describe(Intent intent) {
		return ((intent.getAction() == null ? "" : intent.getAction() + " ")
				+ (intent.getDataString() == null ? "" : intent.getDataString() + " ")
				+ (intent.getComponent() == null ? ""
						: intent.getComponent().getShortClassName() + " ")
				+ (intent.getExtras() == null ? "" : intent.getExtras())).trim();
	}
}
