package cc.valvobex.www.phonestatsforandroidwear;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Started by MainActivity. Follows the battery as the screen does and, while the Card switch is
 * on, keeps an ongoing notification with the screen's battery text, which a paired watch shows as
 * a card.
 */
public class DataService extends Service {

    private static final int CARD_ID = 1;
    private int batteryLevel;
    private boolean batteryCharging;
    private SharedPreferences cardPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        cardPrefs = getSharedPreferences("Card", MODE_PRIVATE);
        cardPrefs.registerOnSharedPreferenceChangeListener(cardListener);
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBatInfoReceiver);
        cardPrefs.unregisterOnSharedPreferenceChangeListener(cardListener);
        super.onDestroy();
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            updateCard();
        }
    };

    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener cardListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            updateCard();
        }
    };

    /**
     * Shows the card with the battery text while Card is 1, and cancels it otherwise.
     */
    private void updateCard() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (cardPrefs.getInt("Card", 0) != 1) {
            nm.cancel(CARD_ID);
            return;
        }
        String batteryText = "Battery: " + batteryLevel + "%";
        if (batteryCharging)
            batteryText += " \u03DF"; // Lightning Bolt
        Notification card = new Notification.Builder(this)
                .setSmallIcon(R.drawable.cell100)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(batteryText)
                .setOngoing(true)
                .build();
        nm.notify(CARD_ID, card);
    }
}
