/*
 * Checks how download file names are chosen. A name comes from a Content-Disposition style header
 * or from a dotted last path segment of the URL. The extension is then set from the MIME type.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file-name rules of the download code, which rest on the text helpers of StringUtils. */
@RunWith(RobolectricTestRunner.class)
public class FileNameRulesTest {
    @Test
    public void downloadNameComesFromHeaderOrDottedPathSegment() {
        // The FILENAME parameter matches without regard to case and loses its quotes, and a last
        // segment with no dot gives no name.
        assertEquals("a b.mp4", MediaDownloadUtils.resolveFileName("https://h.example/x/photo", " ",
                "attachment; FILENAME=\"a b.mp4\"; size=3"));
        assertEquals("v.mp4", MediaDownloadUtils.resolveFileName("https://h.example/dl/v.mp4", null, null));
        assertEquals("", MediaDownloadUtils.resolveFileName("https://h.example/dl/video", null, null));
    }

    @Test
    public void extensionFollowsMimeAndNamesAreCleaned() {
        // An empty MIME type is inferred from the extension, which is lowercased. A given MIME
        // type replaces the extension, and directory parts split by / or \ are dropped.
        Pair jpg = MediaDownloadUtils.resolveFileInfo("a.JPG", "", false);
        assertEquals("a.jpg", jpg.first);
        assertEquals("image/jpeg", jpg.second);
        Pair clip = MediaDownloadUtils.resolveFileInfo("x/y\\clip.mov", "video/mp4", true);
        assertEquals("clip.mp4", clip.first);
        assertEquals("video/mp4", clip.second);
        assertEquals("x.Pdf.pdf", PdfCacheUtils.sanitizeFileName(" x.Pdf "));
    }
}
