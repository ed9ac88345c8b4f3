package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

public final class MediaDownloadTask implements Runnable {
    public final Context context;
    public final String url;
    public final String fallbackName;
    public final String userAgent;
    public final boolean isVideo;
    /**
     * Receives the result map only through the post at the end of run; run never calls it
     * directly.
     */
    public final ResultSink callback;

    public MediaDownloadTask(Context context, String url, String userAgent, boolean isVideo, String fallbackName, ResultSink callback) {
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
        this.isVideo = isVideo;
        this.fallbackName = fallbackName;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Every branch, including the catch, assigns result, so the post after the finally block
        // always has a map to deliver.
        Map result;
        HttpURLConnection connection = null;
        try {
            // Only the rewritten URL is used to connect; the original url is still what
            // resolveFileName sees when the name is chosen.
            String sanitizedUrl = MediaDownloadUtils.buildDownloadUrl(context, url);
            connection = MediaDownloadUtils.openDownloadConnection(context, sanitizedUrl, userAgent);
            int responseCode = connection.getResponseCode();
            // Any status outside 200..299 stops here without reading the body, e.g. 404 gives
            // "Download failed (HTTP 404).".
            if (responseCode < 200 || responseCode >= 300) {
                result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "Download failed (HTTP " + responseCode + ")."));
            } else {
                String contentTypeHeader = connection.getContentType();
                // A missing header becomes "" so the string calls below never see null; an empty
                // type is not text and carries on to the size check.
                if (contentTypeHeader == null) {
                    contentTypeHeader = "";
                }
                String contentType = StringUtils.trim(StringUtils.substringBeforeSeparator(contentTypeHeader)).toString();
                // Lowercasing with Locale.ROOT keeps the text comparisons independent of the
                // device language.
                String normalized = contentType.toLowerCase(Locale.ROOT);
                // Text responses are error or login pages rather than media.
                boolean isText = StringPrefixUtils.startsWith(normalized, "text/", false) || normalized.equals("application/json") || normalized.equals("application/xml") || normalized.equals("application/xhtml+xml");
                if (isText) {
                    result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "Unable to download file (access denied)."));
                } else {
                    // getContentLengthLong returns -1 when the length is unknown, so the check
                    // below passes and only the byte count while streaming enforces the limit.
                    long declaredSize = connection.getContentLengthLong();
                    // The limit is 250 MiB (262,144,000 bytes) for video and 50 MiB (52,428,800
                    // bytes) otherwise; both fit in int before widening to long.
                    long maxBytes = isVideo ? 250 * 1024 * 1024 : 50 * 1024 * 1024;
                    if (declaredSize > maxBytes) {
                        result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "File exceeds maximum download size limit."));
                    } else {
                        String headerDisposition = connection.getHeaderField("Content-Disposition");
                        String fileNameRaw = MediaDownloadUtils.resolveFileName(url, fallbackName, headerDisposition);
                        // resolveFileInfo returns a pair: first is the file name, second is the
                        // MIME type, both read as Strings below.
                        FileTypeEntry fileInfo = MediaDownloadUtils.resolveFileInfo(fileNameRaw, normalized, isVideo);
                        String fileName = (String) fileInfo.first;
                        String mimeType = (String) fileInfo.second;
                        // A download counts as video if the caller asked for video or the resolved
                        // MIME says video. The MIME is then forced into the matching family, e.g.
                        // isVideo with "application/octet-stream" becomes video/mp4, and a
                        // non-video "application/pdf" becomes image/jpeg.
                        boolean video = isVideo || StringPrefixUtils.startsWith(mimeType, "video/", false);
                        if (video && !StringPrefixUtils.startsWith(mimeType, "video/", false)) {
                            mimeType = "video/mp4";
                        } else if (!video && !StringPrefixUtils.startsWith(mimeType, "image/", false)) {
                            mimeType = "image/jpeg";
                        }
                        String extension = (String) MediaDownloadUtils.MIME_TO_EXTENSION.get(mimeType);
                        if (extension == null) {
                            // MIME types without an entry in MIME_TO_EXTENSION fall back to mp4 or
                            // jpg by kind.
                            extension = video ? "mp4" : "jpg";
                        }
                        // Yields the lowercase text after the last dot, or "" when the name has no
                        // dot.
                        String providedExtension = StringUtils.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
                        // Replace the extension when it does not match the resolved MIME type.
                        if (!Closeables.areEqual(MediaDownloadUtils.EXTENSION_TO_MIME.get(providedExtension), mimeType)) {
                            String rawBase = StringUtils.substringBeforeLast(fileName, fileName);
                            String base = StringUtils.trimEnd(rawBase, '.');
                            // When nothing usable remains before the extension, a timestamp name
                            // such as "tellerio_<millis>" is used so the file never has an empty
                            // base.
                            if (base.length() == 0) {
                                base = "tellerio_" + System.currentTimeMillis();
                            }
                            fileName = base + "." + extension;
                        }

                        // RELATIVE_PATH and IS_PENDING are only available from API 29 (Q), so
                        // older releases write a File directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            result = saveToPublicGallery(connection, video, fileName, mimeType, maxBytes, declaredSize);
                        } else {
                            result = saveToFileStorage(connection, video, fileName, mimeType, maxBytes, declaredSize);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable turns errors as well as exceptions into a failure map, using a
            // generic message when the throwable has none.
            result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", t.getMessage() != null ? t.getMessage() : "Download failed."));
        } finally {
            if (connection != null) {
                try {
                    // A failure while disconnecting is swallowed so it cannot replace the result
                    // already built.
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }

        // The callback is not run on this thread; it runs only when the handler processes the
        // posted MainThreadResult.
        MediaDownloadUtils.MAIN_HANDLER.post(new MainThreadResult(callback, result, 0));
    }

    /**
     * Creates a hidden MediaStore row, streams the body into it, and then publishes it. On any
     * failure after the insert the row is deleted, so no partial item is left in the gallery.
     */
    private Map saveToPublicGallery(HttpURLConnection connection, boolean isVideo, String fileName, String mimeType, long maxBytes, long declaredSize) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String relativePath;
        if (isVideo) {
            relativePath = Environment.DIRECTORY_MOVIES + File.separator + "TelleRio";
        } else {
            relativePath = Environment.DIRECTORY_PICTURES + File.separator + "TelleRio";
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING = 1 keeps the item hidden from other apps while it is written; it is cleared
        // only after the size checks pass.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri insertUri = contentResolver.insert(collection, contentValues);
        if (insertUri == null) {
            // A null insert means no row exists, so the method returns at once without reading the
            // body or needing cleanup.
            return MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE), new FileTypeEntry("message", "Could not create media file in Gallery."));
        }

        String folderText;
        try {
            long totalRead = 0;
            try (OutputStream outputStream = contentResolver.openOutputStream(insertUri)) {
                if (outputStream == null) {
                    // Thrown inside the try so the catch below deletes the row just inserted.
                    throw new IllegalStateException("Unable to open gallery output stream.");
                }
                try (InputStream inputStream = connection.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // The loop stops when read returns -1 at end of stream. The running total is
                    // checked before each write, so at most maxBytes reach storage: one byte past
                    // the limit throws and the row is deleted.
                    while ((read = inputStream.read(buffer)) > 0) {
                        totalRead += read;
                        if (totalRead > maxBytes) {
                            throw new IllegalStateException("File exceeds maximum download size limit.");
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }
            }
            // Treats an empty body, or fewer bytes than declared, as truncated, e.g. declared 1000
            // with 600 read. With an unknown length (-1), only zero bytes fails.
            if (totalRead <= 0 || (declaredSize > 0 && totalRead < declaredSize)) {
                throw new IllegalStateException("Download ended early. Please try again.");
            }
            // The values still hold the insert columns, so they are cleared so that the update
            // changes IS_PENDING alone.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(insertUri, contentValues, null, null);
            // This display text matches the relativePath used for the insert.
            folderText = isVideo ? "Movies/TelleRio" : "Pictures/TelleRio";
        } catch (Throwable ex) {
            try {
                // A failing delete is ignored so the caller still gets the original error message.
                contentResolver.delete(insertUri, null, null);
            } catch (Throwable ignored) {
            }
            return MapUtils.mapOf(
                    new FileTypeEntry("ok", Boolean.FALSE),
                    new FileTypeEntry("message", ex.getMessage() != null ? ex.getMessage() : "Failed saving file to Gallery.")
            );
        }

        return MapUtils.mapOf(
                new FileTypeEntry("ok", Boolean.TRUE),
                new FileTypeEntry("fileName", fileName),
                new FileTypeEntry("folder", folderText)
        );
    }

    /**
     * Saves to a plain File on releases before Q. Where it saves depends on whether
     * WRITE_EXTERNAL_STORAGE is granted: public Movies or Pictures when granted, otherwise an
     * app-specific folder.
     */
    private Map saveToFileStorage(HttpURLConnection connection, boolean isVideo, String fileName, String mimeType, long maxBytes, long declaredSize) {
        boolean hasWritePermission = context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        File mediaDir;
        if (hasWritePermission) {
            String directoryType = isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            mediaDir = new File(Environment.getExternalStoragePublicDirectory(directoryType), "TelleRio");
        } else {
            // Without write permission the file goes to app-specific storage.
            File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (baseDir == null) {
                // getExternalFilesDir returns null when shared storage is unavailable, so internal
                // app storage is used instead.
                baseDir = context.getFilesDir();
            }
            mediaDir = new File(baseDir, "TelleRio");
        }
        if (!mediaDir.exists()) {
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // FileOutputStream throws and the catch below reports it.
            mediaDir.mkdirs();
        }
        File mediaFile = new File(mediaDir, fileName);
        // An existing file is not overwritten. A new name ends in "_<millis>" followed by the old
        // extension, or mp4/jpg when the name has no dot.
        if (mediaFile.exists()) {
            String base = StringUtils.substringBeforeLast(fileName, fileName);
            String fileExtension = StringUtils.substringAfterLast(fileName, '.', isVideo ? "mp4" : "jpg");
            mediaFile = new File(mediaDir, base + "_" + System.currentTimeMillis() + "." + fileExtension);
        }

        try {
            long totalRead = 0;
            try (FileOutputStream outputStream = new FileOutputStream(mediaFile)) {
                try (InputStream inputStream = connection.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // Same bounded copy as the gallery path: the total is checked before each
                    // write against maxBytes.
                    while ((read = inputStream.read(buffer)) > 0) {
                        totalRead += read;
                        if (totalRead > maxBytes) {
                            throw new IllegalStateException("File exceeds maximum download size limit.");
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }
            }
            // Same truncation rule as the gallery path: zero bytes, or fewer than a positive
            // declared length, fails.
            if (totalRead <= 0 || (declaredSize > 0 && totalRead < declaredSize)) {
                throw new IllegalStateException("Download ended early. Please try again.");
            }
        } catch (Throwable ex) {
            try {
                // Removes the partial or oversized file so a failed download leaves nothing
                // behind.
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            } catch (Throwable ignored) {
            }
            return MapUtils.mapOf(
                    new FileTypeEntry("ok", Boolean.FALSE),
                    new FileTypeEntry("message", ex.getMessage() != null ? ex.getMessage() : "Failed saving file.")
            );
        }

        // Only files in the public folders are scanned into the media index; app-specific files
        // are left unscanned.
        if (hasWritePermission) {
            String[] paths = new String[]{mediaFile.getAbsolutePath()};
            MediaScannerConnection.scanFile(context, paths, new String[]{mimeType}, null);
        }

        String folderText;
        if (hasWritePermission) {
            folderText = isVideo ? "Movies/TelleRio" : "Pictures/TelleRio";
        } else {
            // Without permission, the file was saved under the app's Downloads folder (or internal
            // storage), and this label reports it.
            folderText = "Downloads/TelleRio";
        }
        return MapUtils.mapOf(
                new FileTypeEntry("ok", Boolean.TRUE),
                new FileTypeEntry("fileName", mediaFile.getName()),
                new FileTypeEntry("folder", folderText)
        );
    }
}
