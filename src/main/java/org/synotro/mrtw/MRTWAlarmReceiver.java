/*
 * Handles the alarm broadcast scheduled by MRTWActivity by posting a notification with sound that
 * clears when tapped; the tap reopens MRTWActivity, which runs its next scheduling check.
 */
package org.synotro.mrtw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MRTWAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // Any exception here is printed and swallowed, so a failed notification is dropped without
    // retry.
    try {
      NotificationManager notificationMgr = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);

      Notification notification = new Notification(R.drawable.ic_launcher,
          "Metta Round The World", System.currentTimeMillis());

      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      Intent launchIntent = new Intent(context, MRTWActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

      notification.defaults |= Notification.DEFAULT_SOUND;

      notification.setLatestEventInfo(context, "New/Full Moon Reminder.",
          "Lets practice for the welfare and happiness of the many.\n" +
          "May all beings be well and happy.", contentIntent);

      // The fixed id 8888 means a newer reminder replaces an unopened earlier one instead of
      // stacking.
      notificationMgr.notify(8888, notification);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
