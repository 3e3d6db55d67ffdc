/*
 * Runs DataService under Robolectric from the intent MainActivity starts it with and checks that
 * it asks to be sticky. It then drives the service with a battery broadcast and the Card
 * preference and watches the posted notifications.
 */
package cc.valvobex.www.phonestatsforandroidwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    @Test
    public void cardShowsBatteryTextWhileCardIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService without running the service, so it is built by hand
        // from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        DataService service = Robolectric.buildService(DataService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Card is still unset and is read as 0, so updateCard cancels instead of posting.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // The preference listener registered in onCreate calls updateCard; idling lets any queued
        // callback run.
        app.getSharedPreferences("Card", Context.MODE_PRIVATE).edit().putInt("Card", 1).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.getAllNotifications().size());
        Notification card = notifications.getAllNotifications().get(0);
        // Level 80, plus a space and U+03DF because the status is charging.
        assertEquals("Battery: 80% \u03DF", card.extras.getString(Notification.EXTRA_TEXT));

        app.getSharedPreferences("Card", Context.MODE_PRIVATE).edit().putInt("Card", 0).apply();
        shadowOf(Looper.getMainLooper()).idle();
        // Writing 0 cancels the notification posted under CARD_ID.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
