/*
 * Runs the whole helper flow once as a printed walk-through, driven by the system properties
 * serial, imei, zip, name and out. First it sets up the device: the serial, the IMEI and its
 * permission, and launchers for this app and the kiosk package. Then it starts an extraction,
 * polls the shared flags and prints each new progress value, and prints the two ids. Last, it
 * sends the VR shell launch broadcast, calls make_app_front, and prints the intent each one
 * started.
 */
package co.beldavel.instavrutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The start (see the README): the Unity app's part, on Robolectric's device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Android log output to stdout, so it appears alongside the printed
        // results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device's part.
        if (System.getProperty("serial") != null)
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", System.getProperty("serial"));
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId(System.getProperty("imei"));
        // Grants the phone-state permission only when an imei property is given; without one,
        // get_imei is expected to print an empty string.
        telephony.setReadPhoneStatePermission(System.getProperty("imei") != null);
        BeldaVelUtilsTest.launcher(activity, activity.getPackageName());
        BeldaVelUtilsTest.launcher(activity, "co.beldavel.livepreviewgearvr.kiosk");

        // The Unity script's part.
        BeldaVelUtils.extract_zip(System.getProperty("zip"), System.getProperty("name"), System.getProperty("out"));
        // MIN_VALUE never equals a real progress value, so the first value read is always printed.
        int shown = Integer.MIN_VALUE;
        for (int i = 0; i < 100; i++) {
            // Because completion is read before progress, once completed is true the progress read
            // after it is the final value, so that value is printed before the loop stops.
            boolean completed = BeldaVelUtils.extract_zip_completed; // read first: the last progress follows
            if (BeldaVelUtils.extract_zip_progress != shown)
                System.out.println("progress: " + (shown = BeldaVelUtils.extract_zip_progress));
            // Also stops on a negative progress, the value the tests show for a zip that cannot be
            // opened. Otherwise the loop gives up after about five seconds.
            if (completed || shown < 0) break; // -1: failed
            Thread.sleep(50);
        }
        System.out.println(BeldaVelUtils.extract_zip_completed ? "completed" : "did not complete");
        System.out.println("device id: " + BeldaVelUtils.get_device_id());
        System.out.println("imei: " + BeldaVelUtils.get_imei(activity));

        BeldaVelUtils.kiosk_only_oculus_receiver_registration(activity);
        activity.sendBroadcast(new Intent("com.oculus.vrshell.intent.action.LAUNCH")); // the VR shell
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("VR shell launch started: " + shadowOf(activity).getNextStartedActivity());

        // The broadcast's intent was already taken off the queue above, so the next print shows
        // only what make_app_front started.
        BeldaVelUtils.make_app_front(activity);
        System.out.println("make_app_front started: " + shadowOf(activity).getNextStartedActivity());
    }
}
