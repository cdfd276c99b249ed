/*
 * Robolectric tests that drive AndroidNativeNotifications as the game would: each one starts the
 * Unity activity, schedules through the static API and then checks the shadow alarm manager, the
 * stored LocalData records and the posted notifications. Alarms never fire by themselves, so
 * fireNext triggers the earliest one and drains the main looper so the broadcast is handled before
 * anything is checked. The @Before step clears the static localData, so every test starts as a
 * freshly launched process.
 */
package ru.RallaRa.LocalNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;
import com.zenreza.zack.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeNotificationsTest
{
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame()
    {
        // a new process: the plug-in's static store is not made yet
        AndroidNativeNotifications.localData = null;
        // Setting up the activity runs its onCreate, which fills UnityPlayer.currentActivity, the
        // context the plug-in reads.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // The shadow keeps alarms pending until a test fires them, so no test waits for real time
        // to pass.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String base64(String text)
    {
        // DEFAULT is used without NO_WRAP, so the encoded text ends in a line break; the
        // notification checks still expect the plain decoded strings.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    private void send(int id, long seconds, String title, String icon, String fileName)
    {
        // The same icon name goes to both the small and the big icon, with sound, vibration and
        // lights all on and the colour set to red.
        AndroidNativeNotifications.SendNotification(id, seconds, base64(title), base64("text"), base64("ticker"),
                icon, icon, true, true, true, Color.RED, "com.zenreza.zack", fileName);
    }

    private Notification fireNext(int id)
    {
        // fireAlarm only sends the pending broadcast; idling the main looper runs the receiver
        // that posts the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void scheduleStoresTheRecordAndSetsAnExactAlarm()
    {
        long before = System.currentTimeMillis();
        send(1, 60, "Hi", "", "");

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The plug-in reads the clock after before is taken and before this check runs, so with a
        // 60-second delay the trigger time must lie inside that window.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals(base64("Hi"), new LocalData(app).getLocalNotificationData(1).title);
        // Scheduling enables the AndroidNativeNotifications component, which the boot test depends
        // on to receive ACTION_BOOT_COMPLETED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AndroidNativeNotifications.class)));
    }

    @Test
    public void firedAlarmShowsTheNotificationAndDropsTheRecord()
    {
        send(2, 60, "Hi", "", "");
        Notification n = fireNext(2);

        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker", n.tickerText.toString());
        assertEquals(Color.RED, n.color);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        // The vibration pattern and the green LED are fixed values; the red colour that was passed
        // only sets n.color.
        assertArrayEquals(new long[] { 1000, 1000 }, n.vibrate);
        assertEquals(Color.GREEN, n.ledARGB);
        // empty icon names give app_icon; tapping opens the game
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The record is removed once the notification is shown, so the list of stored ids ends up
        // empty.
        assertTrue(new LocalData(app).getListId().isEmpty());
    }

    @Test
    public void namedIconsAndAFileNameOpenThePicture()
    {
        send(3, 60, "Hi", "mln_notification", "/sdcard/shot.png");
        Notification n = fireNext(3);

        assertEquals(R.drawable.mln_notification, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        assertEquals("file:///sdcard/shot.png", open.getDataString());
    }

    @Test
    public void aTimeAlreadyPastDropsTheRecordAndSetsNoAlarm()
    {
        // A delay of 0 seconds puts the show time at or before now, so nothing is scheduled and
        // the record is dropped.
        send(4, 0, "Hi", "", "");

        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(new LocalData(app).getLocalNotificationData(4));
    }

    @Test
    public void anIdSentAgainWhilePendingFiresWithTheNewTexts()
    {
        send(5, 60, "Hi", "", "");
        // Sending the same id again leaves a single alarm, and the record used when it fires holds
        // the newer texts.
        send(5, 120, "Bye", "", "");

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Bye", fireNext(5).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootSetsAlarmsForRecordsToComeAndDropsExpiredOnes()
    {
        send(6, 60, "Hi", "", "");
        // the phone was off past record 7's time; the reboot dropped every alarm
        LocalNotificationData expired = new LocalNotificationData();
        expired.id = 7;
        // Record 7 is written straight into storage with a time one minute ago and never had an
        // alarm, as if its time passed while the phone was off.
        expired.timer = System.currentTimeMillis() - 60000;
        new LocalData(app).setNotificationData(expired);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        // Clearing the static store makes the boot receiver rebuild LocalData from storage, as it
        // would in a new process.
        AndroidNativeNotifications.localData = null;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The new alarm uses the stored absolute timer as it is; it is not worked out again from a
        // delay.
        assertEquals(new LocalData(app).getLocalNotificationData(6).timer, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(Arrays.asList(6), new LocalData(app).getListId());
    }

    @Test
    public void cancelDropsTheAlarmAndTheRecord()
    {
        send(8, 60, "Hi", "", "");
        AndroidNativeNotifications.CancelNotification(8);

        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(new LocalData(app).getListId().isEmpty());
    }

    @Test
    public void clearRemovesShownNotificationsAndEveryRecord()
    {
        send(9, 60, "Hi", "", "");
        fireNext(9);
        send(10, 60, "Hi", "", "");
        AndroidNativeNotifications.ClearAllNotifications();

        // ClearAllNotifications removes record 9's posted notification and record 10's pending
        // one.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(new LocalData(app).getListId().isEmpty());
    }

    @Test
    public void refreshGalleryAsksTheScannerForTheFile()
    {
        AndroidNativeNotifications.RefreshGallery("/sdcard/shot.png");

        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/shot.png", scan.getDataString());
    }
}
