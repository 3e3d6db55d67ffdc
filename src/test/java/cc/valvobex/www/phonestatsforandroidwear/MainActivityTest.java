/*
 * Drives MainActivity under Robolectric by setting up the shadows of the platform services it
 * reads: battery broadcasts, telephony, Wi-Fi, location and preference files. It then checks the
 * texts and icons on screen. Each test launches through start(), which idles the main looper so
 * the queued interstitial answer arrives, and then moves the clock on in 2 s steps with tick() so
 * the refresh runs. The fake signal from signal() carries a GSM reading and a text dump, and the
 * LTE tests put their dBm reading inside that dump. The static blank-ads switch on InterstitialAd
 * is cleared after each test.
 */
package cc.valvobex.www.phonestatsforandroidwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ShadowTelephonyManager telephony;
    /**
     * Kept so a test can drive later lifecycle steps (pause, stop, destroy, start again) on the
     * activity that start() built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted in setUp, before any test launches the activity.
        shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE");
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Two different names let a test tell which source filled the provider text: "NetOp" after
        // a closed interstitial, "SimOp" after a failed load.
        telephony.setNetworkOperatorName("NetOp");
        telephony.setSimOperatorName("SimOp");
    }

    @After
    public void tearDown() {
        // blankAds is static and outlives a single test; clearing it puts the next test back on
        // the failed-load path.
        InterstitialAd.setBlankAdsForTest(false);
    }

    /** Launches MainActivity as Android does and lets the interstitial answer. */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // InterstitialAd posts its answer to the main looper after loadAd returns; idling delivers
        // it, so the screen exists when start() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void tick() {
        // Moves the paused clock on by 2 s and runs every task due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity a, int id) {
        // Maps the view's drawable back to the resource id it was loaded from, so tests can
        // compare it with R.drawable constants; the view must hold a drawable.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A signal whose dump and GSM reading are given, as the platform reports them. */
    private static SignalStrength signal(final int gsm, final String dump) {
        // Only the GSM reading and toString are overridden; every other getter keeps the base
        // class's value.
        return new SignalStrength() {
            @Override
            public int getGsmSignalStrength() {
                return gsm;
            }

            @Override
            public String toString() {
                return dump;
            }
        };
    }

    private static String lteDump(int rsrp) {
        // The reading goes in the tenth space-separated token; the other tokens stay the same in
        // every test.
        return "SignalStrength: 99 0 -120 -160 -120 -1 -1 28 " + rsrp + " -10 50 2147483647 lte";
    }

    @Test
    public void startStartsServiceAndSubscribesBatteryCellAndAd() {
        MainActivity a = start();

        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        // getListener gives the listener last registered with the telephony shadow.
        assertTrue(telephony.getListener() instanceof MainActivity.myPhoneStateListener);
        // The failed interstitial load has built the screen.
        assertNotNull(a.findViewById(R.id.batteryText));
    }

    @Test
    public void closedInterstitialShowsNetworkOperatorAndFailedLoadShowsSimOperator() {
        // With blank ads the load succeeds, and show() closes the ad at once, so the closed-ad
        // path runs.
        InterstitialAd.setBlankAdsForTest(true);
        MainActivity a = start();
        tick();
        assertEquals("NetOp", text(a, R.id.cellProviderText));
        // The first instance is torn down before the second launch, which takes the failed-load
        // path.
        controller.pause().stop().destroy();

        InterstitialAd.setBlankAdsForTest(false);
        a = start();
        tick();
        assertEquals("SimOp", text(a, R.id.cellProviderText));
    }

    @Test
    public void tickShowsAllReadings() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 57).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setFrequency(5180);
        shadowOf(wifi).setLinkSpeed(433);
        shadowOf(wifi).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A level fraction of 0.75, which the assertion below expects to show as wifi3.
        ShadowWifiManager.setSignalLevelInPercent(0.75f);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setIsNetworkRoaming(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity a = start();
        // Set after launch, so the listener registered at start receives it. GSM 99 counts as no
        // reading, which leaves the dump's -95 as the value shown.
        telephony.setSignalStrength(signal(99, lteDump(-95)));
        tick();

        assertEquals(57, ((ProgressBar) a.findViewById(R.id.progressbar)).getProgress());
        // Charging adds the bolt, which gives the same text as DataService's card.
        assertEquals("Battery: 57% \u03DF", text(a, R.id.batteryText));
        assertEquals("-95dBm", text(a, R.id.cellStrengthText));
        assertEquals(R.drawable.cell80, icon(a, R.id.cell));
        assertEquals("4G LTE", text(a, R.id.cellNetworkText));
        assertEquals("Roaming: Yes", text(a, R.id.roamingText));
        assertEquals("\"home\"", text(a, R.id.wifiNameText));
        // 5180 MHz is shown in GHz: 5180 / 1000 = 5.18.
        assertEquals("5.18GHz", text(a, R.id.wifiFrequencyText));
        assertEquals("433Mb/s", text(a, R.id.wifiSpeedText));
        assertEquals("-60dBm", text(a, R.id.wifiStrengthText));
        assertEquals(R.drawable.wifi3, icon(a, R.id.wifi));
        assertEquals("GPS: On", text(a, R.id.locationText));
        assertEquals(R.drawable.locationon, icon(a, R.id.location));
    }

    @Test
    public void batteryBoltOnlyWhileChargingOrFull() {
        MainActivity a = start();
        // Same level for both; only the status decides whether the bolt is shown.
        int[] statuses = {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_DISCHARGING};
        String[] shown = {"Battery: 100% \u03DF", "Battery: 100%"};
        for (int i = 0; i < statuses.length; i++) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("level", 100).putExtra(BatteryManager.EXTRA_STATUS, statuses[i]));
            tick();
            assertEquals(shown[i], text(a, R.id.batteryText));
        }
    }

    @Test
    public void cellIconFollowsDbmBucketsAndKeepsLevelAboveMinus40() {
        MainActivity a = start();
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Each dBm value is paired with the icon at the same index. -41 and -30 both expect
        // cell100, so a reading above -40 still shows the top icon.
        int[] dbm = {-120, -113, -103, -100, -89, -41, -30};
        int[] icons = {R.drawable.cellunavailable, R.drawable.cell20, R.drawable.cell40, R.drawable.cell60,
                R.drawable.cell80, R.drawable.cell100, R.drawable.cell100};
        for (int i = 0; i < dbm.length; i++) {
            telephony.setSignalStrength(signal(99, lteDump(dbm[i])));
            tick();
            assertEquals("at " + dbm[i], icons[i], icon(a, R.id.cell));
        }
    }

    @Test
    public void networkTypeRoamingAndGpsOffTexts() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = start();
        // HSPA+ is expected to show as 3G, EDGE as 2G, and the unknown type as "Unknown".
        int[] types = {TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        String[] shown = {"3G", "2G", "Unknown"};
        for (int i = 0; i < types.length; i++) {
            telephony.setNetworkType(types[i]);
            tick();
            assertEquals(shown[i], text(a, R.id.cellNetworkText));
        }
        assertEquals("Roaming: No", text(a, R.id.roamingText));
        assertEquals("GPS: Off", text(a, R.id.locationText));
        assertEquals(R.drawable.locationoff, icon(a, R.id.location));
    }

    @Test
    public void switchesRestoredFromTheirFilesAndWrittenBack() {
        // commit writes before launch. The Mode and Card files stay empty, and the asserts below
        // show their switches start on and off.
        app.getSharedPreferences("Enable", Context.MODE_PRIVATE).edit().putInt("Enable", 1).commit();
        MainActivity a = start();
        Switch mode = a.findViewById(R.id.modeSwitch);
        Switch enable = a.findViewById(R.id.enableSwitch);
        Switch card = a.findViewById(R.id.cardSwitch);
        assertTrue(mode.isChecked());
        assertTrue(enable.isChecked());
        assertFalse(card.isChecked());

        mode.performClick();
        enable.performClick();
        card.performClick();
        // Each read uses the default opposite to the expected value, so the assertion passes only
        // if the click wrote the file.
        assertEquals(0, app.getSharedPreferences("Mode", Context.MODE_PRIVATE).getInt("Mode", 1));
        assertEquals(0, app.getSharedPreferences("Enable", Context.MODE_PRIVATE).getInt("Enable", 1));
        assertEquals(1, app.getSharedPreferences("Card", Context.MODE_PRIVATE).getInt("Card", 0));
    }

    @Test
    public void gsmSignalConvertsToDbmAnd99IsNone() {
        MainActivity a = start();
        // An EDGE network, so the text follows the GSM reading and not the "unused" dump.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        telephony.setSignalStrength(signal(20, "unused"));
        tick();
        // A GSM reading of 20 is shown as -73 dBm, which is 2 × 20 − 113.
        assertEquals("-73dBm", text(a, R.id.cellStrengthText));
        telephony.setSignalStrength(signal(99, "unused"));
        tick();
        // 99 gives -120 dBm, the same text the LTE tests expect when there is no reading.
        assertEquals("-120dBm", text(a, R.id.cellStrengthText));
    }

    @Test
    public void lteReadingOfMinus2OrAboveOrUnreadableIsNone() {
        MainActivity a = start();
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // A dump of another layout: too few tokens, or no number at the tenth.
        String[] dumps = {lteDump(-2), "SignalStrength:{mLte=rsrp=-95}", lteDump(-95).replace(" -95 ", " rsrp=-95 ")};
        // -2 counts as no reading, and the other two dumps have no number in the tenth token; each
        // must show -120 dBm.
        for (String dump : dumps) {
            telephony.setSignalStrength(signal(99, dump));
            tick();
            assertEquals(dump, "-120dBm", text(a, R.id.cellStrengthText));
        }
    }

    @Test
    public void destroyUnsubscribesCellListener() {
        start();
        controller.pause().stop().destroy();
        final int[] reads = {0};
        // A listener still registered would be handed this signal, and the counter sees any read
        // of its dump. The check runs right after, with no looper idling.
        telephony.setSignalStrength(new SignalStrength() {
            @Override
            public String toString() {
                reads[0]++;
                return "unused";
            }
        });
        assertEquals(0, reads[0]);
    }

    @Test
    public void bannerAdViewIsInTheScreen() {
        MainActivity a = start();
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void stopHaltsRefreshAndStartResumesIt() {
        MainActivity a = start();
        tick();
        controller.pause().stop();
        // Changed while stopped; a refresh that still ran would show "Later".
        telephony.setSimOperatorName("Later");
        tick();
        assertEquals("SimOp", text(a, R.id.cellProviderText));

        controller.start().resume();
        tick();
        assertEquals("Later", text(a, R.id.cellProviderText));
    }

    @Test
    public void screenBuiltWhileStoppedRefreshesOnceAfterStart() {
        // The activity goes all the way to stopped before the looper idles, so the interstitial
        // answer builds the screen while it is stopped.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume();
        tick();
        // Counts log entries under the "GUI Refresh" tag: exactly one is expected after restarting
        // and one 2 s tick.
        assertEquals(1, ShadowLog.getLogsForTag("GUI Refresh").size());
    }
}
