/*
 * Shuts the app down once a fixed moment has passed. The hex timestamp is parsed and compared with
 * the clock at startup, or on demand through inform. When the time is past, or on any error,
 * appExpired shows a toast and kills the process one second later.
 */
package com.norteren.lock;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class LockedApp extends Application {
    // timestamp in milliseconds since epoch in hex notation
    // 0 means no expiration
    private static String hex = "0000000000000000"; 

    @Override public void onCreate() {
        super.onCreate();

        // Passing false means a still-valid app shows no countdown at startup.
        checkExpiration(this, false);
    }

    public static void inform(Context ctx) {
        checkExpiration(ctx, true);
    }

    public static void checkExpiration(Context ctx, boolean inform) {
        try {
            long time = System.currentTimeMillis();
            // This parses the value as base 16. A value above Long.MAX_VALUE throws and is caught
            // below, so it counts as expired.
            long exp = Long.parseLong(hex, 16);
            if (exp != 0) {
                    if (time > exp)
                        appExpired(ctx);
                    else if (inform) {
                        // Integer division truncates, so 150000 ms left gives 2 minutes.
                        long min = (exp - time) / 60000;
                        if (min > 60)
                            appExpired(ctx);
                        else
                            Toast.makeText(ctx, "This app will expire in " + min + " minutes", Toast.LENGTH_LONG).show();
                    }
            }
        }
        catch (Throwable th) {  //Throw -> fail
            Log.e("LockedApp", "error", th);
            appExpired(ctx);
        }
    }

    private static void appExpired(Context ctx) {
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {@Override public void run() {
            Toast.makeText(ctx, "App has expired", Toast.LENGTH_LONG).show();
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }}, 1000);
    }
}
