/*
 * Robolectric tests that drive MainActivity through intents, its file picker and its permission
 * requests. They check the results in the log and on disk. The Bridge stub logs each call under
 * its own tag, so that log shows what reached the document UI. The document tests wait on
 * Launch.awaitLogs, because copies finish on a separate path and only then post to the main
 * looper.
 */
package org.jalriro.bureau.uemi_bureau_mobile_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds the plain open-with intent that Android sends for a link or file.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Returns only the message text of each Bridge line, in call order.
     */
    private static List<String> bridgeLog() {
        return ShadowLog.getLogsForTag("Bridge").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void linksReachTheBridge() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view("uemi-docs://report/42")).setup();
        controller.newIntent(view("uemi-pdf://b"));
        controller.newIntent(view("https://example.com/c"));
        // Only the first two links reach the bridge, while the https link is expected to be
        // dropped.
        assertEquals(List.of("open uemi-docs://report/42", "open uemi-pdf://b"), bridgeLog());
        // The manifest routes the app's links to the activity.
        MainActivity activity = controller.get();
        // resolveActivity matches against the manifest's intent filters, so this checks that a
        // third scheme is routed here too.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(view("uemi-slide:x"), 0).activityInfo.name);
    }

    @Test
    public void documentsAreCopiedAndOpened() throws Exception {
        // Four bytes used as the content of every document in this test.
        byte[] pdf = {37, 80, 68, 70};
        Uri report = Uri.parse("content://docs/report.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(report, new ByteArrayInputStream(pdf));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, report)).setup();
        // Waits until the shared report has been copied and its bridge line has been logged.
        Launch.awaitLogs(1);
        File files = controller.get().getFilesDir();
        for (String name : new String[]{"notes.txt", "tool.exe"}) {
            // Sources are written next to the files directory, not inside it, so each copy does
            // not overwrite its own source.
            File source = new File(files.getParentFile(), name);
            Files.write(source.toPath(), pdf);
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(source)));
        }
        // Three lines are expected: open lines for the report and the notes, and a refusal warning
        // for the exe.
        Launch.awaitLogs(3);
        assertArrayEquals(pdf, Files.readAllBytes(new File(files, "report.pdf").toPath()));
        assertArrayEquals(pdf, Files.readAllBytes(new File(files, "notes.txt").toPath()));
        // An exe extension is expected to be refused before any file is created.
        assertFalse(new File(files, "tool.exe").exists());
        assertEquals(List.of("open " + Uri.fromFile(new File(files, "report.pdf")), "open " + Uri.fromFile(new File(files, "notes.txt"))), bridgeLog());
    }

    @Test
    public void fileNamesAreCleaned() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Expects the escaped "?" to be decoded and both it and ":" to become underscores.
        assertEquals("a_b_.txt", activity.resolveFileName(Uri.parse("file:///tmp/a:b%3F.txt"), null));
        // With no extension in the path, the MIME type supplies ".pdf".
        assertEquals("report.pdf", activity.resolveFileName(Uri.parse("file:///tmp/report"), "application/pdf"));
        // A name that decodes to blanks falls back to "document".
        assertEquals("document", activity.resolveFileName(Uri.parse("file:///tmp/%20%20"), null));
    }

    @Test
    public void pickedFilesReachTheCallback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        activity.pickFiles(answers::add);
        // The picker must start as ACTION_OPEN_DOCUMENT under the activity's own picker request
        // code.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(activity.filePickerRequestCode, started.requestCode);
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://a"));
        clip.addItem(new ClipData.Item(Uri.parse("content://b")));
        // Adds a duplicate URI so the expected answer shows that repeats are removed.
        clip.addItem(new ClipData.Item(Uri.parse("content://a")));
        Intent result = new Intent();
        result.setClipData(clip);
        // A result for another request leaves the callback waiting.
        activity.onActivityResult(activity.permissionRequestCode, Activity.RESULT_OK, result);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        activity.pickFiles(answers::add);
        // A second pick that is cancelled with no data is expected to answer with an empty list.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(List.of("content://a", "content://b"), List.of()), answers);
    }

    @Test
    public void permissionsAreGrantedOnlyWhenAllAre() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // 0 and -1 are Android's granted and denied codes. Both granted gives true, one denial
        // gives false, and an empty result array also gives false.
        for (int[] results : new int[][]{{0, 0}, {0, -1}, {}}) {
            activity.requestPermissions(permissions, answers::add);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
        }
        // Each request answers once, in the order the requests were made.
        assertEquals(List.of(true, false, false), answers);
    }
}
