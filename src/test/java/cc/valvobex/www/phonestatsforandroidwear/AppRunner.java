/*
 * Runs the app the way Android would, in a fixed order, so that each part finds what it reads
 * already in place. Permissions and the sticky battery state come first, then the launch, then the
 * service. Taps and the refresh follow. The whole state is then written to standard output for a
 * person to read, and it asserts nothing.
 */
package cc.valvobex.www.phonestatsforandroidwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start on Robolectric, not a test: `mvn -q test -Dtest=AppRunner`. It does Android's
 * part (grants the manifest's permissions, posts the battery state, launches MainActivity and runs
 * the service it starts), taps the switches named in -Dtap (for example -Dtap=cardSwitch), lets the
 * first 2 s refresh run and prints what each view of the screen shows, and the card if there is one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, read through GET_PERMISSIONS, so no
        // permission check in the launched code is refused.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The broadcast is sticky and posted before anything registers, so each receiver
        // registered later for ACTION_BATTERY_CHANGED gets level 100 and full status at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService, so the recorded intent is taken here and the
        // service is built from it by hand. If MainActivity started no service, this is null and
        // the next lines throw.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DataService.class, started).create().startCommand(0, 1);
        System.out.println("Service started: " + started.getComponent().getShortClassName());
        // Runs what is queued on the main looper, such as the interstitial's answer, before any
        // tap.
        shadowOf(Looper.getMainLooper()).idle();

        // Takes a comma-separated list of view id names. The empty default splits into one empty
        // string, which the next line skips. Each name must be an id in the app's package.
        for (String name : System.getProperty("tap", "").split(",")) {
            if (!name.isEmpty())
                activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
        }
        // 2100 ms is just over 2 s, so the refresh due at 2 s falls inside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        print((ViewGroup) activity.findViewById(android.R.id.content));

        // Prints one line per posted notification; with the Card switch off there is none.
        for (Notification card : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("Card: " + card.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Depth-first walk over the view tree: groups only descend, and each leaf prints one line in
     * the form "idName: shown".
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                print((ViewGroup) v);
                continue;
            }
            String shown = v.getClass().getSimpleName();
            // CompoundButton is a TextView too, so it has to be tested first, or its on/off state
            // would be lost.
            if (v instanceof CompoundButton)
                shown = ((CompoundButton) v).getText() + (((CompoundButton) v).isChecked() ? " on" : " off");
            else if (v instanceof TextView)
                shown = ((TextView) v).getText().toString();
            else if (v instanceof ProgressBar)
                shown = ((ProgressBar) v).getProgress() + " of " + ((ProgressBar) v).getMax();
            else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                shown = v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
            // Every leaf must have an id, since looking up the entry name of a view without one
            // throws.
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + shown);
        }
    }
}
