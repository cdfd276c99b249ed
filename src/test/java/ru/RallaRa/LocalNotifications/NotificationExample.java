/*
 * Runnable demo that plays the part of Unity: it starts the game activity, schedules one
 * notification through the plug-in's static API, fires the alarm at once through Robolectric's
 * shadow and prints the posted title and text. The sequence needs this order because the plug-in
 * takes its context from UnityPlayer.currentActivity, which exists only after the activity has
 * been set up.
 */
package ru.RallaRa.LocalNotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The example: does Unity's part (starts the game's activity and calls the plug-in as a C# script
 * would), lets Android fire the alarm and prints the notification that was posted.
 * Run it with: mvn test -Dtest=NotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample
{
    private static String base64(String text)
    {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void run()
    {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        int id = 1;
        // Schedules id 1 five seconds ahead with sound and vibration but no lights; the colour is
        // an opaque ARGB value.
        AndroidNativeNotifications.SendNotification(id, 5, base64("Reminder"), base64("Your energy is full"),
                base64("Energy"), "", "", true, true, false, 0xFF2196F3, "com.zenreza.zack", "");

        Context context = UnityPlayer.currentActivity;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The shadow fires the alarm straight away, so the five seconds never pass in real time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Draining the main looper lets the receiver post the notification before it is read back.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        System.out.println("Notification " + id + " posted: title \"" + n.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + n.extras.getString(Notification.EXTRA_TEXT) + "\"");
    }
}
