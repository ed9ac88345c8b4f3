/*
 * Runnable that fetches a note's PDF into an app cache directory and reports the outcome through
 * resultSink. It names the cache file from the user id, the note id and a SHA-256 prefix of the
 * URL with token parameters removed, and reuses an existing file whose header holds the PDF
 * signature. Otherwise it downloads into a temp file, checking status, content type, size and
 * header before moving it into place and trimming the cache. A failure becomes a map with ok false
 * and a message, posted on the main handler. A success hands the file path and size to a
 * PdfOpenTask on the cleanup executor.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

public final class PdfDownloadTask implements Runnable {
    public final Context context;
    public final String cookies;
    public final int noteId;
    public final ReplyCallback resultSink;
    public final String url;
    public final int userId;

    public PdfDownloadTask(Context context, String url, String cookies, int noteId, int userId, ReplyCallback resultSink) {
        this.context = context;
        this.url = url;
        this.cookies = cookies;
        this.noteId = noteId;
        this.userId = userId;
        this.resultSink = resultSink;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map result;
        try {
            // Stays 0 unless the success map carries a Number under fileSize.
            long fileSize = 0;
            String requestUrl = TextUtils.trim(this.url).toString();
            // For a URL that isTrustedUrl accepts, token parameters are also removed from the
            // request itself. Any other URL is requested trimmed but otherwise unchanged.
            if (PdfCacheUtils.isTrustedUrl(this.context, requestUrl)) {
                requestUrl = PdfCacheUtils.stripTokenParams(TextUtils.trim(this.url).toString());
            }
            // A blank URL fails here before the cache directory or the network is touched.
            if (requestUrl.length() == 0) {
                result = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Missing PDF URL."));
            } else {
                File pdfDir = new File(this.context.getCacheDir(), "note_pdfs");
                if (!pdfDir.exists()) {
                    pdfDir.mkdirs();
                }
                // Token parameters are always stripped from the cache key, so links to one
                // document that differ only in tokens share a cache file.
                String cacheKey = PdfCacheUtils.stripTokenParams(requestUrl);
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(cacheKey.getBytes(TextCharsets.ENCODING));
                StringBuilder sb = new StringBuilder(24);
                // The first 12 digest bytes become 24 lowercase hex characters. Formatter prints a
                // negative byte as its unsigned value, so each byte always yields two characters;
                // for example, -1 gives ff.
                for (int i = 0; i < 12; i++) {
                    sb.append(String.format(Locale.ROOT, "%02x", digest[i]));
                }
                String hash = sb.toString();
                int userId = this.userId;
                // Ids of zero or below collapse to 0, so user -3 and note 42 produce a name
                // starting with u0_note_42_.
                if (userId <= 0) {
                    userId = 0;
                }
                File cachedFile = new File(pdfDir, StringConcat.concat(new StringBuilder("u").append(userId).append("_note_").append(this.noteId).append("_"), hash, ".pdf"));
                // Reuse the cached file only if its header holds the PDF signature.
                boolean isPdf = false;
                // A cached file shorter than five bytes is never reused and is fetched again. A
                // read error also leaves isPdf false.
                if (cachedFile.exists() && cachedFile.length() > 0) {
                    if (cachedFile.exists() && cachedFile.length() >= 5) {
                        try {
                            FileInputStream fileInputStream = new FileInputStream(cachedFile);
                            boolean hasHeader;
                            try {
                                byte[] header = new byte[16];
                                // One read of up to 16 bytes is made. The signature may sit
                                // anywhere inside them, but fewer than five bytes returned from
                                // that read count as not a PDF.
                                int read = fileInputStream.read(header);
                                hasHeader = read >= 5 && TextUtils.contains(new String(header, 0, read, TextCharsets.DECODING), "%PDF-");
                            } catch (Throwable inputError) {
                                ObjectUtils.closeFinally(fileInputStream, inputError);
                                throw inputError;
                            }
                            fileInputStream.close();
                            isPdf = hasHeader;
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (isPdf) {
                    // A hit refreshes the modification time and returns the existing path and size
                    // without opening a connection.
                    cachedFile.setLastModified(System.currentTimeMillis());
                    result = MapBuilder.mapOf(new KeyValue("ok", Boolean.TRUE), new KeyValue("filePath", cachedFile.getAbsolutePath()), new KeyValue("fileSize", Long.valueOf(cachedFile.length())));
                } else {
                    // The temp name combines the note id and the current time, and its .tmp_
                    // prefix keeps it apart from every cache file name.
                    File tempFile = new File(pdfDir, ".tmp_" + this.noteId + "_" + System.currentTimeMillis() + ".pdf");
                    HttpURLConnection connection = null;
                    try {
                        connection = PdfCacheUtils.openConnection2(this.context, requestUrl, this.cookies);
                        int responseCode = connection.getResponseCode();
                        // Only 2xx codes proceed. A 404, for example, yields the message Unable to
                        // load PDF (HTTP 404).
                        if (200 <= responseCode && responseCode < 300) {
                            String contentType = connection.getContentType();
                            if (contentType == null) {
                                // A missing content type becomes empty, which the textual-type
                                // filter below lets through.
                                contentType = "";
                            }
                            String mimeType = TextUtils.trim(TextUtils.stripParameters(contentType)).toString().toLowerCase(Locale.ROOT);
                            if (!StringUtils.startsWith(mimeType, "text/", false) && !mimeType.equals("application/json") && !mimeType.equals("application/xml") && !mimeType.equals("application/xhtml+xml")) {
                                // An unknown length is reported as -1 and passes this check, so in
                                // that case only the running total in the loop enforces the limit.
                                long contentLength = connection.getContentLengthLong();
                                if (contentLength <= 104857600) {
                                    FileOutputStream output = new FileOutputStream(tempFile);
                                    long totalBytes = 0;
                                    try {
                                        InputStream input = connection.getInputStream();
                                        try {
                                            byte[] buffer = new byte[16384];
                                            boolean pdfHeaderChecked = false;
                                            while (true) {
                                                int read = input.read(buffer);
                                                if (read <= 0) {
                                                    break;
                                                }
                                                if (!pdfHeaderChecked) {
                                                    // Only the first chunk is checked, on at most its
                                                    // first 16 bytes. Later chunks are not inspected.
                                                    // A short first read is topped up to the five bytes of "%PDF-".
                                                    for (int more; read < 5 && (more = input.read(buffer, read, 5 - read)) > 0; ) read += more;
                                                    if (!TextUtils.contains(new String(buffer, 0, Math.min(read, 16), TextCharsets.DECODING), "%PDF-")) {
                                                        throw new IllegalStateException("File is not a valid PDF document.");
                                                    }
                                                    pdfHeaderChecked = true;
                                                }
                                                // The total is checked before writing, so a chunk
                                                // that crosses the limit is never written to the
                                                // temp file.
                                                totalBytes += read;
                                                if (totalBytes > 104857600) {
                                                    throw new IllegalStateException("PDF exceeds maximum 100 MB limit.");
                                                }
                                                output.write(buffer, 0, read);
                                            }
                                            output.flush();
                                        } catch (Throwable inputError) {
                                            // Each stream is closed with the current error
                                            // attached, and then the error reaches the outer
                                            // catch, which deletes the temp file.
                                            ObjectUtils.closeFinally(input, inputError);
                                            throw inputError;
                                        }
                                        input.close();
                                    } catch (Throwable outputError) {
                                        ObjectUtils.closeFinally(output, outputError);
                                        throw outputError;
                                    }
                                    output.close();
                                    // Rejects an empty body, or a body shorter than a known
                                    // length. A declared 5000 bytes with 4096 received fails,
                                    // while an unknown length needs only one byte.
                                    if (totalBytes <= 0 || (contentLength > 0 && totalBytes < contentLength)) {
                                        throw new IllegalStateException("PDF download ended early. Please retry.");
                                    }
                                    // The old copy is deleted first because what File.renameTo
                                    // does with an existing target depends on the platform.
                                    if (cachedFile.exists()) {
                                        cachedFile.delete();
                                    }
                                    // If the rename fails, the bytes are copied and the temp file
                                    // is removed.
                                    if (!tempFile.renameTo(cachedFile)) {
                                        FileUtils.copyFile(tempFile, cachedFile);
                                        tempFile.delete();
                                    }
                                    PdfCacheUtils.trimCache(pdfDir, cachedFile.getAbsolutePath());
                                    result = MapBuilder.mapOf(new KeyValue("ok", Boolean.TRUE), new KeyValue("filePath", cachedFile.getAbsolutePath()), new KeyValue("fileSize", Long.valueOf(cachedFile.length())));
                                } else {
                                    result = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "PDF exceeds maximum 100 MB limit."));
                                }
                            } else {
                                result = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Access denied or invalid PDF response."));
                            }
                        } else {
                            result = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Unable to load PDF (HTTP " + responseCode + ")."));
                        }
                    } catch (Throwable error) {
                        // Any failure, including the IllegalStateExceptions thrown above, removes
                        // the partial temp file. It then reports the error's message, or a default
                        // text when the error has none.
                        try {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        } catch (Throwable ignored) {
                        }
                        String message = error.getMessage();
                        if (message == null) {
                            message = "Failed to download PDF.";
                        }
                        result = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", message));
                    } finally {
                        // Runs on every path once a connection exists, and disconnect errors are
                        // ignored.
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            // Failures are posted to resultSink on mainHandler through ResultPoster. Successes are
            // not posted here but are handed, with path and size, to a PdfOpenTask of kind 2 on
            // cleanupExecutor.
            if (!ObjectUtils.areEqual(result.get("ok"), Boolean.TRUE)) {
                PdfCacheUtils.mainHandler.post(new ResultPoster(this.resultSink, result, 0));
                return;
            }
            Object filePathValue = result.get("filePath");
            // A missing or non-string path becomes an empty string.
            String filePath = filePathValue instanceof String ? (String) filePathValue : null;
            if (filePath == null) {
                filePath = "";
            }
            Object fileSizeValue = result.get("fileSize");
            Number number = fileSizeValue instanceof Number ? (Number) fileSizeValue : null;
            if (number != null) {
                fileSize = number.longValue();
            }
            PdfCacheUtils.cleanupExecutor.execute(new PdfOpenTask(this.context, filePath, fileSize, this.resultSink, 2));
        } catch (Throwable error) {
            // Errors raised outside the guarded download block, such as from the SHA-256 lookup,
            // leave run unchanged, checked ones included, and produce no result map.
            throw sneakyRethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
