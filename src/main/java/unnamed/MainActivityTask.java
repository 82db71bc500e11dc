/*
 * Runs twice to bring an outside document into the app. Step 0 picks a file name through the
 * activity and refuses any extension outside its allowed set. It then streams the content into the
 * app's files directory, capped at the activity's size limit, and deletes the file on any failure.
 * On success it posts a step 1 copy of itself to the main handler with a file URI. Step 1 sends
 * that URI to the bridge, or queues it in the activity's pending list while no bridge exists.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.jalriro.bureau.uemi_bureau_mobile_app.MainActivity;

/**
 * Step 0 copies an incoming document into the app's files off the main thread; step 1, on the
 * main thread, hands the copy to the document UI.
 */
public final class MainActivityTask
implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String mimeType;
    public final int step;

    public MainActivityTask(MainActivity activity, Uri uri, String mimeType, int step) {
        this.activity = activity;
        this.uri = uri;
        this.mimeType = mimeType;
        this.step = step;
    }

    @Override
    public void run() {
        // Any step other than 1 takes the copy path below.
        if (this.step == 1) {
            Bridge bridge = this.activity.bridge;
            if (bridge != null) {
                bridge.call("open", this.uri.toString(), null);
            } else {
                this.activity.pendingUris.add(this.uri.toString());
            }
            return;
        }
        String name = this.activity.resolveFileName(this.uri, this.mimeType);
        // Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf". A name with
        // no dot yields the whole name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!this.activity.allowedExtensions.contains(extension)) {
            Log.w("MainActivityTask", "refused " + name + ": extension not allowed");
            return;
        }
        File file = new File(this.activity.getFilesDir(), name);
        try (InputStream input = this.activity.getContentResolver().openInputStream(this.uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long size = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The size is checked before writing, so the first buffer that crosses the limit
                // is never written.
                size += read;
                if (size > this.activity.maxFileSize) {
                    throw new IOException("larger than " + this.activity.maxFileSize + " bytes");
                }
                output.write(buffer, 0, read);
            }
        }
        catch (Exception error) {
            // A partial copy is never opened.
            file.delete();
            Log.w("MainActivityTask", "refused " + name + ": " + error);
            return;
        }
        // The step 1 task carries no MIME type because it only forwards the URI.
        this.activity.mainHandler.post(new MainActivityTask(this.activity, Uri.fromFile(file), null, 1));
    }
}
