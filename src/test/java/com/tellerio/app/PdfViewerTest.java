/*
 * Exercises the pdf_viewer and media_download channels against a local media server and a fake
 * MediaStore, with ShadowPdfRenderer standing in for page rendering. The main test follows a note
 * PDF from download into the note_pdfs cache, through page rendering and closing, to a copy in
 * Downloads; the others check refusals for a text reply, an oversized or truncated body, plain
 * http in a release build, a bearer token across redirects and cached paths outside their folder.
 * setUp marks the build debuggable, installs the store, launches MainActivity and serves the test
 * PDF at /n.pdf; tearDown closes the server.
 */
package com.tellerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.PdfCacheUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfViewerTest {
    private static final String PDF = "com.tellerio.app/pdf_viewer", MEDIA = "com.tellerio.app/media_download";
    // Made in the constructor; JUnit builds a new instance for each test, so every test gets its
    // own server and request log.
    private final MediaTestHost.Server server;
    private MediaTestHost.FakeMediaStore store;
    private MainActivity activity;

    public PdfViewerTest() throws Exception { server = new MediaTestHost.Server(); }

    @Before public void setUp() {
        MediaTestHost.debuggable(true);
        store = MediaTestHost.installMediaStore();
        activity = TestHost.launch(null);
        server.on("/n.pdf", "application/pdf", MediaTestHost.pdf());
    }

    @After public void tearDown() { server.close(); }

    // Replies are maps with "ok" on success or "message" on failure; the raw type lets tests read
    // either key.
    private Map call(String method, Map<String, Object> args) { return (Map) TestHost.call(activity, PDF, method, args); }

    private Map media(String method, Map<String, Object> args) { return (Map) TestHost.call(activity, MEDIA, method, args); }

    // noteId 42 and userId 7 show up in the cached file name, u7_note_42_ followed by 24 hex
    // digits.
    private Map prepare(String url) { return call("preparePdf", Map.of("url", url, "token", "tk", "noteId", 42, "userId", 7)); }

    // Sets the length without writing data, so a file of mib MiB costs little disk; mib << 20
    // turns 100 into 104,857,600 bytes, and the modified time gives the eviction order.
    private static File cached(File dir, String name, long mib, long modified) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(mib << 20); } // sparse
        f.setLastModified(modified);
        return f;
    }

    @Test public void preparesRendersClosesAndSavesPdf() throws Exception {
        File dir = new File(activity.getCacheDir(), "note_pdfs");
        dir.mkdirs();
        // 160 MiB is already cached; the new download pushes the folder over 150 MiB and the older
        // a.pdf goes first, leaving b.pdf.
        File oldest = cached(dir, "a.pdf", 100, 1000L), newer = cached(dir, "b.pdf", 60, 2000L);
        Map prepared = prepare(server.url("/n.pdf?api_token=x"));
        assertEquals(List.of(false, true), List.of(oldest.exists(), newer.exists())); // trimmed to 150 MiB, oldest first
        String path = (String) prepared.get("filePath");
        assertTrue(path, path.matches(".*/note_pdfs/u7_note_42_[0-9a-f]{24}\\.pdf"));
        assertEquals(List.of(true, (long) MediaTestHost.pdf().length, 2),
                List.of(prepared.get("ok"), prepared.get("fileSize"), prepared.get("pageCount")));
        // The same URL without api_token maps to the same cached file, and no second request is
        // made.
        assertEquals(path, prepare(server.url("/n.pdf")).get("filePath")); // cached copy reused
        assertEquals(1, server.requests.size());
        assertEquals("/n.pdf", server.requests.get(0)[0]); // api_token stripped for a trusted host

        // Page index 1 is the second and last page of the two the PDF has, so index 2 below is out
        // of range.
        Map page = call("renderPage", Map.of("filePath", path, "pageIndex", 1, "widthPx", 100));
        assertEquals(List.of(true, 480, 200), List.of(page.get("ok"), page.get("width"), page.get("height")));
        byte[] jpeg = (byte[]) page.get("bytes");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the page comes back as JPEG bytes.
        assertEquals(List.of((byte) 0xFF, (byte) 0xD8), List.of(jpeg[0], jpeg[1]));
        assertEquals("Invalid page index.", call("renderPage", Map.of("filePath", path, "pageIndex", 2)).get("message"));
        assertEquals(true, TestHost.call(activity, PDF, "closePdf", Map.of("filePath", path)));
        // The renderer is released on the cleanup executor, so an empty task is awaited before
        // checking the cached renderer.
        PdfCacheUtils.cleanupExecutor.submit(() -> {}).get();
        assertNull(PdfCacheUtils.cachedRenderer);

        Map saved = call("saveCachedPdfToDownloads", Map.of("filePath", path, "fileName", "My Note?.pdf"));
        // "My Note?.pdf" becomes "My_Note.pdf": the space turns into an underscore and the
        // question mark is dropped.
        assertEquals(Map.of("ok", true, "fileName", "My_Note.pdf", "folder", "Downloads/TelleRio"), saved);
        Uri uri = Uri.parse("content://media/external/downloads/1");
        ContentValues row = store.rows.get(uri);
        // The store row uses "Download/TelleRio" while the reply names "Downloads/TelleRio";
        // is_pending 0 shows the row was finished after the bytes were written.
        assertEquals(List.of("My_Note.pdf", "Download/TelleRio", 0), List.of(row.get("_display_name"), row.get("relative_path"), row.get("is_pending")));
        assertArrayEquals(MediaTestHost.pdf(), Files.readAllBytes(store.file(uri).toPath()));
        assertEquals("PDF file path is missing.", call("saveCachedPdfToDownloads", Map.of("filePath", " ")).get("message"));
    }

    @Test public void refusesTextAndOversizedPdfResponses() {
        // The mixed-case type with a charset parameter is still recognised as text and refused.
        server.on("/t", "Text/HTML; charset=UTF-8", "<html>".getBytes());
        // Declares 101 MiB while sending no bytes, so the refusal rests on the declared size, not
        // on what was read.
        server.on("/big", "application/pdf", new byte[0], 101L << 20);
        assertEquals("Access denied or invalid PDF response.", prepare(server.url("/t")).get("message"));
        assertEquals("PDF exceeds maximum 100 MB limit.", prepare(server.url("/big")).get("message"));
    }

    @Test public void bearerTokenGoesOnlyToTrustedHostsAndNotAcrossRedirects() {
        // Each redirect leads to the other host; the request log below shows the bearer token on
        // the first hop only, for both the PDF and the media download.
        server.redirect("/away", server.otherHostUrl("/n.pdf"));
        assertEquals(true, prepare(server.url("/away")).get("ok"));
        server.on("/a.png", "image/png", new byte[]{1, 2, 3});
        server.redirect("/m", server.otherHostUrl("/a.png"));
        assertEquals(true, media("downloadMedia", Map.of("url", server.url("/m"), "token", "tk")).get("ok"));
        assertEquals(List.of("Bearer tk", "null", "Bearer tk", "null"),
                server.requests.stream().map(r -> String.valueOf(r[1])).toList());
    }

    @Test public void plainHttpIsRefusedInReleaseBuild() {
        MediaTestHost.debuggable(false);
        // Both refusals come before any request, as the empty request log shows.
        assertEquals("Insecure or invalid PDF URL.", prepare(server.url("/n.pdf")).get("message"));
        assertEquals("Insecure or invalid media download URL.", media("downloadDocument", Map.of("url", server.url("/n.pdf"))).get("message"));
        assertTrue(server.requests.isEmpty());
    }

    @Test public void truncatedBodyLeavesNoFileOrRow() {
        byte[] pdf = MediaTestHost.pdf();
        // Declares 100 bytes more than it sends, so the body ends early.
        server.on("/short.pdf", "application/pdf", pdf, pdf.length + 100);
        assertEquals("PDF download ended early. Please retry.", prepare(server.url("/short.pdf")).get("message"));
        // The partial download is removed, leaving the cache folder empty.
        assertEquals(0, new File(activity.getCacheDir(), "note_pdfs").list().length);
        assertEquals("Download ended early. Please try again.", media("downloadDocument", Map.of("url", server.url("/short.pdf"))).get("message"));
        assertTrue(store.rows.isEmpty());
    }

    @Test public void cachedFileOutsideItsFolderIsRefused() throws Exception {
        new File(activity.getCacheDir(), "note_pdfs").mkdirs();
        // The ".." makes the path resolve outside note_pdfs, so the file is refused even though it
        // exists.
        File outside = new File(activity.getCacheDir(), "note_pdfs/../x.pdf");
        Files.write(outside.toPath(), MediaTestHost.pdf());
        Map args = Map.of("filePath", outside.getPath(), "pageIndex", 0);
        assertEquals("Cached PDF file not found.", call("renderPage", args).get("message"));
        assertEquals("Cached PDF file not found.", call("saveCachedPdfToDownloads", args).get("message"));
        File media = new File(activity.getCacheDir(), "pm_inbox_media_cache2/a.jpg");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), new byte[]{1});
        // A file placed in pm_inbox_media_cache2 is refused too, and no store row is written.
        assertEquals("Cached media file unavailable.", media("saveCachedMediaToGallery", Map.of("filePath", media.getPath())).get("message"));
        assertTrue(store.rows.isEmpty());
    }
}
