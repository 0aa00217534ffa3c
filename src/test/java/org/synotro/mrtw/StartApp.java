/*
 * Runs the same Robolectric start as the tests but prints each observation instead of asserting
 * it, and returns early when no alarm or no notification exists. The clock is not faked, so
 * whether an alarm is set depends on the real date of the run.
 */
package org.synotro.mrtw;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: does Android's part under Robolectric. It launches MRTWActivity as the launcher
 * would and prints what the user sees; when the start set a reminder alarm, it delivers the alarm
 * as Android does when it is due and prints the notification posted. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MRTWActivity activity = Robolectric.buildActivity(MRTWActivity.class).setup().get();
    // Each toast's text is read from its shadow's text field by reflection, because the shown list
    // holds Toast objects.
    for (Toast toast : shadowOf(app).getShownToasts()) {
      System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
    }
    Dialog splash = ShadowDialog.getLatestDialog();
    ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    // The drawable keeps the resource id it was created from, and getResourceEntryName turns that
    // id into a name such as splash.
    int splashId = shadowOf(image.getDrawable()).getCreatedFromResId();
    System.out.println("Splash: drawable " + app.getResources().getResourceEntryName(splashId)
        + ", showing: " + splash.isShowing());
    // Advances main-looper time by the full 5000 ms so the delayed dismissal runs; the next line
    // then prints false if the splash came down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    System.out.println("Splash showing after 5000 ms: " + splash.isShowing());
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Web view url: " + shadowOf(web).getLastLoadedUrl());
    // Prints (none) when the start stored no date.
    System.out.println("Stored ReminderDate: " + activity
        .getSharedPreferences(MRTWActivity.PREFS_NAME, Context.MODE_PRIVATE)
        .getString("ReminderDate", "(none)"));

    ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
        .getNextScheduledAlarm();
    if (alarm == null) {
      System.out.println("Alarm: none set");
      return;
    }
    // Any type other than RTC_WAKEUP prints as its int value, and the Date prints in the default
    // zone.
    System.out.println("Alarm: " + (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.getType())
        + " at " + new Date(alarm.getTriggerAtMs()) + " for "
        + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    // Queues the broadcast as if the alarm had come due; idle then delivers it, so the receiver
    // has run before id 8888 is looked up.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification notification = shadowOf((NotificationManager) app
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8888);
    // Null when nothing was posted under that id.
    if (notification == null) {
      System.out.println("Notification 8888: none posted");
      return;
    }
    System.out.println("Notification 8888: ticker \"" + notification.tickerText + "\"");
    System.out.println("  title: " + shadowOf(notification).getContentTitle());
    System.out.println("  text: " + shadowOf(notification).getContentText());
    System.out.println("  auto-cancel: " + ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        + ", default sound: " + ((notification.defaults & Notification.DEFAULT_SOUND) != 0));
    System.out.println("  tap opens: "
        + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
