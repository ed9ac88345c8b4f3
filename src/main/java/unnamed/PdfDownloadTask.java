package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

/**
 * Downloads a PDF into the "note_pdfs" cache folder, or reuses a cached copy. Failures are posted
 * to the main handler as a map with "ok" false and a "message". On success, the file path and size
 * go to a PdfOpenTask on the cleanup executor.
 */
public final class PdfDownloadTask implements Runnable {
    public final Context context;
    public final String cookies;
    public final int noteId;
    public final ReplyCallback resultSink;
    public final String url;
    public final int userId;

    public PdfDownloadTask(Context context, String url, String cookies, int i, int i2, ReplyCallback replyCallback) {
        this.context = context;
        this.url = url;
        this.cookies = cookies;
        this.noteId = i;
        this.userId = i2;
        this.resultSink = replyCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map subtract;
        ReplyCallback replyCallback = this.resultSink;
        try {
            long j = 0;
            String str = this.cookies;
            Context context = this.context;
            String url = this.url;
            ExecutorService executorService = PdfCacheUtils.ioExecutor;
            String obj = TextUtils.trim(url).toString();
            // Token parameters are stripped from the request URL only when isTrustedUrl accepts
            // it. Otherwise the trimmed URL is used as given.
            if (PdfCacheUtils.isTrustedUrl(context, obj)) {
                obj = PdfCacheUtils.stripTokenParams(TextUtils.trim(url).toString());
            }
            if (obj.length() == 0) {
                subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Missing PDF URL."));
            } else {
                File cacheDir = context.getCacheDir();
                File file = new File(cacheDir, "note_pdfs");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The cache name is hashed from the stripped URL, so request URLs that differ only
                // in what stripTokenParams removes share one cache file.
                String stripTokenParams = PdfCacheUtils.stripTokenParams(obj);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = stripTokenParams.getBytes(TextCharsets.ENCODING);
                byte[] digest = messageDigest.digest(bytes);
                StringBuilder sb = new StringBuilder(24);
                // Only the first 12 digest bytes are used, giving 24 lowercase hex characters.
                // User 7 and note 42 give "u7_note_42_" + 24 hex + ".pdf".
                for (int i = 0; i < 12; i++) {
                    sb.append(String.format(Locale.ROOT, "%02x", Arrays.copyOf(new Object[]{Byte.valueOf(digest[i])}, 1)));
                }
                String sb2 = sb.toString();
                int i2 = this.noteId;
                int i3 = this.userId;
                // A zero or negative user id is written as 0, so -1 gives the prefix "u0_".
                if (i3 <= 0) {
                    i3 = 0;
                }
                File file2 = new File(file, StringConcat.concat(new StringBuilder("u").append(i3).append("_note_").append(i2).append("_"), sb2, ".pdf"));
                // Reuse the cached file only if its header holds the PDF signature.
                boolean isPdf = false;
                if (file2.exists() && file2.length() > 0) {
                    // Five bytes is the length of "%PDF-", so a shorter file cannot pass the
                    // check.
                    if (file2.exists() && file2.length() >= 5) {
                        try {
                            FileInputStream fileInputStream = new FileInputStream(file2);
                            boolean hasHeader;
                            try {
                                byte[] header = new byte[16];
                                int read = fileInputStream.read(header);
                                // The signature may sit anywhere within the first 16 bytes. A
                                // single read that returns fewer than 5 bytes counts as no
                                // signature.
                                hasHeader = read >= 5 && TextUtils.contains(new String(header, 0, read, TextCharsets.DECODING), "%PDF-");
                            } catch (Throwable th4) {
                                ObjectUtils.closeFinally(fileInputStream, th4);
                                throw th4;
                            }
                            fileInputStream.close();
                            isPdf = hasHeader;
                        } catch (Throwable unused) {
                        }
                    }
                }
                if (isPdf) {
                    file2.setLastModified(System.currentTimeMillis());
                    subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.TRUE), new KeyValue("filePath", file2.getAbsolutePath()), new KeyValue("fileSize", Long.valueOf(file2.length())));
                } else {
                    // The download goes to a temporary file, so the cache path only ever holds a
                    // file that finished streaming. The time suffix keeps repeated attempts for
                    // the same note apart.
                    File file3 = new File(file, ".tmp_" + i2 + "_" + System.currentTimeMillis() + ".pdf");
                    HttpURLConnection httpURLConnection = null;
                    try {
                        httpURLConnection = PdfCacheUtils.openConnection2(context, obj, str);
                        int responseCode = httpURLConnection.getResponseCode();
                        // Only 2xx codes continue. A 404 returns "Unable to load PDF (HTTP 404)."
                        if (200 <= responseCode && responseCode < 300) {
                            String contentType = httpURLConnection.getContentType();
                            if (contentType == null) {
                                contentType = "";
                            }
                            // Parameters are dropped and the type lowercased with Locale.ROOT, so
                            // "Text/HTML; charset=UTF-8" becomes "text/html" and is rejected. A
                            // missing header becomes "" and is allowed.
                            String obj2 = TextUtils.trim(TextUtils.stripParameters(contentType)).toString();
                            Locale locale = Locale.ROOT;
                            String lowerCase = obj2.toLowerCase(locale);
                            if (!StringUtils.startsWith(lowerCase, "text/", false) && !lowerCase.equals("application/json") && !lowerCase.equals("application/xml") && !lowerCase.equals("application/xhtml+xml")) {
                                // The declared length is -1 when unknown, which passes this check.
                                // The 100 MB cap (104857600 = 100 × 1024 × 1024) is enforced again
                                // while streaming.
                                long contentLengthLong = httpURLConnection.getContentLengthLong();
                                if (contentLengthLong <= 104857600) {
                                    FileOutputStream fileOutputStream = new FileOutputStream(file3);
                                    long j2 = 0;
                                    try {
                                        InputStream inputStream = httpURLConnection.getInputStream();
                                        try {
                                            byte[] bArr = new byte[16384];
                                            boolean z = false;
                                            while (true) {
                                                int read = inputStream.read(bArr);
                                                if (read <= 0) {
                                                    break;
                                                }
                                                if (!z) {
                                                    // Only the first chunk is checked, on at most its
                                                    // first 16 bytes. Later chunks are not inspected.
                                                    // A short first read is topped up to the five bytes of "%PDF-".
                                                    for (int more; read < 5 && (more = inputStream.read(bArr, read, 5 - read)) > 0; ) read += more;
                                                    if (!TextUtils.contains(new String(bArr, 0, Math.min(read, 16), TextCharsets.DECODING), "%PDF-")) {
                                                        throw new IllegalStateException("File is not a valid PDF document.");
                                                    }
                                                    z = true;
                                                }
                                                j2 += read;
                                                // The running total is checked before writing, so no
                                                // more than 100 MB ever reaches the temporary file.
                                                if (j2 > 104857600) {
                                                    throw new IllegalStateException("PDF exceeds maximum 100 MB limit.");
                                                }
                                                fileOutputStream.write(bArr, 0, read);
                                            }
                                            fileOutputStream.flush();
                                            Unit unit = Unit.INSTANCE;
                                        } catch (Throwable th5) {
                                            ObjectUtils.closeFinally(inputStream, th5);
                                            throw th5;
                                        }
                                        inputStream.close();
                                    } catch (Throwable th6) {
                                        ObjectUtils.closeFinally(fileOutputStream, th6);
                                        throw th6;
                                    }
                                    fileOutputStream.close();
                                    // An empty body, or fewer bytes than the declared length,
                                    // throws. The catch below then deletes the temporary file.
                                    if (j2 <= 0 || (contentLengthLong > 0 && j2 < contentLengthLong)) {
                                        throw new IllegalStateException("PDF download ended early. Please retry.");
                                    }
                                    // The old target is removed before renaming. If renameTo
                                    // fails, the data is copied and the temporary file deleted.
                                    if (file2.exists()) {
                                        file2.delete();
                                    }
                                    if (!file3.renameTo(file2)) {
                                        FileUtils.copyFile(file3, file2);
                                        file3.delete();
                                    }
                                    PdfCacheUtils.trimCache(file, file2.getAbsolutePath());
                                    subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.TRUE), new KeyValue("filePath", file2.getAbsolutePath()), new KeyValue("fileSize", Long.valueOf(file2.length())));
                                } else {
                                    subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "PDF exceeds maximum 100 MB limit."));
                                }
                            } else {
                                subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Access denied or invalid PDF response."));
                            }
                        } else {
                            subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", "Unable to load PDF (HTTP " + responseCode + ")."));
                        }
                    } catch (Throwable th) {
                        try {
                            if (file3.exists()) {
                                file3.delete();
                            }
                        } catch (Throwable unused) {
                        }
                        String message = th.getMessage();
                        if (message == null) {
                            message = "Failed to download PDF.";
                        }
                        subtract = MapBuilder.mapOf(new KeyValue("ok", Boolean.FALSE), new KeyValue("message", message));
                    } finally {
                        if (httpURLConnection != null) {
                            try {
                                httpURLConnection.disconnect();
                            } catch (Throwable unused2) {
                            }
                        }
                    }
                }
            }
            // A success map without "filePath" or "fileSize" still opens, using "" and 0.
            if (!ObjectUtils.areEqual(subtract.get("ok"), Boolean.TRUE)) {
                PdfCacheUtils.mainHandler.post(new ResultPoster(replyCallback, subtract, 0));
                return;
            }
            Object obj3 = subtract.get("filePath");
            String str2 = obj3 instanceof String ? (String) obj3 : null;
            if (str2 == null) {
                str2 = "";
            }
            Object obj4 = subtract.get("fileSize");
            Number number = obj4 instanceof Number ? (Number) obj4 : null;
            if (number != null) {
                j = number.longValue();
            }
            PdfCacheUtils.cleanupExecutor.execute(new PdfOpenTask(context, str2, j, replyCallback, 2));
        } catch (Throwable th3) {
            // Rethrows unchanged, including checked exceptions such as a missing SHA-256
            // algorithm.
            throw sneakyRethrow(th3);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
