/*
 * Tests the media_download and deeplink channels of MainActivity. Downloads go through
 * MediaTestHost's local server into its in-memory MediaStore, whose rows are then read for names,
 * types, folders and pending flags. Shares arrive as ACTION_SEND or ACTION_SEND_MULTIPLE intents,
 * at launch or through onNewIntent; settle waits for ShareFiles' executor and the main looper
 * before the test reads what reached the Dart side. shareText is checked for the chooser it starts
 * and for refusing blank text.
 */
package com.tellerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ShareFiles;

@RunWith(RobolectricTestRunner.class)
public class MediaShareTest {
    private static final String MEDIA = "com.tellerio.app/media_download";
    private static final String LINK = "com.tellerio.app/deeplink";

    /**
     * For channel calls whose reply is a map, such as ok, fileName and folder, or a message on
     * failure.
     */
    private static Map media(MainActivity a, String method, Map<String, Object> args) { return (Map) TestHost.call(a, MEDIA, method, args); }

    @Test public void downloadsMediaAndDocumentsAndSavesCachedMedia() throws Exception {
        MediaTestHost.debuggable(true);
        MediaTestHost.FakeMediaStore store = MediaTestHost.installMediaStore();
        MainActivity a = TestHost.launch(null);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        try (MediaTestHost.Server server = new MediaTestHost.Server()) {
            server.on("/img", "image/png", png);
            server.on("/page", "text/html", "<html>".getBytes());
            server.on("/doc", "application/pdf", MediaTestHost.pdf());
            server.on("/bin", "application/octet-stream", "hello".getBytes());
            // The name comes from the query's f parameter but the extension follows the served
            // image/png type, so cat.jpg is saved as cat.png.
            assertEquals(Map.of("ok", true, "fileName", "cat.png", "folder", "Pictures/TelleRio"),
                    media(a, "downloadMedia", Map.of("url", server.url("/img?f=cat.jpg"), "isVideo", false)));
            // The first row inserted is the image; its file must hold the served bytes.
            assertArrayEquals(png, Files.readAllBytes(store.file(store.rows.keySet().iterator().next()).toPath()));
            // An HTML page where media was expected gets the access-denied message.
            assertEquals("Unable to download file (access denied).", media(a, "downloadMedia", Map.of("url", server.url("/page"))).get("message"));
            assertEquals("Missing download URL.", media(a, "downloadMedia", Map.of("url", " ")).get("message"));
            // The space in the given name becomes an underscore.
            assertEquals(Map.of("ok", true, "fileName", "Report_1.pdf", "folder", "Downloads/TelleRio"),
                    media(a, "downloadDocument", Map.of("url", server.url("/doc"), "fileName", "Report 1.pdf")));
            // A body served as octet-stream that is not a PDF is refused.
            assertEquals("Downloaded file is not a valid PDF.", media(a, "downloadDocument", Map.of("url", server.url("/bin"))).get("message"));
        }
        // A file in the inbox media cache is saved to the gallery without any download.
        File clip = new File(a.getCacheDir(), "pm_inbox_media_cache/v1.bin");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), png);
        assertEquals(Map.of("ok", true, "fileName", "clip.mp4", "folder", "Movies/TelleRio"),
                media(a, "saveCachedMediaToGallery", Map.of("filePath", clip.getPath(), "isVideo", true, "fileName", "clip.mp4")));
        // Rows keep insert order, and each ends with is_pending 0, so every save was completed.
        assertEquals(List.of(List.of("cat.png", "image/png", "Pictures/TelleRio", 0), List.of("Report_1.pdf", "application/pdf", "Download/TelleRio", 0),
                List.of("clip.mp4", "video/mp4", "Movies/TelleRio", 0)), store.rows.values().stream()
                .map(v -> List.of(v.get("_display_name"), v.get("mime_type"), v.get("relative_path"), v.get("is_pending"))).toList());
    }

    private static Uri sharedFile(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.writeString(f.toPath(), text);
        return Uri.fromFile(f);
    }

    private static void settle() throws Exception {
        // Waits on an empty task on ShareFiles' executor, then runs what is queued on the main
        // looper.
        ShareFiles.IO_EXECUTOR.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShared(Map content, String text, String type, String... bodies) throws Exception {
        assertEquals(List.of(text, type), List.of(content.get("text"), content.get("mimeType")));
        List<String> copied = new ArrayList<>();
        for (Object path : (List) content.get("files")) {
            // Each shared stream must be a copy inside an incoming_share folder; copies are
            // compared by content, in order.
            assertTrue(path.toString(), path.toString().contains("/incoming_share/"));
            copied.add(Files.readString(new File(path.toString()).toPath()));
        }
        assertEquals(List.of(bodies), copied);
    }

    @Test public void incomingSharesReachDartAtLaunchAndAsNewIntent() throws Exception {
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming_share/old.txt");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // The text " hi " must reach Dart trimmed, as "hi".
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, " hi ")
                .putExtra(Intent.EXTRA_STREAM, sharedFile("a.png", "A"));
        MainActivity a = TestHost.launch(send);
        settle();
        // Handling a share first clears old files from cacheDir/incoming_share.
        assertFalse(stale.exists());
        assertShared((Map) TestHost.call(a, LINK, "getInitialSharedContent", null), "hi", "image/png", "A");
        // The initial share is handed out once; a second call returns null.
        assertNull(TestHost.call(a, LINK, "getInitialSharedContent", null));

        ArrayList<Uri> streams = new ArrayList<>(List.of(sharedFile("b.txt", "B"), sharedFile("c.txt", "C")));
        a.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        settle();
        // The newest call sent to Dart must carry the share from onNewIntent.
        Object[] call = TestHost.dartCalls(a).get(TestHost.dartCalls(a).size() - 1);
        assertEquals(List.of(LINK, "onSharedContent"), List.of(call[0], call[1]));
        // Without EXTRA_TEXT the text arrives as an empty string.
        assertShared((Map) call[2], "", "text/*", "B", "C");
    }

    @Test public void shareTextStartsChooser() {
        MainActivity a = TestHost.launch(null);
        assertEquals(true, TestHost.call(a, LINK, "shareText", Map.of("text", "hello", "chooserTitle", "Send")));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(List.of(Intent.ACTION_CHOOSER, "Send", "hello"),
                List.of(chooser.getAction(), String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)), inner.getStringExtra(Intent.EXTRA_TEXT)));
        // Whitespace-only text starts nothing and returns false.
        assertEquals(false, TestHost.call(a, LINK, "shareText", Map.of("text", "  ")));
    }
}
