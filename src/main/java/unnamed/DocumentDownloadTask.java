/*
 * Downloads a PDF from a URL into the device's Downloads area or, in a second mode, hands an
 * Intent and its values to IntentProcessor; either way the work runs through run(). The
 * constructor that is used picks the mode and fills six shared slots whose meaning depends on it,
 * and run casts them back. In download mode it opens the connection through MediaDownloadUtils and
 * rejects non-2xx, text-like or oversized responses. It then cleans up a file name and streams the
 * body through a PDF header check and a size check, into MediaStore on API 29+ or into a plain
 * file below that. Every download outcome becomes an ok/message or ok/fileName/folder map that is
 * posted to the callback through MAIN_HANDLER.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class DocumentDownloadTask implements Runnable {
   /**
    * Selects the branch in run: 0 takes the intent path, and 1 (set by the download constructor)
    * or any other value takes the download path.
    */
   public final int mode;
   /**
    * These fields are typed loosely so both constructors can share them. For a download they hold
    * the Context, URL, cookie string and suggested file name, and run casts them back to those
    * types.
    */
   public final Object source;
   public final Serializable payload;
   public final Serializable extra;
   public final Serializable details;
   public final ResultSink callback;

   /**
    * Download-mode constructor. The callback later receives the result map posted at the end of
    * run.
    */
   public DocumentDownloadTask(Context context, String url, String recentCookies, String fileName, ResultSink callback) {
      this.mode = 1;
      this.source = context;
      this.payload = url;
      this.extra = recentCookies;
      this.details = fileName;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            // Intent mode forwards the fields to IntentProcessor and returns without posting any
            // result map.
            IntentProcessor.process((Intent) this.source, (ValueHolder) this.payload, (ArrayList) this.details,
                  (IntentResultCallback) this.callback, (ValueHolder) this.extra);
            return;
         default: {
            Context context = (Context) this.source;
            String url = (String) this.payload;
            String recentCookies = (String) this.extra;
            String fileName = (String) this.details;
            HttpURLConnection connection = null;
            Map map;
            try {
               // Builds the final URL and opens it with the cookie string. Any exception from here
               // on lands in the outer catch and becomes an ok=false map.
               connection = MediaDownloadUtils.openDownloadConnection(context,
                     MediaDownloadUtils.buildDownloadUrl(context, url), recentCookies);
               int code = connection.getResponseCode();
               // Only 2xx responses continue; for example, a 404 yields "Download failed (HTTP
               // 404).".
               if (200 <= code && code < 300) {
                  String contentType = connection.getContentType();
                  // Example: "Text/HTML; charset=utf-8" reduces to the media type part, trimmed
                  // and lowercased to "text/html". A missing header becomes "", which is not
                  // text-like, so the download proceeds.
                  String mimeType = StringUtils.trim(StringUtils.mediaTypePart(contentType == null ? "" : contentType))
                        .toString().toLowerCase(Locale.ROOT);
                  // A text-like response usually means an error or login page was served instead of the PDF
                  boolean htmlLike = StringPrefixUtils.startsWith(mimeType, "text/", false)
                        || mimeType.equals("application/json")
                        || mimeType.equals("application/xml")
                        || mimeType.equals("application/xhtml+xml");
                  if (htmlLike) {
                     map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                           new Pair("message", "Unable to download PDF (access denied)."));
                  } else {
                     long contentLength = connection.getContentLengthLong();
                     // 104857600 is 100 × 1024 × 1024. getContentLengthLong returns -1 when the
                     // length is unknown, so such responses pass here and are limited by the byte
                     // count while copying.
                     if (contentLength > 104857600L) {
                        map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                              new Pair("message", "PDF exceeds maximum 100 MB download limit."));
                     } else {
                        // The name comes from the URL, the suggested name and Content-Disposition.
                        // The next steps keep only the part after the last / or \.
                        String resolvedName = MediaDownloadUtils.resolveFileName(url, fileName,
                              connection.getHeaderField("Content-Disposition"));
                        String afterSlash = StringUtils.substringAfterLast(resolvedName, '/', resolvedName);
                        // Only the exact suffixes ".pdf" and ".PDF" are stripped; ".pdf" is added
                        // back when the final name is built.
                        String baseName = StringUtils.removeSuffix(StringUtils.removeSuffix(
                              StringUtils.substringAfterLast(afterSlash, '\\', afterSlash), ".pdf"), ".PDF");
                        // Example: "My Q3 report (final)" becomes "My Q3 report _final_" here,
                        // then "My_Q3_report__final_" after the whitespace step, before the edge
                        // characters _ . - are trimmed.
                        baseName = Pattern.compile("[^A-Za-z0-9._\\- ]").matcher(baseName).replaceAll("_");
                        baseName = Pattern.compile("\\s+").matcher(baseName).replaceAll("_");
                        baseName = StringUtils.toTrimmedString(StringUtils.trimChars(baseName, '_', '.', '-'));
                        String fallbackName;
                        // A name made only of disallowed characters, such as "???", becomes "___"
                        // and trims to empty, so a millisecond timestamp name is used instead.
                        if (baseName.length() == 0) {
                           fallbackName = "TelleRio_Note_" + System.currentTimeMillis() + ".pdf";
                        } else {
                           fallbackName = baseName.concat(".pdf");
                        }

                        // From API 29 the file is written through the MediaStore Downloads
                        // collection, which needs no storage permission.
                        if (Build.VERSION.SDK_INT >= 29) {
                           ContentResolver resolver = context.getContentResolver();
                           String relativePath = Environment.DIRECTORY_DOWNLOADS + File.separator + "TelleRio";
                           ContentValues values = new ContentValues();
                           values.put("_display_name", fallbackName);
                           values.put("mime_type", "application/pdf");
                           values.put("relative_path", relativePath);
                           // A pending entry stays hidden from other apps until is_pending is
                           // reset to 0 after a complete write.
                           values.put("is_pending", Integer.valueOf(1));
                           Uri outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                           // When the insert fails, no row exists, so there is nothing to clean
                           // up.
                           if (outputUri == null) {
                              map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                                    new Pair("message", "Could not create PDF file in Downloads."));
                           } else {
                              Throwable saveError = null;
                              try {
                                 OutputStream output = resolver.openOutputStream(outputUri);
                                 if (output == null) {
                                    throw new IllegalStateException("Unable to open Downloads output stream.");
                                 }
                                 // Counts the bytes actually written; the count feeds the 100 MB
                                 // limit and the truncation check.
                                 long totalBytes = 0L;
                                 try {
                                    InputStream input = connection.getInputStream();
                                    try {
                                       byte[] buffer = new byte[16384];
                                       boolean pdfHeaderChecked = false;
                                       while (true) {
                                          int read = input.read(buffer);
                                          // Both -1 (end of stream) and 0 end the copy.
                                          if (read <= 0) {
                                             break;
                                          }
                                          // The header is checked once, on the first chunk.
                                          // Example: a first read of 3 bytes "%PD" triggers a
                                          // request for 2 more at offset 3. If the stream ends
                                          // before five bytes arrive, the check fails.
                                          if (!pdfHeaderChecked) {
                                             // A short first read is topped up to the five bytes of "%PDF-".
                                             for (int more; read < 5 && (more = input.read(buffer, read, 5 - read)) > 0; ) read += more;
                                             // At most 16 bytes are decoded, and only the "%PDF-"
                                             // prefix is compared.
                                             int headerLen = Math.min(read, 16);
                                             if (!StringUtils.startsWith(new String(buffer, 0, headerLen, TextEncoding.DEFAULT), "%PDF-")) {
                                                throw new IllegalStateException("Downloaded file is not a valid PDF.");
                                             }
                                             pdfHeaderChecked = true;
                                          }
                                          totalBytes += read;
                                          // The count is checked before writing, so the chunk that
                                          // crosses 100 MB is never written. This also covers
                                          // responses with no Content-Length or a wrong one.
                                          if (totalBytes > 104857600L) {
                                             throw new IllegalStateException("PDF exceeds maximum 100 MB download limit.");
                                          }
                                          output.write(buffer, 0, read);
                                       }
                                       output.flush();
                                    } catch (Throwable inputError) {
                                       // Closes the input while keeping the original error
                                       // primary, then rethrows so the outer handler also closes
                                       // the output.
                                       CloseableUtils.closeFinally(input, inputError);
                                       throw inputError;
                                    }
                                    // On success the input is closed first, then the output is
                                    // closed before the completeness check.
                                    input.close();
                                 } catch (Throwable outputError) {
                                    CloseableUtils.closeFinally(output, outputError);
                                    throw outputError;
                                 }
                                 output.close();
                                 // Example: Content-Length 2000000 with a stream that stops at
                                 // 1500000 fails here. When the length is unknown (-1), only an
                                 // empty body fails.
                                 if (totalBytes <= 0L || contentLength > 0L && totalBytes < contentLength) {
                                    throw new IllegalStateException("Download ended early. Please try again.");
                                 }
                                 // Publish the entry now that the content is complete
                                 values.clear();
                                 values.put("is_pending", Integer.valueOf(0));
                                 resolver.update(outputUri, values, null, null);
                              } catch (Throwable error) {
                                 // Every failure after the insert, including the validation
                                 // throws, ends up here, so the pending row is removed below.
                                 saveError = error;
                              }

                              if (saveError != null) {
                                 try {
                                    // Delete errors are swallowed so the original failure message
                                    // is the one reported.
                                    resolver.delete(outputUri, null, null);
                                 } catch (Throwable ignored) {
                                 }
                                 String message = saveError.getMessage();
                                 map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                                       new Pair("message", message == null ? "Failed saving PDF to Downloads." : message));
                              } else {
                                 // Reports the display name that was requested and a fixed folder
                                 // label.
                                 map = MapFactory.mapOf(new Pair("ok", Boolean.TRUE),
                                       new Pair("fileName", fallbackName),
                                       new Pair("folder", "Downloads/TelleRio"));
                              }
                           }
                        } else {
                           boolean hasStoragePermission =
                                 context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
                           File baseDir;
                           if (hasStoragePermission) {
                              baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                    "TelleRio");
                           } else {
                              // Without storage permission fall back to app-specific storage
                              File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                              // getExternalFilesDir returns null when shared storage is
                              // unavailable, so the internal files directory is used instead.
                              if (externalFilesDir == null) {
                                 externalFilesDir = context.getFilesDir();
                              }
                              baseDir = new File(externalFilesDir, "TelleRio");
                           }
                           if (!baseDir.exists()) {
                              baseDir.mkdirs();
                           }

                           File target = new File(baseDir, fallbackName);
                           // Example: if "Report.pdf" exists, the target becomes
                           // "Report_<millis>.pdf". The new name is not checked again.
                           if (target.exists()) {
                              String base = StringUtils.removeSuffix(fallbackName, ".pdf");
                              target = new File(baseDir, base + "_" + System.currentTimeMillis() + ".pdf");
                           }

                           // Same copy loop and checks as the MediaStore branch, writing to a File
                           // instead.
                           Throwable saveError = null;
                           try {
                              FileOutputStream output = new FileOutputStream(target);
                              long totalBytes = 0L;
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
                                          // A short first read is topped up to the five bytes of "%PDF-".
                                          for (int more; read < 5 && (more = input.read(buffer, read, 5 - read)) > 0; ) read += more;
                                          int headerLen = Math.min(read, 16);
                                          if (!StringUtils.startsWith(new String(buffer, 0, headerLen, TextEncoding.DEFAULT), "%PDF-")) {
                                             throw new IllegalStateException("Downloaded file is not a valid PDF.");
                                          }
                                          pdfHeaderChecked = true;
                                       }
                                       totalBytes += read;
                                       if (totalBytes > 104857600L) {
                                          throw new IllegalStateException("PDF exceeds maximum 100 MB download limit.");
                                       }
                                       output.write(buffer, 0, read);
                                    }
                                    output.flush();
                                 } catch (Throwable inputError) {
                                    CloseableUtils.closeFinally(input, inputError);
                                    throw inputError;
                                 }
                                 input.close();
                              } catch (Throwable outputError) {
                                 CloseableUtils.closeFinally(output, outputError);
                                 throw outputError;
                              }
                              output.close();
                              if (totalBytes <= 0L || contentLength > 0L && totalBytes < contentLength) {
                                 throw new IllegalStateException("Download ended early. Please try again.");
                              }
                           } catch (Throwable error) {
                              saveError = error;
                           }

                           if (saveError != null) {
                              try {
                                 // Removes any partial file so a failed download leaves nothing
                                 // behind.
                                 if (target.exists()) {
                                    target.delete();
                                 }
                              } catch (Throwable ignored) {
                              }
                              String message = saveError.getMessage();
                              map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                                    new Pair("message", message == null ? "Failed saving PDF." : message));
                           } else {
                              // Only the public Downloads folder is scanned so the file appears to
                              // other apps; the app-specific fallback folder is not scanned.
                              if (hasStoragePermission) {
                                 MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                                       new String[]{"application/pdf"}, null);
                              }
                              // fileName comes from the target, so it includes any timestamp
                              // suffix. The folder label stays the same even when the file went to
                              // app-specific storage.
                              map = MapFactory.mapOf(new Pair("ok", Boolean.TRUE),
                                    new Pair("fileName", target.getName()),
                                    new Pair("folder", "Downloads/TelleRio"));
                           }
                        }
                     }
                  }
               } else {
                  map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                        new Pair("message", "Download failed (HTTP " + code + ")."));
               }
            } catch (Throwable error) {
               // Catches failures that happen before the save code, such as URL building,
               // connecting and the MediaStore insert.
               String message = error.getMessage();
               map = MapFactory.mapOf(new Pair("ok", Boolean.FALSE),
                     new Pair("message", message == null ? "PDF download failed." : message));
            } finally {
               // Disconnects on every download path, and disconnect errors are ignored so they
               // cannot replace the result map.
               if (connection != null) {
                  try {
                     connection.disconnect();
                  } catch (Throwable ignored) {
                  }
               }
            }

            // Each download run posts exactly one map, wrapped in MainThreadResult with code 1,
            // instead of calling the callback directly.
            MediaDownloadUtils.MAIN_HANDLER.post(new MainThreadResult(this.callback, map, 1));
            return;
         }
      }
   }

   /**
    * Intent-mode constructor. Its argument order (payload, details, callback, extra) differs from
    * the field order that run relies on.
    */
   public DocumentDownloadTask(Intent intent, ValueHolder payload, ArrayList details, IntentResultCallback callback, ValueHolder extra) {
      this.mode = 0;
      this.source = intent;
      this.payload = payload;
      this.details = details;
      this.callback = callback;
      this.extra = extra;
   }
}
