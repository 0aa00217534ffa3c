/*
 * Fakes the device clock by static-mocking Calendar, so that each test launches MRTWActivity at a
 * chosen instant. The tests then inspect the AlarmManager shadow, the stored ReminderDate
 * preference, the toasts and the posted notification. startAt must come before any of these
 * checks, since the alarm and the stored date are expected right after setup. The @After method
 * closes the static mock so it does not outlive the test on this thread.
 */
package org.synotro.mrtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The reminder alarm and its notification, with the device clock faked; surefire runs these in the
 * table's zone, UTC+8.
 */
@RunWith(RobolectricTestRunner.class)
public class MRTWReminderTest {

  private static final long HOUR = 3600000L;
  /** 2013-05-20 09:00 in UTC+8; the next table entry is 2013-05-24 00:00 (1369324800999). */
  private static final long MAY_20_2013 = 1369011600000L;
  /**
   * 1369324800999 plus 36000000 gives 1369360800999, which is 10:00 on 2013-05-24 in UTC+8.
   */
  private static final long MAY_24_2013_REMINDER = 1369324800999L + 10 * HOUR;

  private MockedStatic<Calendar> clock;

  /**
   * Only the no-argument Calendar.getInstance is faked, and each call answers a new
   * GregorianCalendar set to now in the default zone of that moment, so a caller that shifts its
   * copy never moves the next one. CALLS_REAL_METHODS keeps every other static Calendar method
   * real. The previous mock is closed first because Mockito refuses a second static mock of the
   * same class on one thread.
   */
  private MRTWActivity startAt(long now) {
    if (clock != null) {
      clock.close();
    }
    clock = mockStatic(Calendar.class, CALLS_REAL_METHODS);
    clock.when(Calendar::getInstance).thenAnswer(call -> {
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(now);
      return calendar;
    });
    return Robolectric.buildActivity(MRTWActivity.class).setup().get();
  }

  /**
   * getNextScheduledAlarm on this shadow removes the alarm it returns, while
   * peekNextScheduledAlarm leaves it listed.
   */
  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Null when no start has stored a date.
   */
  private String storedDate(MRTWActivity activity) {
    return activity.getSharedPreferences(MRTWActivity.PREFS_NAME, Context.MODE_PRIVATE)
        .getString("ReminderDate", null);
  }

  @After
  public void restoreClock() {
    clock.close();
  }

  @Test
  public void startInsideTheTableSetsTheNextEntryTenHoursLaterAndStoresIt() {
    MRTWActivity activity = startAt(MAY_20_2013);

    ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(MAY_24_2013_REMINDER, alarm.getTriggerAtMs());
    assertTrue(shadowOf(alarm.operation).isBroadcast());
    assertEquals(MRTWAlarmReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertEquals("13/05/24", storedDate(activity));
    assertEquals("Next Reminder:" + new Date(MAY_24_2013_REMINDER), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void startOnTheMoonDayItselfChoosesThatDaysEntry() {
    // 15:00 on the entry's own day is already five hours past its reminder, yet the test requires
    // that day's entry and not the next one.
    startAt(MAY_24_2013_REMINDER + 5 * HOUR);

    assertEquals(MAY_24_2013_REMINDER, alarms().getNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void secondStartWithTheSameStoredDateSetsNothingAgain() {
    startAt(MAY_20_2013);
    alarms().getNextScheduledAlarm(); // takes the first start's alarm off the list
    int toasts = ShadowToast.shownToastCount();

    // Preferences persist within one test, so this start sees the date the first start stored and
    // must add only the loading toast.
    startAt(MAY_20_2013);

    assertNull(alarms().peekNextScheduledAlarm());
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    assertEquals("Loading....", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void secondStartSetsNothingAgainWhereTheReminderFallsOnTheNextDay() {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // entry 16:00, reminder 02:00 the next day
    try {
      // Runs the test above with the reminder dated in UTC a day after its entry; the second start
      // must still recognise the reminder as already set. The finally block restores the zone so
      // later tests keep UTC+8.
      secondStartWithTheSameStoredDateSetsNothingAgain();
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void startAfterTheLastEntrySetsNoAlarmAndStillLoads() {
    // 2014-12-23 09:00 in UTC+8, the day after the last entry (1419177600999).
    MRTWActivity activity = startAt(1419296400000L);

    // After the table's end the test expects no alarm, no stored date and only the single loading
    // toast, yet the page must still load.
    assertNull(alarms().peekNextScheduledAlarm());
    assertNull(storedDate(activity));
    assertEquals(1, ShadowToast.shownToastCount());
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void firedAlarmPostsTheReminderThatOpensTheApp() throws Exception {
    startAt(MAY_20_2013);

    // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it to
    // the receiver before the notification is read.
    alarms().getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8888);
    assertEquals("Metta Round The World", notification.tickerText.toString());
    assertEquals("New/Full Moon Reminder.", shadowOf(notification).getContentTitle().toString());
    assertTrue(shadowOf(notification).getContentText().toString()
        .endsWith("May all beings be well and happy."));
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
    assertTrue(shadowOf(notification.contentIntent).isActivity());
    assertEquals(MRTWActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
