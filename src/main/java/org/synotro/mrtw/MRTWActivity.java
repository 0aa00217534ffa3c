/*
 * Starts the Cordova web app and, each time the activity is created, schedules one wake-up alarm
 * for the next entry in a fixed table of full/new moon instants. onCreate calls addAlarm, which
 * asks getReminderDate for the next entry. getReminderDate gets that entry from getFullNewMoonDate
 * and compares its yy/MM/dd day with the day saved in shared preferences. When the two differ,
 * addAlarm registers a broadcast to MRTWAlarmReceiver 10 hours after the entry and saves the new
 * day, so later launches skip rescheduling until the table moves on.
 */
package org.synotro.mrtw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.DroidGap;

public class MRTWActivity extends DroidGap {

  /**
   * Name of the private preferences file whose "ReminderDate" key holds the yy/MM/dd day of the
   * last scheduled entry.
   */
  public static final String PREFS_NAME = "MRTWPrefsFile";
  /**
   * Shared by addAlarm and getReminderDate. The saved day and the compared day both come from this
   * pattern, so changing it can make the old saved value stop matching and cause one extra
   * reschedule.
   */
  Format formatter = new SimpleDateFormat("yy/MM/dd");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    Toast.makeText(this, "Loading....", Toast.LENGTH_LONG).show();

    // Runs on every creation, including launches from the reminder notification, so opening a
    // reminder also goes through the scheduling check.
    addAlarm();

    // The splash resource is set before loadUrl so it is in place when loading starts; the 5000
    // passed with the page is a time in milliseconds.
    super.setIntegerProperty("splashscreen", R.drawable.splash);
    super.loadUrl("file:///android_asset/www/index.html", 5000);
  }

  /**
   * Schedules at most one alarm per call. When getReminderDate yields null, it returns before any
   * alarm, preference write or toast; null covers both an already scheduled day and an exhausted
   * table.
   */
  private void addAlarm() {

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // A missing key yields the empty default, which no formatted date equals, so a first run
    // schedules unless the table is exhausted.
    String lastDatedStr = settings.getString("ReminderDate", "");

    Calendar newReminderDate = getReminderDate(lastDatedStr);

    if (newReminderDate == null) {
      return;
    }
    // The stored date is the day of the table instant, the one the guard compares; the alarm fires
    // 10 hours after it.
    String newReminderDateStr = formatter.format(newReminderDate.getTime());
    // Shifting after formatting keeps the saved day equal to what getReminderDate compares. For
    // example, an entry at 22:00 fires at 08:00 the next day but is saved under its own day.
    newReminderDate.add(Calendar.HOUR, 10);

    // Create a PendingIntent to tell the Alarm Manager to start your custom
    // receiver class on your specified time.
    Intent intent = new Intent(this, MRTWAlarmReceiver.class);
    // A fixed request code with the same explicit intent yields the same PendingIntent on each
    // launch, so am.set replaces an alarm scheduled by an earlier launch instead of adding a
    // second one.
    PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    // Get the Alarm Manager and schedule your alarm.
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the broadcast.
    am.set(AlarmManager.RTC_WAKEUP, newReminderDate.getTimeInMillis(), sender);

    // commit writes synchronously, so the next launch compares against this entry's day and skips
    // scheduling it again.
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("ReminderDate", newReminderDateStr);
    editor.commit();

    // Shows the fire time, which is the entry plus the 10 hours added above.
    Toast.makeText(this, "Next Reminder:" + newReminderDate.getTime().toString(),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Returns the next table entry, or null when its day equals lastDatedStr or no entry remains.
   * When no entry remains, getFullNewMoonDate returns null, the getTime call throws
   * NullPointerException, and the catch turns that into a null result.
   */
  private Calendar getReminderDate(String lastDatedStr) {
    Calendar curDate = Calendar.getInstance();
    Calendar returnDate = null;
    try {
      // check which is next full or new moon day
      Calendar fullNewMoonDate = getFullNewMoonDate(curDate);
      String fullNewMoonDateStr = formatter.format(fullNewMoonDate.getTime());
      // An equal string means an earlier launch already scheduled this entry. Once today's
      // midnight passes that entry, the next entry's day differs and gets scheduled.
      if (lastDatedStr.equals(fullNewMoonDateStr)) {
        returnDate = null;
      } else {
        returnDate = fullNewMoonDate;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return returnDate;
  }

  /*
   * Returns the next full or new moon date, or null past the last known one
   */
  private Calendar getFullNewMoonDate(Calendar curDate) {
    // Builds today's local midnight and scans a table whose entries rise in order, returning the
    // first entry not before that midnight. An entry later the same day therefore still counts.
    Calendar tempCal = Calendar.getInstance();
    // This set overload leaves MILLISECOND at its current value, so cur lies 0 to 999 ms after the
    // midnight second. Every entry ends in 999, so a midnight equal to an entry's second still
    // satisfies the <= test.
    tempCal.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH),
        curDate.get(Calendar.DATE), 0, 0, 0);
    long cur = tempCal.getTimeInMillis();
    Calendar nextCal = Calendar.getInstance();
    // Each test bounds cur only from above, so the first true branch is the smallest entry at or
    // after cur. An entry inserted out of order would hide the entries after it.
    if (cur <= new Long("1346342400999")) {
      nextCal.setTimeInMillis(new Long("1346342400999"));
    } else if (cur <= new Long("1347724800999")) {
      nextCal.setTimeInMillis(new Long("1347724800999"));
    } else if (cur <= new Long("1348934400999")) {
      nextCal.setTimeInMillis(new Long("1348934400999"));
    } else if (cur <= new Long("1350230400999")) {
      nextCal.setTimeInMillis(new Long("1350230400999"));
    } else if (cur <= new Long("1351440000999")) {
      nextCal.setTimeInMillis(new Long("1351440000999"));
    } else if (cur <= new Long("1352822400999")) {
      nextCal.setTimeInMillis(new Long("1352822400999"));
    } else if (cur <= new Long("1354032000999")) {
      nextCal.setTimeInMillis(new Long("1354032000999"));
    } else if (cur <= new Long("1355328000999")) {
      nextCal.setTimeInMillis(new Long("1355328000999"));
    } else if (cur <= new Long("1356537600999")) {
      nextCal.setTimeInMillis(new Long("1356537600999"));
    } else if (cur <= new Long("1357920000999")) {
      nextCal.setTimeInMillis(new Long("1357920000999"));
    } else if (cur <= new Long("1359129600999")) {
      nextCal.setTimeInMillis(new Long("1359129600999"));
    } else if (cur <= new Long("1360425600999")) {
      nextCal.setTimeInMillis(new Long("1360425600999"));
    } else if (cur <= new Long("1361635200999")) {
      nextCal.setTimeInMillis(new Long("1361635200999"));
    } else if (cur <= new Long("1363017600999")) {
      nextCal.setTimeInMillis(new Long("1363017600999"));
    } else if (cur <= new Long("1364227200999")) {
      nextCal.setTimeInMillis(new Long("1364227200999"));
    } else if (cur <= new Long("1365523200999")) {
      nextCal.setTimeInMillis(new Long("1365523200999"));
    } else if (cur <= new Long("1366732800999")) {
      nextCal.setTimeInMillis(new Long("1366732800999"));
    } else if (cur <= new Long("1368115200999")) {
      nextCal.setTimeInMillis(new Long("1368115200999"));
    } else if (cur <= new Long("1369324800999")) {
      nextCal.setTimeInMillis(new Long("1369324800999"));
    } else if (cur <= new Long("1370620800999")) {
      nextCal.setTimeInMillis(new Long("1370620800999"));
    } else if (cur <= new Long("1371830400999")) {
      nextCal.setTimeInMillis(new Long("1371830400999"));
    } else if (cur <= new Long("1373212800999")) {
      nextCal.setTimeInMillis(new Long("1373212800999"));
    } else if (cur <= new Long("1374422400999")) {
      nextCal.setTimeInMillis(new Long("1374422400999"));
    } else if (cur <= new Long("1375804800999")) {
      nextCal.setTimeInMillis(new Long("1375804800999"));
    } else if (cur <= new Long("1377014400999")) {
      nextCal.setTimeInMillis(new Long("1377014400999"));
    } else if (cur <= new Long("1378310400999")) {
      nextCal.setTimeInMillis(new Long("1378310400999"));
    } else if (cur <= new Long("1379520000999")) {
      nextCal.setTimeInMillis(new Long("1379520000999"));
    } else if (cur <= new Long("1380902400999")) {
      nextCal.setTimeInMillis(new Long("1380902400999"));
    } else if (cur <= new Long("1382112000999")) {
      nextCal.setTimeInMillis(new Long("1382112000999"));
    } else if (cur <= new Long("1383580800999")) {
      nextCal.setTimeInMillis(new Long("1383580800999"));
    } else if (cur <= new Long("1384790400999")) {
      nextCal.setTimeInMillis(new Long("1384790400999"));
    } else if (cur <= new Long("1386000000999")) {
      nextCal.setTimeInMillis(new Long("1386000000999"));
    } else if (cur <= new Long("1387209600999")) {
      nextCal.setTimeInMillis(new Long("1387209600999"));
    } else if (cur <= new Long("1388505600999")) {
      nextCal.setTimeInMillis(new Long("1388505600999"));
    } else if (cur <= new Long("1389715200999")) {
      nextCal.setTimeInMillis(new Long("1389715200999"));
    } else if (cur <= new Long("1391097600999")) {
      nextCal.setTimeInMillis(new Long("1391097600999"));
    } else if (cur <= new Long("1392307200999")) {
      nextCal.setTimeInMillis(new Long("1392307200999"));
    } else if (cur <= new Long("1393603200999")) {
      nextCal.setTimeInMillis(new Long("1393603200999"));
    } else if (cur <= new Long("1394812800999")) {
      nextCal.setTimeInMillis(new Long("1394812800999"));
    } else if (cur <= new Long("1396195200999")) {
      nextCal.setTimeInMillis(new Long("1396195200999"));
    } else if (cur <= new Long("1397404800999")) {
      nextCal.setTimeInMillis(new Long("1397404800999"));
    } else if (cur <= new Long("1398700800999")) {
      nextCal.setTimeInMillis(new Long("1398700800999"));
    } else if (cur <= new Long("1399910400999")) {
      nextCal.setTimeInMillis(new Long("1399910400999"));
    } else if (cur <= new Long("1401292800999")) {
      nextCal.setTimeInMillis(new Long("1401292800999"));
    } else if (cur <= new Long("1402502400999")) {
      nextCal.setTimeInMillis(new Long("1402502400999"));
    } else if (cur <= new Long("1403798400999")) {
      nextCal.setTimeInMillis(new Long("1403798400999"));
    } else if (cur <= new Long("1405008000999")) {
      nextCal.setTimeInMillis(new Long("1405008000999"));
    } else if (cur <= new Long("1406390400999")) {
      nextCal.setTimeInMillis(new Long("1406390400999"));
    } else if (cur <= new Long("1407600000999")) {
      nextCal.setTimeInMillis(new Long("1407600000999"));
    } else if (cur <= new Long("1408896000999")) {
      nextCal.setTimeInMillis(new Long("1408896000999"));
    } else if (cur <= new Long("1410105600999")) {
      nextCal.setTimeInMillis(new Long("1410105600999"));
    } else if (cur <= new Long("1411488000999")) {
      nextCal.setTimeInMillis(new Long("1411488000999"));
    } else if (cur <= new Long("1412697600999")) {
      nextCal.setTimeInMillis(new Long("1412697600999"));
    } else if (cur <= new Long("1414080000999")) {
      nextCal.setTimeInMillis(new Long("1414080000999"));
    } else if (cur <= new Long("1415289600999")) {
      nextCal.setTimeInMillis(new Long("1415289600999"));
    } else if (cur <= new Long("1416585600999")) {
      nextCal.setTimeInMillis(new Long("1416585600999"));
    } else if (cur <= new Long("1417795200999")) {
      nextCal.setTimeInMillis(new Long("1417795200999"));
    } else if (cur <= new Long("1419177600999")) {
      nextCal.setTimeInMillis(new Long("1419177600999"));
    } else {
      // Past the last entry the result is null, and no further alarm gets scheduled.
      nextCal = null;
    }
    return nextCal;
  }
}
