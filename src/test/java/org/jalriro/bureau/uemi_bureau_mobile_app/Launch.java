package org.jalriro.bureau.uemi_bureau_mobile_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: opens -Dopen= in MainActivity as Android would (shared with -Dsend=true) and prints
 * the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // -Dopen= is required; without it open is null and the next line throws.
        String open = System.getProperty("open");
        // Anything without "://" is taken as a local path and made absolute.
        Uri uri = open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
        // Boolean.getBoolean is true only for the text "true", ignoring case.
        Intent intent = Boolean.getBoolean("send")
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW, uri);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // One line is expected: the bridge's open or the task's refusal.
        awaitLogs(1);
    }

    /**
     * Runs the main looper until the bridge and the task have logged count lines, a few seconds
     * at most.
     */
    static void awaitLogs(int count) throws InterruptedException {
        // At most 50 rounds of 100 ms; on timeout it returns without failing.
        for (int wait = 0; wait < 50; wait++) {
            // Idling runs step-1 tasks posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("Bridge").size() + ShadowLog.getLogsForTag("MainActivityTask").size() >= count) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
