/*
 * Tests the static helpers of BeldaVelUtils under Robolectric: a background zip extraction, the
 * device-id and IMEI lookups, and the intents that bring an app forward. Extraction reports
 * through the shared static fields extract_zip_completed and extract_zip_progress, and extract_zip
 * returns before the work ends, so the extraction tests poll or wait before reading those fields.
 * The two tests that bring an app forward both use launcher to register a launchable activity,
 * then use assertReorderedToFront to check the next started intent.
 */
package co.beldavel.instavrutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeldaVelUtilsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity and
     * its own queue of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Deflated entries, whose sizes ZipOutputStream writes after the data.
    private String zip(byte[] data) throws Exception {
        // The readme entry comes before the match, so the test shows the helper looks for the
        // requested name rather than taking the first entry.
        File zip = tmp.newFile("assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not this one".getBytes());
            out.putNextEntry(new ZipEntry("videos/scene.mp4"));
            out.write(data);
        }
        return zip.getPath();
    }

    @Test
    public void extract_zip_writes_the_matching_entry_and_ends_at_100() throws Exception {
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        File out = tmp.newFolder("out");
        // The name passed is only "scene.mp4", while the entry sits under videos/, so a match on
        // the end of the entry path is expected.
        BeldaVelUtils.extract_zip(zip(data), "scene.mp4", out.getPath());
        // Polls up to 100 times at 50 ms, about five seconds, because extraction runs off the
        // calling thread.
        for (int i = 0; i < 100 && !BeldaVelUtils.extract_zip_completed; i++) Thread.sleep(50);
        assertTrue(BeldaVelUtils.extract_zip_completed);
        assertEquals(100, BeldaVelUtils.extract_zip_progress);
        assertArrayEquals(data, Files.readAllBytes(new File(out, "scene.mp4").toPath()));
        // Only the matched file is written to out, with no folder for the entry's videos/ path and
        // no file for the readme.
        assertEquals(1, out.list().length);
    }

    @Test
    public void extract_zip_does_not_complete_without_a_zip_or_a_match() throws Exception {
        File out = tmp.newFolder("out");
        // Covers two failing cases: a path with no file, and a real zip with no entry named
        // absent.mp4.
        for (String zip : new String[] {out + "/missing.zip", zip(new byte[10])}) {
            BeldaVelUtils.extract_zip(zip, "absent.mp4", out.getPath());
            Thread.sleep(500); // the flags are reset and read on the background thread
            assertFalse(BeldaVelUtils.extract_zip_completed);
            assertEquals(0, out.list().length);
            // Progress tells the two cases apart: -1 when the zip cannot be opened, 0 when it
            // opened but no entry matched.
            assertEquals(zip.endsWith("missing.zip") ? -1 : 0, BeldaVelUtils.extract_zip_progress);
        }
    }

    @Test
    public void get_device_id_returns_the_serial() {
        // Build.SERIAL is a static final field, so the test sets it by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "1KWPH81234");
        assertEquals("1KWPH81234", BeldaVelUtils.get_device_id());
    }

    @Test
    public void get_imei_returns_the_device_id_or_empty_when_refused() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", BeldaVelUtils.get_imei(activity));
        // With the permission refused, the helper is expected to return an empty string, not
        // throw.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", BeldaVelUtils.get_imei(activity));
    }

    @Test
    public void make_app_front_starts_the_apps_launch_intent() {
        launcher(activity, activity.getPackageName());
        BeldaVelUtils.make_app_front(activity);
        assertReorderedToFront(activity.getPackageName());
    }

    @Test
    public void vr_shell_launch_brings_the_kiosk_app_forward() {
        launcher(activity, "co.beldavel.livepreviewgearvr.kiosk");
        BeldaVelUtils.kiosk_only_oculus_receiver_registration(activity);
        activity.sendBroadcast(new Intent("com.oculus.vrshell.intent.action.LAUNCH"));
        // The receiver gets the broadcast on the main looper, so pending work must run before the
        // started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertReorderedToFront("co.beldavel.livepreviewgearvr.kiosk");
    }

    // Installs pkg on the device stand-in with a launcher activity, pkg.Main.
    static void launcher(Context context, String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void assertReorderedToFront(String pkg) {
        // Takes the oldest started intent. If nothing was started, started is null and the next
        // line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(pkg + ".Main", started.getComponent().getClassName());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity to the front
        // of its task instead of starting a new copy.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
