/*
 * Receives documents and links sent by other apps and passes them on. Each incoming intent, at
 * launch or later, runs through onNewIntent. A VIEW link whose scheme is in allowedSchemes goes to
 * the bridge as an "open" call, or waits in pendingUrl until onCreate builds the bridge. A content
 * or file URI gets a mime type and is handed to a MainActivityTask on a new thread. File picking
 * and permission requests each store one callback and answer it when their request code comes
 * back.
 */
package org.jalriro.bureau.uemi_bureau_mobile_app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import unnamed.BaseActivity;
import unnamed.Bridge;
import unnamed.Callback;
import unnamed.CloseHelpers;
import unnamed.CoreUtils;
import unnamed.MainActivityTask;
import unnamed.StringHelpers;

public final class MainActivity
extends BaseActivity {
    public static final int NONE = 0;
    /**
     * The request codes tag the picker and permission requests, so the result handlers can ignore
     * answers meant for other requests.
     */
    public final int filePickerRequestCode;
    public final int permissionRequestCode;
    public final Set<String> allowedSchemes;
    public final Set<String> allowedExtensions;
    /**
     * 314572800 bytes is 300 × 1024 × 1024, that is 300 MiB.
     */
    public final long maxFileSize;
    public final ArrayList<String> pendingUris;
    /**
     * Bound to the main looper, so code on other threads can post work to the UI thread through
     * it.
     */
    public final Handler mainHandler;
    public Bridge bridge;
    public Bridge secondaryBridge;
    public boolean handled;
    public String pendingUrl;
    /**
     * Each pending callback holds one request at a time, and its result handler clears it after
     * use.
     */
    public Callback pendingFilePicker;
    public Callback pendingPermissionCallback;

    public MainActivity() {
        this.filePickerRequestCode = 7421;
        this.permissionRequestCode = 7422;
        this.allowedSchemes = CoreUtils.setOf(new String[]{"uemi-bureau", "uemi-docs", "uemi-tableur", "uemi-slide", "uemi-pdf"});
        this.allowedExtensions = CoreUtils.setOf(new String[]{"docx", "docm", "dotx", "dotm", "doc", "odt", "rtf", "txt", "md", "html", "htm", "uemi", "xlsx", "xlsm", "xls", "csv", "tsv", "ods", "pptx", "ppsx", "potx", "pdf"});
        this.maxFileSize = 314572800L;
        this.pendingUris = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent takes the same path as a later one, so an early link waits in pendingUrl.
        this.onNewIntent(this.getIntent());
        // Built only after the launch intent has been read, so a link from that intent is replayed
        // here from pendingUrl.
        this.bridge = new Bridge();
        if (this.pendingUrl != null) {
            this.bridge.call("open", this.pendingUrl, null);
            this.pendingUrl = null;
        }
        for (String uri : this.pendingUris) {
            this.bridge.call("open", uri, null);
        }
        this.pendingUris.clear();
    }

    /**
     * Starts the system picker; onActivityResult answers the callback.
     */
    public final void pickFiles(Callback callback) {
        // A second call before the result arrives replaces the stored callback, so the first
        // callback is never answered.
        this.pendingFilePicker = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        this.startActivityForResult(intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), this.filePickerRequestCode);
    }

    /**
     * Asks for the permissions; onRequestPermissionsResult answers the callback.
     */
    public final void requestPermissions(String[] permissions, Callback callback) {
        this.pendingPermissionCallback = callback;
        this.requestPermissions(permissions, this.permissionRequestCode);
    }

    /**
     * Returns the content or file URI carried by a VIEW or SEND intent, or null.
     */
    public static Uri getIntentUri(Intent intent) {
        if (intent != null) {
            Uri uri = null;
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "android.intent.action.SEND": {
                        // SEND carries its document in EXTRA_STREAM, and an extra that is not a
                        // Uri counts as no URI.
                        Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                        uri = parcelableExtra instanceof Uri ? (Uri)parcelableExtra : null;
                        break;
                    }
                    case "android.intent.action.VIEW": {
                        uri = intent.getData();
                        break;
                    }
                }
            }
            // Only content and file URIs pass, so a VIEW carrying an https or uemi-docs link
            // returns null here and is left to getViewUrl.
            if (uri != null && (CoreUtils.areEqual(uri.getScheme(), "content") || CoreUtils.areEqual(uri.getScheme(), "file"))) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Builds a file name from the provider's display name, else the last path segment, else
     * "document". It then strips any directory part, replaces forbidden characters with
     * underscores, caps the name at 120 characters and adds an extension from the mime type when
     * the name has no dot. For example, "a/b:c" with application/pdf becomes "b_c.pdf".
     */
    public final String resolveFileName(Uri uri, String mimeType) {
        String name = null;
        if (CoreUtils.areEqual(uri.getScheme(), "content")) {
            try {
                Cursor cursor = this.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(0);
                        }
                    }
                    catch (Throwable readError) {
                        // A read error closes the cursor before it is rethrown, and the outer
                        // catch then swallows any Exception, which leaves name null.
                        CloseHelpers.closeFinally(cursor, readError);
                        throw readError;
                    }
                    cursor.close();
                }
            }
            catch (Exception ignored) {
                // the display name is optional; fall back to the path below
            }
        }
        String fileName = "document";
        if (name == null) {
            name = uri.getLastPathSegment();
            if (name == null) {
                name = "document";
            }
        }
        int slash = name.lastIndexOf('/');
        if (slash != -1) {
            name = name.substring(slash + 1);
        }
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
        // the control characters 0x00 to 0x1f each become an underscore.
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");
        String sanitized = pattern.matcher(name).replaceAll("_");
        String truncated = sanitized.substring(0, Math.min(sanitized.length(), 120));
        // If the cleaned name is blank, fileName keeps "document".
        if (!StringHelpers.isBlank(truncated)) {
            fileName = truncated;
        }
        if (fileName.indexOf('.') < 0) {
            // A null mime type is looked up as an empty string, which yields no extension, so the
            // name stays without one.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType == null ? "" : mimeType);
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }
        return fileName;
    }

    /**
     * Returns the link only for a VIEW intent whose scheme is in allowedSchemes. Content and file
     * URIs return null here and are handled by handleIncomingIntent instead.
     */
    public final String getViewUrl(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null && CoreUtils.areEqual(intent.getAction(), "android.intent.action.VIEW") && CollectionsKt.contains(this.allowedSchemes, uri.getScheme())) {
                return uri.toString();
            }
        }
        return null;
    }

    public final void handleIncomingIntent(Intent intent) {
        Uri uri = MainActivity.getIntentUri(intent);
        if (uri == null) {
            return;
        }
        // The intent's declared type is used first, and the content resolver is asked only when
        // the intent gives none; the resolver may also return null.
        String mimeType = intent != null ? intent.getType() : null;
        if (mimeType == null) {
            mimeType = this.getContentResolver().getType(uri);
        }
        // Each accepted intent gets a fresh thread, so the document work does not run on the
        // calling main thread.
        new Thread(new MainActivityTask(this, uri, mimeType, 0)).start();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != this.filePickerRequestCode) {
            return;
        }
        ArrayList<String> uris = new ArrayList<>();
        // A cancelled pick still invokes the callback, with an empty list.
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                // Multiple selections arrive in ClipData. getData is read only when ClipData gave
                // nothing, which covers a single pick.
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int index = 0; index < itemCount; index++) {
                        uris.add(clipData.getItemAt(index).getUri().toString());
                    }
                }
            }
            if (uris.isEmpty() && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    uris.add(data.toString());
                }
            }
        }
        Callback callback = this.pendingFilePicker;
        if (callback != null) {
            // drop duplicates while keeping the selection order
            callback.invoke(CollectionsKt.toList(new LinkedHashSet<>(uris)));
        }
        // Cleared even when it was already null, so a later result finds no stale callback.
        this.pendingFilePicker = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = this.getViewUrl(intent);
        if (url != null) {
            Bridge bridge = this.bridge;
            if (bridge != null) {
                bridge.call("open", url, null);
            } else {
                this.pendingUrl = url;
            }
        }
        // Runs for every intent alongside the link check, because the two accept disjoint URI
        // schemes.
        this.handleIncomingIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != this.permissionRequestCode) {
            return;
        }
        Callback callback = this.pendingPermissionCallback;
        if (callback != null) {
            // granted only when at least one result exists and all are granted
            boolean granted = grantResults.length != 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            callback.invoke(granted);
        }
        this.pendingPermissionCallback = null;
    }
}
