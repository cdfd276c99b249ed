/*
 * Checks that LocalData keeps its records in shared preferences: each step uses a new LocalData,
 * so only what was persisted can be read back. It also covers a stored value that cannot be read
 * as a list.
 */
package ru.RallaRa.LocalNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewLocalDataReadsBackEachRecordAndEveryIdOnce()
    {
        LocalNotificationData lnd = new LocalNotificationData();
        lnd.id = 3;
        lnd.title = "SGk=";
        lnd.fileName = "";
        new LocalData(context).setNotificationData(lnd);
        // The timer is changed only after the first save, so the second save under the same id
        // must replace the record, not add a second id.
        lnd.timer = 1234;
        new LocalData(context).setNotificationData(lnd);

        // A new instance has no state held in memory, so these reads prove the data was persisted.
        LocalData after = new LocalData(context);
        assertEquals(Arrays.asList(3), after.getListId());
        assertEquals(1234, after.getLocalNotificationData(3).timer);
        assertEquals("SGk=", after.getLocalNotificationData(3).title);
    }

    @Test
    public void storedDataThatCannotBeReadLeavesAnEmptyList()
    {
        // The list key is set to a string that LocalData cannot turn back into its id list, which
        // must give an empty list rather than an error.
        context.getSharedPreferences("MobileLocalNotifications", Context.MODE_PRIVATE).edit().putString("listNotification", "bm90IGEgbGlzdA==").commit();

        assertTrue(new LocalData(context).getListId().isEmpty());
    }
}
