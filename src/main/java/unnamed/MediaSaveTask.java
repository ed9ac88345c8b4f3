/*
 * Runnable with two modes chosen by the constructor used. Mode 0 copies a file from the inbox
 * media cache into shared storage and posts a result map to the main thread. It first checks that
 * the file lies inside the cache and is non-empty, applies a size limit, and settles the file name
 * and MIME type. Below API 29 it then copies into a directory on disk; from API 29 on it inserts a
 * pending MediaStore item, writes it and publishes it. The map holds ok plus either message, or
 * fileName and folder. Mode 1 forwards the stored fields to ProcessTextPlugin.a.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.text.ProcessTextPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

public final class MediaSaveTask implements Runnable {
    /**
     * Set to 0 by the export constructor and 1 by the ProcessTextPlugin one; run sends any value
     * other than 0 to the forwarding branch.
     */
    public final int kind;
    public final Object target;
    public final String filePath;
    public final boolean useLargeLimit;
    /**
     * In mode 1, displayName holds the MethodChannel.Result and callback holds the ResolveInfo,
     * which is why both fields are typed Object.
     */
    public final Object displayName;
    public final Object callback;

    public MediaSaveTask(Context context, String filePath, boolean useLargeLimit, String displayName, ResultSink resultCallback) {
        this.kind = 0;
        this.target = context;
        this.filePath = filePath;
        this.useLargeLimit = useLargeLimit;
        this.displayName = displayName;
        this.callback = resultCallback;
    }

    public MediaSaveTask(ProcessTextPlugin processTextPlugin, MethodChannel.Result result, ResolveInfo resolveInfo, String filePath, boolean useLargeLimit) {
        this.kind = 1;
        this.target = processTextPlugin;
        this.displayName = result;
        this.callback = resolveInfo;
        this.filePath = filePath;
        this.useLargeLimit = useLargeLimit;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Context context = (Context) this.target;
                String requestedName = (String) this.displayName;
                ResultSink resultCallback = (ResultSink) this.callback;
                boolean largeMedia = this.useLargeLimit;
                context.getClass();
                Map result;
                try {
                    File sourceFile = new File(StringUtils.trim(this.filePath).toString());
                    // Only files inside the inbox media cache may be exported
                    boolean startsWith = false;
                    try {
                        // Both sides are canonical, which resolves .. segments and symbolic links.
                        // The cache path also ends with a separator, so neither
                        // pm_inbox_media_cache2/x nor pm_inbox_media_cache/../other passes the
                        // prefix test.
                        String cachePath = new File(context.getCacheDir(), "pm_inbox_media_cache").getCanonicalPath() + File.separator;
                        String canonicalPath = sourceFile.getCanonicalPath();
                        canonicalPath.getClass();
                        startsWith = StringPrefixUtils.startsWith(canonicalPath, cachePath, false);
                    } catch (Throwable ignored) {
                    }

                    // A failed canonicalization leaves startsWith false, so it lands here like a
                    // path outside the cache; directories, missing files and empty files are
                    // refused too.
                    if (!startsWith || !sourceFile.isFile() || sourceFile.length() <= 0L) {
                        FileTypeEntry[] entries = new FileTypeEntry[2];
                        entries[0] = new FileTypeEntry("ok", Boolean.FALSE);
                        entries[1] = new FileTypeEntry("message", "Cached media file unavailable.");
                        result = MapUtils.mapOf(entries);
                    } else {
                        // 52428800 bytes is 50 MiB; useLargeLimit raises the limit to 250 MiB
                        // (262144000), which still fits in an int. A 60 MiB file, for example, is
                        // refused unless useLargeLimit is set.
                        long limit = 52428800L;
                        if (largeMedia) {
                            limit = 250 * 1024 * 1024;
                        }
                        // A file exactly at the limit still passes; only strictly larger files are
                        // refused.
                        if (sourceFile.length() > limit) {
                            FileTypeEntry[] entries = new FileTypeEntry[2];
                            entries[0] = new FileTypeEntry("ok", Boolean.FALSE);
                            entries[1] = new FileTypeEntry("message", "File exceeds maximum download size limit.");
                            result = MapUtils.mapOf(entries);
                        } else {
                            String trimmedName;
                            if (requestedName != null) {
                                trimmedName = StringUtils.trim(requestedName).toString();
                            } else {
                                trimmedName = null;
                            }
                            // A null or empty requested name falls back to the source file's own
                            // name; for example, null with a source named clip_1.mp4 gives
                            // clip_1.mp4.
                            if (trimmedName == null || trimmedName.length() == 0) {
                                trimmedName = null;
                            }
                            String name;
                            if (trimmedName != null) {
                                name = trimmedName;
                            } else {
                                name = sourceFile.getName();
                            }
                            name.getClass();
                            // resolveFileInfo returns a pair: first is the file name to write,
                            // second is the MIME type recorded with it.
                            FileTypeEntry fileTypeEntry = MediaDownloadUtils.resolveFileInfo(name, "", largeMedia);
                            String fileName = (String) fileTypeEntry.first;
                            String mimeType = (String) fileTypeEntry.second;
                            boolean isVideo;
                            // useLargeLimit alone forces the video path; otherwise the MIME type
                            // must start with video/.
                            if (largeMedia || StringPrefixUtils.startsWith(mimeType, "video/", false)) {
                                isVideo = true;
                            } else {
                                isVideo = false;
                            }
                            // This is the folder label reported to the caller for pictures; the
                            // branches below swap in a movies or downloads label where needed.
                            String folder = "Pictures/TelleRio";
                            // Below API 29 the file is written straight to disk; from 29 on it
                            // goes through MediaStore with a relative path.
                            if (Build.VERSION.SDK_INT < 29) {
                                boolean hasWritePermission;
                                // A result of 0 is PackageManager.PERMISSION_GRANTED.
                                if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                                    hasWritePermission = true;
                                } else {
                                    hasWritePermission = false;
                                }
                                File directory;
                                // With the permission, the copy goes to a public Movies or
                                // Pictures subfolder. Without it, the copy goes to the app's
                                // external Downloads folder, or to its internal files folder when
                                // getExternalFilesDir returns null because external storage is
                                // unavailable.
                                if (hasWritePermission) {
                                    String publicDirectory;
                                    if (isVideo) {
                                        publicDirectory = Environment.DIRECTORY_MOVIES;
                                    } else {
                                        publicDirectory = Environment.DIRECTORY_PICTURES;
                                    }
                                    directory = new File(Environment.getExternalStoragePublicDirectory(publicDirectory), "TelleRio");
                                } else {
                                    File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                    File baseDirectory = externalFilesDir;
                                    if (externalFilesDir == null) {
                                        baseDirectory = context.getFilesDir();
                                    }
                                    directory = new File(baseDirectory, "TelleRio");
                                }
                                // If mkdirs cannot create the directory, opening the output stream
                                // below throws, and the outer catch turns that into a failure map.
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }
                                File targetFile = new File(directory, fileName);
                                // On a name clash, a new name is built from StringUtils.baseName,
                                // the current time in milliseconds and the extension, with mp4 or
                                // jpg passed as the fallback extension argument, so the same-named
                                // earlier file is left in place.
                                if (targetFile.exists()) {
                                    String baseName = StringUtils.baseName(fileName, fileName);
                                    String extension = StringUtils.substringAfterLast(fileName, '.', isVideo ? "mp4" : "jpg");
                                    targetFile = new File(directory, baseName + "_" + System.currentTimeMillis() + "." + extension);
                                }
                                // On error, each stream is closed through Closeables.closeFinally
                                // with the pending error before the error is rethrown; after
                                // success both are closed normally. Any rethrow reaches the outer
                                // catch and becomes an ok=false map.
                                FileInputStream inputStream = new FileInputStream(sourceFile);
                                try {
                                    FileOutputStream outputStream = new FileOutputStream(targetFile);
                                    try {
                                        Hashing.copyTo(inputStream, outputStream, 16384);
                                        outputStream.flush();
                                    } catch (Throwable copyError) {
                                        Closeables.closeFinally(outputStream, copyError);
                                        throw copyError;
                                    }
                                    outputStream.close();
                                } catch (Throwable writeError) {
                                    Closeables.closeFinally(inputStream, writeError);
                                    throw writeError;
                                }
                                inputStream.close();
                                // Only public-folder copies are handed to the media scanner; the
                                // app-private copy is not scanned.
                                if (hasWritePermission) {
                                    MediaScannerConnection.scanFile(context, new String[]{targetFile.getAbsolutePath()}, new String[]{mimeType}, null);
                                }
                                if (hasWritePermission) {
                                    if (isVideo) {
                                        folder = "Movies/TelleRio";
                                    }
                                } else {
                                    folder = "Downloads/TelleRio";
                                }
                                FileTypeEntry[] entries = new FileTypeEntry[3];
                                entries[0] = new FileTypeEntry("ok", Boolean.TRUE);
                                // Reports the name actually written, which may carry the timestamp
                                // suffix.
                                entries[1] = new FileTypeEntry("fileName", targetFile.getName());
                                entries[2] = new FileTypeEntry("folder", folder);
                                result = MapUtils.mapOf(entries);
                            } else {
                                // The item is inserted with is_pending 1, which keeps it hidden
                                // from other apps until the content is written and the flag is
                                // cleared below.
                                ContentResolver contentResolver = context.getContentResolver();
                                Uri collectionUri;
                                if (isVideo) {
                                    collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                } else {
                                    collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                }
                                String relativePath;
                                if (isVideo) {
                                    relativePath = Environment.DIRECTORY_MOVIES + File.separator + "TelleRio";
                                } else {
                                    relativePath = Environment.DIRECTORY_PICTURES + File.separator + "TelleRio";
                                }
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_display_name", fileName);
                                contentValues.put("mime_type", mimeType);
                                contentValues.put("relative_path", relativePath);
                                contentValues.put("is_pending", Integer.valueOf(1));
                                Uri itemUri = contentResolver.insert(collectionUri, contentValues);
                                // A null insert leaves nothing to clean up, so the failure is
                                // reported directly.
                                if (itemUri == null) {
                                    FileTypeEntry[] entries = new FileTypeEntry[2];
                                    entries[0] = new FileTypeEntry("ok", Boolean.FALSE);
                                    entries[1] = new FileTypeEntry("message", "Could not create media file in Gallery.");
                                    result = MapUtils.mapOf(entries);
                                } else {
                                    try {
                                        // openOutputStream may return null; throwing here routes
                                        // that case into the catch that deletes the pending item.
                                        OutputStream outputStream = contentResolver.openOutputStream(itemUri);
                                        if (outputStream == null) {
                                            throw new IllegalStateException("Unable to open gallery output stream.");
                                        }
                                        // The input stream is closed first, inside, and then the
                                        // output stream, each through closeFinally on error.
                                        try {
                                            FileInputStream inputStream = new FileInputStream(sourceFile);
                                            try {
                                                Hashing.copyTo(inputStream, outputStream, 16384);
                                                outputStream.flush();
                                            } catch (Throwable copyError) {
                                                Closeables.closeFinally(inputStream, copyError);
                                                throw copyError;
                                            }
                                            inputStream.close();
                                        } catch (Throwable writeError) {
                                            Closeables.closeFinally(outputStream, writeError);
                                            throw writeError;
                                        }
                                        outputStream.close();
                                        // Publish the item once its content is written
                                        contentValues.clear();
                                        // After the clear, the update sends only is_pending 0,
                                        // which publishes the item without rewriting its name,
                                        // type or path.
                                        contentValues.put("is_pending", Integer.valueOf(0));
                                        contentResolver.update(itemUri, contentValues, null, null);
                                        String galleryFolder;
                                        if (isVideo) {
                                            galleryFolder = "Movies/TelleRio";
                                        } else {
                                            galleryFolder = "Pictures/TelleRio";
                                        }
                                        FileTypeEntry[] entries = new FileTypeEntry[3];
                                        entries[0] = new FileTypeEntry("ok", Boolean.TRUE);
                                        // Reports the resolved fileName that was given to
                                        // MediaStore as the display name.
                                        entries[1] = new FileTypeEntry("fileName", fileName);
                                        entries[2] = new FileTypeEntry("folder", galleryFolder);
                                        result = MapUtils.mapOf(entries);
                                    } catch (Throwable galleryError) {
                                        // Drop the unfinished gallery entry
                                        try {
                                            // A failed delete is ignored, so the original error
                                            // message is still the one reported.
                                            contentResolver.delete(itemUri, null, null);
                                        } catch (Throwable ignored) {
                                        }
                                        // Falls back to a fixed message when the exception carries
                                        // none.
                                        String message = galleryError.getMessage();
                                        if (message == null) {
                                            message = "Failed saving file to Gallery.";
                                        }
                                        result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", message));
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable error) {
                    // Catches anything thrown during validation, naming or the pre-29 copy, with
                    // the same fallback when the message is null.
                    String message = error.getMessage();
                    if (message == null) {
                        message = "Failed saving cached media.";
                    }
                    result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", message));
                }

                // Every path through the try, success or failure, reaches this single post, so the
                // callback gets its result on the main thread once per run.
                MediaDownloadUtils.MAIN_HANDLER.post(new MainThreadResult(resultCallback, result, 2));
                return;
            }
            default:
                // Passes target, displayName (the Result), callback (the ResolveInfo), filePath
                // and useLargeLimit, in that order.
                ProcessTextPlugin.a((ProcessTextPlugin) this.target, (MethodChannel.Result) this.displayName, (ResolveInfo) this.callback, this.filePath, this.useLargeLimit);
                return;
        }
    }
}
