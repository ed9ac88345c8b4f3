/*
 * Runs off the main thread and answers a PDF export request exactly once. It first checks that the
 * source is a file inside the PDF cache. From API 29 it copies through a MediaStore Downloads
 * entry that is inserted, written and then published. On older platforms it writes a file
 * directly. Any throwable from either branch reaches the outer catch and becomes an "ok" false
 * map, so the callback always gets one map through ResultPoster on PdfCacheUtils.mainHandler. The
 * kind field is stored but run never reads it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Copies a PDF from the note_pdfs cache into Downloads/TelleRio (through MediaStore from API 29),
 * named by PdfCacheUtils.sanitizeFileName. Posts one map to the main handler: "ok" with
 * "fileName" and "folder", or "ok" false and a "message".
 */
public final class PdfSaveTask implements Runnable {
    public final Context context;
    public final String filePath;
    public final String fileName;
    public final ResultSink callback;
    public final int kind;

    public PdfSaveTask(Context context, String filePath, String fileName, ResultSink callback, int kind) {
        this.context = context;
        this.filePath = filePath;
        this.fileName = fileName;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Context context = this.context;
        // Every path below assigns result before the single post at the end.
        Map result;
        try {
            // MainActivity has trimmed the path and answered a blank one itself.
            File source = new File(this.filePath);
            // isInsideCacheDir is checked before isFile, so a path outside the cache is refused
            // whether or not it exists.
            if (!PdfCacheUtils.isInsideCacheDir(context, source) || !source.isFile()) {
                // Only files inside the PDF cache may be exported.
                result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "Cached PDF file not found."));
            } else {
                // The sanitized name is used both as the MediaStore display name and as the direct
                // file name.
                String name = PdfCacheUtils.sanitizeFileName(this.fileName);
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("_display_name", name);
                    values.put("mime_type", "application/pdf");
                    values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + File.separator + "TelleRio");
                    // Hidden from other apps until the copy is complete.
                    values.put("is_pending", Integer.valueOf(1));
                    // A null uri means no entry was created; this is answered as a failure without
                    // throwing, so there is nothing to delete.
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "Could not create PDF file in Downloads."));
                    } else {
                        try {
                            // The output stream is closed before is_pending is cleared, so the
                            // entry is published only after all bytes are written.
                            try (OutputStream output = resolver.openOutputStream(uri)) {
                                if (output == null) {
                                    throw new IllegalStateException("Unable to open Downloads output stream.");
                                }
                                try (InputStream input = new FileInputStream(source)) {
                                    Hashing.copyTo(input, output, 16384);
                                    output.flush();
                                }
                            }
                            // Clearing values makes the update send only is_pending, not the name,
                            // type and path again.
                            values.clear();
                            values.put("is_pending", Integer.valueOf(0));
                            resolver.update(uri, values, null, null);
                        } catch (Throwable error) {
                            // A failed copy leaves no pending entry behind.
                            try {
                                resolver.delete(uri, null, null);
                            } catch (Throwable ignored) {
                            }
                            // Rethrown so the outer catch builds the failure map from this error's
                            // message.
                            throw error;
                        }
                        result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.TRUE), new FileTypeEntry("fileName", name),
                                new FileTypeEntry("folder", "Downloads/TelleRio"));
                    }
                } else {
                    // Before API 29: the public Downloads folder with the storage permission, else
                    // the app's own storage, as the document download does.
                    boolean hasStoragePermission = context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
                    File baseDir;
                    if (hasStoragePermission) {
                        baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TelleRio");
                    } else {
                        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        // When getExternalFilesDir returns null, the app's internal files
                        // directory is used instead.
                        baseDir = new File(externalFilesDir != null ? externalFilesDir : context.getFilesDir(), "TelleRio");
                    }
                    if (!baseDir.exists()) {
                        // The result of mkdirs is ignored; if the folder cannot be made, opening
                        // the output stream fails and the catch below reports it.
                        baseDir.mkdirs();
                    }
                    // Existing files are never overwritten: "Notes.pdf" becomes "Notes_<millis>.pdf".
                    File target = new File(baseDir, name);
                    if (target.exists()) {
                        target = new File(baseDir, StringUtils.removeSuffix(name, ".pdf") + "_" + System.currentTimeMillis() + ".pdf");
                    }
                    try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
                        Hashing.copyTo(input, output, 16384);
                        output.flush();
                    } catch (Throwable error) {
                        try {
                            // Removes a partly written target so no truncated PDF is left in the
                            // folder.
                            target.delete();
                        } catch (Throwable ignored) {
                        }
                        throw error;
                    }
                    if (hasStoragePermission) {
                        // Only the public folder is scanned, so the file shows up in other apps;
                        // the app's own storage is not scanned.
                        MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{"application/pdf"}, null);
                    }
                    // The reported fileName is the target's actual name, which may be the
                    // timestamped one.
                    result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.TRUE), new FileTypeEntry("fileName", target.getName()),
                            new FileTypeEntry("folder", "Downloads/TelleRio"));
                }
            }
        } catch (Throwable error) {
            // A throwable with a null message falls back to the fixed text.
            String message = error.getMessage();
            result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE),
                    new FileTypeEntry("message", message != null ? message : "Failed saving PDF to Downloads."));
        }
        PdfCacheUtils.mainHandler.post(new ResultPoster(this.callback, result, 0));
    }
}
