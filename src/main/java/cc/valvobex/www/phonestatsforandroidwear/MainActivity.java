/*
 * Shows live phone status (battery, cell signal, Wi-Fi and GPS) and three on/off switches whose
 * states are stored in SharedPreferences. onCreate starts DataService, registers a battery
 * broadcast receiver and a signal-strength listener, then requests an interstitial ad. Both of
 * these callbacks write into fields. The screen is built only inside the ad listener, once the ad
 * is closed or fails to load. From then on, a Handler tick every 2000 ms reads Wi-Fi, telephony
 * and GPS state, turns the cached readings into icon levels and redraws every view. onStart and
 * onStop resume and pause that tick, and onDestroy unregisters the two callbacks.
 */
package cc.valvobex.www.phonestatsforandroidwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

    /**
     * Bound only inside an ad callback after setContentView, so these are null until one of those
     * callbacks has run.
     */
    private Switch modeSwitch, enableSwitch, cardSwitch;
    /**
     * Mirrors of the stored 0/1 values. The initial values match the getInt defaults used when a
     * preference file has no entry yet.
     */
    private int displayMode = 1, enableMode = 0, cardMode = 0;
    /**
     * batteryCharging is written by mBatInfoReceiver and locationStatus by the refresh tick; the
     * tick reads both when drawing.
     */
    private boolean batteryCharging, locationStatus;
    /**
     * batteryLevel is written by mBatInfoReceiver and cellStrength (in dBm) by
     * myPhoneStateListener. cellLevel and wifiLevel are derived from the raw readings on each tick
     * and select the icons.
     */
    private int batteryLevel, cellLevel, cellStrength, wifiLevel;
    /**
     * Display strings rebuilt on each tick. wifiFrequency is only assigned on API 21 and later, so
     * on older devices it stays empty.
     */
    private String wifiFrequency = "", wifiName = "", wifiSpeed = "", wifiStrength = "", cellProvider = "", cellNetwork = "", roaming = "";
    private InterstitialAd mInterstitialAd;
    /**
     * Kept as fields so onDestroy can pass the same listener back to the same manager to stop
     * updates. The listener also reads telephonyManager to check the network type.
     */
    myPhoneStateListener pslistener;
    TelephonyManager telephonyManager;
    /**
     * Both are created together in an ad callback. Before that they are null, which is why onStart
     * and onStop test h first.
     */
    private Handler h;
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started rather than bound, so the service is launched each time the activity is created.
        Intent i = new Intent(this, DataService.class);
        this.startService(i);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away rather than waiting for the next change.
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Cell signal listener
        try {
            // If the telephony service lookup or listen throws, the error is only printed and
            // startup goes on. cellStrength then keeps its initial 0.
            pslistener = new myPhoneStateListener();
            telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // LISTEN_SIGNAL_STRENGTHS makes the system call onSignalStrengthsChanged whenever the
            // signal reading changes.
            telephonyManager.listen(pslistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // AdMob Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        // Nothing calls setContentView before the ad listener runs, so the activity shows no
        // layout of its own until the ad resolves one way or the other.
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The interstitial is shown as soon as it loads. The real screen is built in
                // onAdClosed after the user dismisses it.
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                // Views can only be found after the layout is set, so every findViewById below
                // depends on this line running first.
                setContentView(R.layout.activity_main);

                modeSwitch = (Switch)findViewById(R.id.modeSwitch);
                enableSwitch = (Switch)findViewById(R.id.enableSwitch);
                cardSwitch = (Switch)findViewById(R.id.cardSwitch);

                // Each setting lives in its own preference file under a key of the same name,
                // stored as an int. Only the Mode file is opened with MODE_WORLD_READABLE; the
                // other two are private.
                SharedPreferences modePrefs = getSharedPreferences("Mode", MODE_WORLD_READABLE);
                SharedPreferences enablePrefs = getSharedPreferences("Enable", MODE_PRIVATE);
                SharedPreferences cardPrefs = getSharedPreferences("Card", MODE_PRIVATE);
                displayMode = modePrefs.getInt("Mode", 1);
                enableMode = enablePrefs.getInt("Enable", 0);
                cardMode = cardPrefs.getInt("Card", 0);
                // A switch is checked only when the stored value is exactly 1; any other stored
                // value shows it unchecked.
                if (displayMode == 1)
                    modeSwitch.setChecked(true);
                else
                    modeSwitch.setChecked(false);
                if (enableMode == 1)
                    enableSwitch.setChecked(true);
                else
                    enableSwitch.setChecked(false);
                if (cardMode == 1)
                    cardSwitch.setChecked(true);
                else
                    cardSwitch.setChecked(false);

                // The change listeners are attached after setChecked, so restoring the saved
                // states above does not fire them and does not rewrite the files.
                modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Mode", MODE_WORLD_READABLE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Mode", 1);
                        } else {
                            editor.putInt("Mode", 0);
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the UI thread does not wait on the file.
                        editor.apply();
                    }
                });
                // Same 0/1 write pattern as the mode switch, into the private Enable file.
                enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Enable", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Enable", 1);
                        } else {
                            editor.putInt("Enable", 0);
                        }
                        editor.apply();
                    }
                });
                // Same pattern again, into the private Card file.
                cardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Card", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Card", 1);
                        } else {
                            editor.putInt("Card", 0);
                        }
                        editor.apply();
                    }
                });

                // A Handler created here is tied to the main thread's Looper. The runnable
                // therefore runs on the UI thread and may touch views directly.
                h = new Handler();
                runnable = new Runnable() {
                    // Running total of scheduled delays in milliseconds. It counts 2000 per tick
                    // rather than measuring real time, and is used only in the log line.
                    private long time = 0;

                    @Override
                    public void run() {
                        // The managers are fetched on each tick. This local telephonyManager
                        // shadows the field of the same name.
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

                        wifiName = wifiInfo.getSSID();
                        // getFrequency exists from API 21 and returns MHz; dividing by 1000.0
                        // gives GHz, e.g. 2412 becomes "2.412GHz".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            wifiFrequency = String.valueOf((wifiInfo.getFrequency() / 1000.0)) + "GHz";
                        // With 5 levels, calculateSignalLevel returns 0 to 4, matching the wifi0
                        // to wifi4 images chosen below.
                        wifiLevel = wifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                        wifiSpeed = String.valueOf(wifiInfo.getLinkSpeed()) + "Mb/s";
                        // Shows the raw RSSI, e.g. -65 becomes "-65dBm".
                        wifiStrength = String.valueOf(wifiInfo.getRssi()) + "dBm";

                        // Takes the name of the network the phone is registered on. The
                        // failed-load path below uses the SIM operator name instead.
                        cellProvider = telephonyManager.getNetworkOperatorName();
                        int networkCode = telephonyManager.getNetworkType();

                        // Buckets dBm into icon levels. For example, -100 fails -113 < x <= -103
                        // and matches -103 < x <= -97, giving level 2 (cell60). The fallback -120
                        // gives -1 (unavailable). A value above -40, such as the initial 0 before
                        // any reading, matches no branch, so cellLevel keeps its previous value (0
                        // at start).
                        if (cellStrength <= -120)
                            cellLevel = -1;
                        else if (-120 < cellStrength && cellStrength <= -113)
                            cellLevel = 0;
                        else if (-113 < cellStrength && cellStrength <= -103)
                            cellLevel = 1;
                        else if (-103 < cellStrength && cellStrength <= -97)
                            cellLevel = 2;
                        else if (-97 < cellStrength && cellStrength <= -89)
                            cellLevel = 3;
                        else if (-89 < cellStrength && cellStrength <= -40)
                            cellLevel = 4;

                        if (telephonyManager.isNetworkRoaming())
                            roaming = "Yes";
                        else
                            roaming = "No";

                        // Sorts the reported network type into generation labels. A type not
                        // listed here, including NETWORK_TYPE_UNKNOWN, shows "Unknown".
                        if (networkCode == TelephonyManager.NETWORK_TYPE_LTE)
                            cellNetwork = "4G LTE";
                        else if (networkCode == TelephonyManager.NETWORK_TYPE_UMTS || networkCode == TelephonyManager.NETWORK_TYPE_HSDPA || networkCode == TelephonyManager.NETWORK_TYPE_HSUPA || networkCode == TelephonyManager.NETWORK_TYPE_HSPA || networkCode == TelephonyManager.NETWORK_TYPE_HSPAP || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_0 || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_A || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_B || networkCode == TelephonyManager.NETWORK_TYPE_EHRPD)
                            cellNetwork = "3G";
                        else if (networkCode == TelephonyManager.NETWORK_TYPE_EDGE || networkCode == TelephonyManager.NETWORK_TYPE_GPRS || networkCode == TelephonyManager.NETWORK_TYPE_IDEN || networkCode == TelephonyManager.NETWORK_TYPE_CDMA || networkCode == TelephonyManager.NETWORK_TYPE_1xRTT)
                            cellNetwork = "2G";
                        else
                            cellNetwork = "Unknown";

                        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        // Reports whether the GPS provider is switched on in settings, not whether
                        // a position fix is available.
                        locationStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);


                        ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
                        // The raw "level" extra from the battery broadcast feeds both the bar and
                        // the percentage text; it is 0 until the first broadcast arrives.
                        pb.setProgress(batteryLevel);

                        TextView tv = (TextView)findViewById(R.id.batteryText);

                        String batteryText = "Battery: " + batteryLevel + "%";
                        if (batteryCharging)
                            batteryText += " \u03DF"; // Lightning Bolt
                        tv.setText(batteryText);

                        ImageView cellImg = (ImageView)findViewById(R.id.cell);
                        // Levels -1 to 4 map one to one onto the unavailable, 20, 40, 60, 80 and
                        // 100 images. Any other value leaves the current image in place.
                        if (cellLevel == -1)
                            cellImg.setImageResource(R.drawable.cellunavailable);
                        else if (cellLevel == 0)
                            cellImg.setImageResource(R.drawable.cell20);
                        else if (cellLevel == 1)
                            cellImg.setImageResource(R.drawable.cell40);
                        else if (cellLevel == 2)
                            cellImg.setImageResource(R.drawable.cell60);
                        else if (cellLevel == 3)
                            cellImg.setImageResource(R.drawable.cell80);
                        else if (cellLevel == 4)
                            cellImg.setImageResource(R.drawable.cell100);

                        ImageView wifiImg = (ImageView)findViewById(R.id.wifi);
                        // wifiLevel comes from calculateSignalLevel, so it is always between 0 and
                        // 4 and one of these branches runs.
                        if (wifiLevel == 0)
                            wifiImg.setImageResource(R.drawable.wifi0);
                        else if (wifiLevel == 1)
                            wifiImg.setImageResource(R.drawable.wifi1);
                        else if (wifiLevel == 2)
                            wifiImg.setImageResource(R.drawable.wifi2);
                        else if (wifiLevel == 3)
                            wifiImg.setImageResource(R.drawable.wifi3);
                        else if (wifiLevel == 4)
                            wifiImg.setImageResource(R.drawable.wifi4);

                        TextView locationText = (TextView) findViewById(R.id.locationText);
                        ImageView locationImg = (ImageView) findViewById(R.id.location);
                        // The icon and the text are switched together, so they cannot disagree.
                        if(!locationStatus) {
                            locationImg.setImageResource(R.drawable.locationoff);
                            locationText.setText("GPS: Off");
                        } else {
                            locationImg.setImageResource(R.drawable.locationon);
                            locationText.setText("GPS: On");
                        }

                        TextView wifiNameText = (TextView) findViewById(R.id.wifiNameText);
                        wifiNameText.setText(wifiName);

                        TextView wifiFrequencyText = (TextView) findViewById(R.id.wifiFrequencyText);
                        wifiFrequencyText.setText(wifiFrequency);

                        TextView wifiSpeedText = (TextView) findViewById(R.id.wifiSpeedText);
                        wifiSpeedText.setText(wifiSpeed);

                        TextView wifiStrengthText = (TextView) findViewById(R.id.wifiStrengthText);
                        wifiStrengthText.setText(wifiStrength);

                        TextView cellProviderText = (TextView) findViewById(R.id.cellProviderText);
                        cellProviderText.setText(cellProvider);

                        TextView cellNetworkText = (TextView) findViewById(R.id.cellNetworkText);
                        cellNetworkText.setText(cellNetwork);

                        TextView roamingText = (TextView) findViewById(R.id.roamingText);
                        String roamingMessage = "Roaming: " + roaming;
                        roamingText.setText(roamingMessage);

                        TextView cellStrengthText = (TextView) findViewById(R.id.cellStrengthText);
                        // Prints the stored dBm value, e.g. -120 when the listener found no usable
                        // reading.
                        String cellStrengthMessage = String.valueOf(cellStrength) + "dBm";
                        cellStrengthText.setText(cellStrengthMessage);

                        // The runnable reposts itself, forming a loop with one queued tick at a
                        // time. The loop ends only when removeCallbacks in onStop drops the
                        // pending post.
                        time += 2000;
                        Log.d("GUI Refresh", "Going for... " + time);
                        h.postDelayed(this, 2000);
                    }
                };
                // The first refresh comes 2000 ms after the screen is built. Until then the views
                // show their layout defaults.
                h.postDelayed(runnable, 2000);

                // The banner view is part of activity_main, so it can only be loaded after
                // setContentView has run above.
                AdView mAdView = (AdView) findViewById(R.id.adView);
                AdRequest bannerAdRequest = new AdRequest.Builder().build();
                mAdView.loadAd(bannerAdRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Builds the same screen as onAdClosed, so the app still opens when no
                // interstitial is available. The one difference in the tick is the operator name
                // source.
                setContentView(R.layout.activity_main);

                modeSwitch = (Switch)findViewById(R.id.modeSwitch);
                enableSwitch = (Switch)findViewById(R.id.enableSwitch);
                cardSwitch = (Switch)findViewById(R.id.cardSwitch);

                // Same three preference files and defaults as in onAdClosed.
                SharedPreferences modePrefs = getSharedPreferences("Mode", MODE_WORLD_READABLE);
                SharedPreferences enablePrefs = getSharedPreferences("Enable", MODE_PRIVATE);
                SharedPreferences cardPrefs = getSharedPreferences("Card", MODE_PRIVATE);
                displayMode = modePrefs.getInt("Mode", 1);
                enableMode = enablePrefs.getInt("Enable", 0);
                cardMode = cardPrefs.getInt("Card", 0);
                if (displayMode == 1)
                    modeSwitch.setChecked(true);
                else
                    modeSwitch.setChecked(false);
                if (enableMode == 1)
                    enableSwitch.setChecked(true);
                else
                    enableSwitch.setChecked(false);
                if (cardMode == 1)
                    cardSwitch.setChecked(true);
                else
                    cardSwitch.setChecked(false);

                // Listeners are again attached after the restored states are set, so restoring
                // does not trigger writes.
                modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Mode", MODE_WORLD_READABLE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Mode", 1);
                        } else {
                            editor.putInt("Mode", 0);
                        }
                        editor.apply();
                    }
                });
                enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Enable", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Enable", 1);
                        } else {
                            editor.putInt("Enable", 0);
                        }
                        editor.apply();
                    }
                });
                cardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("Card", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked) {
                            editor.putInt("Card", 1);
                        } else {
                            editor.putInt("Card", 0);
                        }
                        editor.apply();
                    }
                });

                // Creates a fresh Handler and runnable. onStart and onStop act on whichever pair
                // was assigned last.
                h = new Handler();
                runnable = new Runnable() {
                    // Log-only counter of scheduled milliseconds, as in the other tick.
                    private long time = 0;

                    @Override
                    public void run() {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

                        wifiName = wifiInfo.getSSID();
                        // Same API 21 guard; below it the frequency text stays empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            wifiFrequency = String.valueOf((wifiInfo.getFrequency() / 1000.0)) + "GHz";
                        wifiLevel = wifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                        wifiSpeed = String.valueOf(wifiInfo.getLinkSpeed()) + "Mb/s";
                        wifiStrength = String.valueOf(wifiInfo.getRssi()) + "dBm";

                        // On this path the label shows the SIM operator's name. When roaming, that
                        // can differ from the registered network name used in onAdClosed.
                        cellProvider = telephonyManager.getSimOperatorName();
                        int networkCode = telephonyManager.getNetworkType();

                        // Same dBm-to-level buckets: for example, -90 falls in -97 < x <= -89 and
                        // gives level 3 (cell80).
                        if (cellStrength <= -120)
                            cellLevel = -1;
                        else if (-120 < cellStrength && cellStrength <= -113)
                            cellLevel = 0;
                        else if (-113 < cellStrength && cellStrength <= -103)
                            cellLevel = 1;
                        else if (-103 < cellStrength && cellStrength <= -97)
                            cellLevel = 2;
                        else if (-97 < cellStrength && cellStrength <= -89)
                            cellLevel = 3;
                        else if (-89 < cellStrength && cellStrength <= -40)
                            cellLevel = 4;

                        if (telephonyManager.isNetworkRoaming())
                            roaming = "Yes";
                        else
                            roaming = "No";

                        // Same generation mapping; unlisted types show "Unknown".
                        if (networkCode == TelephonyManager.NETWORK_TYPE_LTE)
                            cellNetwork = "4G LTE";
                        else if (networkCode == TelephonyManager.NETWORK_TYPE_UMTS || networkCode == TelephonyManager.NETWORK_TYPE_HSDPA || networkCode == TelephonyManager.NETWORK_TYPE_HSUPA || networkCode == TelephonyManager.NETWORK_TYPE_HSPA || networkCode == TelephonyManager.NETWORK_TYPE_HSPAP || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_0 || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_A || networkCode == TelephonyManager.NETWORK_TYPE_EVDO_B || networkCode == TelephonyManager.NETWORK_TYPE_EHRPD)
                            cellNetwork = "3G";
                        else if (networkCode == TelephonyManager.NETWORK_TYPE_EDGE || networkCode == TelephonyManager.NETWORK_TYPE_GPRS || networkCode == TelephonyManager.NETWORK_TYPE_IDEN || networkCode == TelephonyManager.NETWORK_TYPE_CDMA || networkCode == TelephonyManager.NETWORK_TYPE_1xRTT)
                            cellNetwork = "2G";
                        else
                            cellNetwork = "Unknown";

                        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        locationStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);


                        ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
                        // Battery fields are updated by the receiver between ticks, so the bar
                        // reflects the latest broadcast seen.
                        pb.setProgress(batteryLevel);

                        TextView tv = (TextView)findViewById(R.id.batteryText);

                        String batteryText = "Battery: " + batteryLevel + "%";
                        if (batteryCharging)
                            batteryText += " \u03DF"; // Lightning Bolt
                        tv.setText(batteryText);

                        ImageView cellImg = (ImageView)findViewById(R.id.cell);
                        if (cellLevel == -1)
                            cellImg.setImageResource(R.drawable.cellunavailable);
                        else if (cellLevel == 0)
                            cellImg.setImageResource(R.drawable.cell20);
                        else if (cellLevel == 1)
                            cellImg.setImageResource(R.drawable.cell40);
                        else if (cellLevel == 2)
                            cellImg.setImageResource(R.drawable.cell60);
                        else if (cellLevel == 3)
                            cellImg.setImageResource(R.drawable.cell80);
                        else if (cellLevel == 4)
                            cellImg.setImageResource(R.drawable.cell100);

                        ImageView wifiImg = (ImageView)findViewById(R.id.wifi);
                        if (wifiLevel == 0)
                            wifiImg.setImageResource(R.drawable.wifi0);
                        else if (wifiLevel == 1)
                            wifiImg.setImageResource(R.drawable.wifi1);
                        else if (wifiLevel == 2)
                            wifiImg.setImageResource(R.drawable.wifi2);
                        else if (wifiLevel == 3)
                            wifiImg.setImageResource(R.drawable.wifi3);
                        else if (wifiLevel == 4)
                            wifiImg.setImageResource(R.drawable.wifi4);

                        TextView locationText = (TextView) findViewById(R.id.locationText);
                        ImageView locationImg = (ImageView) findViewById(R.id.location);
                        if(!locationStatus) {
                            locationImg.setImageResource(R.drawable.locationoff);
                            locationText.setText("GPS: Off");
                        } else {
                            locationImg.setImageResource(R.drawable.locationon);
                            locationText.setText("GPS: On");
                        }

                        TextView wifiNameText = (TextView) findViewById(R.id.wifiNameText);
                        wifiNameText.setText(wifiName);

                        TextView wifiFrequencyText = (TextView) findViewById(R.id.wifiFrequencyText);
                        wifiFrequencyText.setText(wifiFrequency);

                        TextView wifiSpeedText = (TextView) findViewById(R.id.wifiSpeedText);
                        wifiSpeedText.setText(wifiSpeed);

                        TextView wifiStrengthText = (TextView) findViewById(R.id.wifiStrengthText);
                        wifiStrengthText.setText(wifiStrength);

                        TextView cellProviderText = (TextView) findViewById(R.id.cellProviderText);
                        cellProviderText.setText(cellProvider);

                        TextView cellNetworkText = (TextView) findViewById(R.id.cellNetworkText);
                        cellNetworkText.setText(cellNetwork);

                        TextView roamingText = (TextView) findViewById(R.id.roamingText);
                        String roamingMessage = "Roaming: " + roaming;
                        roamingText.setText(roamingMessage);

                        TextView cellStrengthText = (TextView) findViewById(R.id.cellStrengthText);
                        String cellStrengthMessage = String.valueOf(cellStrength) + "dBm";
                        cellStrengthText.setText(cellStrengthMessage);

                        // Reposts itself every 2000 ms until onStop removes the pending tick.
                        time += 2000;
                        Log.d("GUI Refresh", "Going for... " + time);
                        h.postDelayed(this, 2000);
                    }
                };
                // First refresh 2000 ms after this screen is built.
                h.postDelayed(runnable, 2000);

                // The banner request is made only after the layout containing the view exists.
                AdView mAdView = (AdView) findViewById(R.id.adView);
                AdRequest bannerAdRequest = new AdRequest.Builder().build();
                mAdView.loadAd(bannerAdRequest);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once the screen is built, a return to the app resumes the tick that onStop removed. A
        // tick that an ad callback posted while stopped is dropped first, so only one runs.
        if (h != null) {
            h.removeCallbacks(runnable);
            h.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void onStop() {
        // h is null if neither ad callback has run yet. removeCallbacks drops the queued tick, and
        // onStart posts it again.
        if (h != null)
            h.removeCallbacks(runnable);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the cell listener and battery receiver that onCreate registered, so the destroyed
        // activity is not kept and called.
        telephonyManager.listen(pslistener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

    /**
     * Runs for the initial sticky battery state and for each later change, updating the fields the
     * tick reads.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra gives 0.
            batteryLevel = intent.getIntExtra("level", 0);
            // A missing status gives -1, which matches neither case, so batteryCharging becomes
            // false.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging here, so the charging mark stays shown while the
            // phone sits full on the charger.
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
    };

    /**
     * Turns each signal report into one dBm value in cellStrength, which the refresh tick later
     * converts to an icon level.
     */
    class myPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Fallback used when no reading is accepted. The tick maps it to level -1, the
            // unavailable icon.
            int dB = -120;

            // On LTE the dBm value is read from the tenth field of the textual dump
            String[] parts = signalStrength.toString().split(" ");
            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                // Only the tenth space-separated token of the dump is parsed, so this depends on
                // the layout of SignalStrength.toString(); a dump of another layout, without an
                // integer there, leaves dB at -120.
                try {
                    // For example, a token "-95" passes the test below and sets dB to -95. Tokens
                    // of -2 or above are ignored and dB stays -120.
                    int ltesignal = Integer.parseInt(parts[9]);
                    if (ltesignal < -2) {
                        dB = ltesignal;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // Not this layout: dB keeps the fallback.
                }
            }
            else if (signalStrength.getGsmSignalStrength() != 99)
                dB = signalStrength.getGsmSignalStrength() * 2 - 113;

            // For non-LTE networks, dB comes from the GSM ASU value, where 99 means unknown and
            // leaves -120. The formula gives 2 * ASU - 113, so ASU 10 becomes -93 dBm, which the
            // tick shows as level 3.
            cellStrength = dB;
        }
    }
}
