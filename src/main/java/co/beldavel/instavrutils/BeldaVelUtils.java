/*
 * Unzips a chosen archive entry on a background thread and publishes progress through two static
 * volatile fields that callers poll. It also reads device identifiers and brings launcher
 * activities to the front. extract_zip returns at once. Its task resets both fields, walks the
 * entries with a stream and copies each entry whose name contains file_name to one output path,
 * updating a percentage as it goes. The registration method attaches the nested receiver to a
 * shell launch broadcast, and each broadcast starts a fixed package's launch intent.
 */
package co.beldavel.instavrutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BeldaVelUtils {

    /**
     * Written only by the extraction task. It becomes true after a matching entry has been fully
     * copied.
     */
    public static volatile boolean extract_zip_completed = false;
    /**
     * Percentage of the current entry copied, from 0 to 100, or -1 after an IOException.
     */
    public static volatile int extract_zip_progress = 0;

    public static void extract_zip(final String zip_file_path, final String file_name, final String output_folder_path){
        ExecutorService executor = Executors.newCachedThreadPool();

        Runnable task = new Runnable() {
            public void run() {
                try {
                    extract_zip_progress = 0;
                    extract_zip_completed = false;
                    // Two readers of one archive: the stream enumerates entries, while the ZipFile
                    // supplies each entry's own data stream and its uncompressed size.
                    ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zip_file_path));
                    ZipFile zipFile = new ZipFile(zip_file_path);
                    ZipEntry zipEntry = null;

                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                        String entry_name = zipEntry.getName();
                        // Substring match, so a file_name of "data.bin" also selects
                        // "assets/data.bin". Every match is written to the same output path.
                        if(!zipEntry.getName().contains(file_name))
                            continue;

                        InputStream is = zipFile.getInputStream(zipEntry);

                        long entry_size = zipFile.getEntry(entry_name).getSize();

                        Log.i("BeldaVelUtils", entry_name + ": start");

                        String outputPath = output_folder_path + "/" + file_name;
                        File outputFile = new File(outputPath);
                        FileOutputStream os = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[1024];
                        int length = 0;

                        long total_size = 0;
                        int old_extract_zip_progress = 0;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);

                            total_size += length;
                            // Example: with entry_size 2048, the first 1024-byte read gives
                            // (1024*100)/2048 = 50, and the second gives 100.
                            extract_zip_progress = (int) ((total_size*100)/entry_size);
                            // Logs only when the integer percentage changes, not on every buffer.
                            if(old_extract_zip_progress != extract_zip_progress)
                                Log.i("BeldaVelUtils", entry_name + ": progress " + extract_zip_progress);
                            old_extract_zip_progress = extract_zip_progress;
                        }
                        Log.i("BeldaVelUtils", entry_name + ": complete");
                        os.close();
                        is.close();
                        // Set after each matching entry is copied and its streams are closed.
                        extract_zip_completed = true;

                        zipInputStream.closeEntry();
                    }
                    zipInputStream.close();
                    zipFile.close();

                    } catch (IOException e) {
                        // On an IOException, extract_zip_progress is -1 so that polling callers see
                        // the failure.
                        extract_zip_progress = -1;
                        e.printStackTrace();
                    }
            }
        };

        executor.execute(task);
    }

    public static String get_device_id() {
        // Returns the hardware serial string reported by the build properties.
        return Build.SERIAL;
    }

    public static String get_imei(Context context){
        // Stays empty when the identifier cannot be read.
        String imei = "";
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId throws SecurityException without phone-state permission. That exception is
        // swallowed, so the empty string is returned.
        try {
            imei = mngr.getDeviceId();
        }catch (SecurityException e){
        }
        return imei;
    }

    public static void make_app_front(Context context){
        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // REORDER_TO_FRONT moves an existing instance of the launch activity to the top of its
        // task instead of stacking a new one.
        LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(LaunchIntent);
    }

    // Registers a receiver for the intent "com.oculus.vrshell.intent.action.LAUNCH"
    // that brings the "kiosk only" version application to the front
    public static void kiosk_only_oculus_receiver_registration(final Context context) {
        Log.d("Unity-BeldaVel-Plugin","kiosk_only_oculus_receiver_registration: completed " );
        IntentFilter filter = new IntentFilter("com.oculus.vrshell.intent.action.LAUNCH");
        kiosk_only_oculus_intent_receiver receiver = new kiosk_only_oculus_intent_receiver();
        context.registerReceiver(receiver, filter);
    }

    public static class kiosk_only_oculus_intent_receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Unity-BeldaVel-Plugin","kiosk_only_oculus_intent_receiver: " + intent.getAction());
            // Targets a fixed package, not the context's own, so a launch broadcast brings that
            // separate app forward.
            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("co.beldavel.livepreviewgearvr.kiosk");
            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(LaunchIntent);
        }
    }
}
