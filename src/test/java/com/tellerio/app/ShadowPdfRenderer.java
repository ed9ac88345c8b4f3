/*
 * Robolectric shadow for PdfRenderer and its Page. The constructor reads the whole file, rejects
 * one without the %PDF- header and records a width and height for each page object; getPageCount
 * and the page's getWidth and getHeight report these, and render draws nothing. As on the
 * platform, one page may be open at a time: a ShadowPage sets itself as its owner's currentPage
 * when built and clears it on close, and openPage refuses while one is set. Closing the renderer
 * closes its file descriptor, after which getPageCount, openPage and a second close throw.
 */
package com.tellerio.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands for the platform's PDF renderer, which fails under Robolectric: the page count and each page's size
 * (its MediaBox, in points) are read from the file's page objects; pages render blank.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The lookahead keeps "/Type /Pages" from counting as a page, since an "s" follows.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    /**
     * Captures the four corner numbers, so "/MediaBox [0 0 612 792]" gives 612, 792 for the last
     * two.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    /**
     * One width and height pair per page object, in the order the objects appear in the file.
     */
    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;
    private ShadowPage currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        // Positional reads start at offset 0 whatever the descriptor's current offset is; the loop
        // ends when the buffer is full or a read returns no bytes.
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) {
            // read the whole file from its start
        }
        // ISO-8859-1 maps each byte to one char, so the binary parts of the file do not break the
        // text search.
        String text = new String(bytes.array(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // A page without its own MediaBox inherits the one given higher up (the /Pages node); else US Letter.
        Matcher inherited = MEDIA_BOX.matcher(text);
        // The first MediaBox in the file serves as the default, and with none at all a page is 612
        // by 792 points.
        int[] defaultSize = inherited.find() ? size(inherited) : new int[]{612, 792};
        // Splitting on "endobj" gives roughly one chunk per object, so each page's MediaBox is
        // looked up in its own object.
        for (String object : text.split("endobj")) {
            if (PAGE.matcher(object).find()) {
                Matcher box = MEDIA_BOX.matcher(object);
                pageSizes.add(box.find() ? size(box) : defaultSize);
            }
        }
    }

    private static int[] size(Matcher box) {
        double x0 = Double.parseDouble(box.group(1));
        double y0 = Double.parseDouble(box.group(2));
        double x1 = Double.parseDouble(box.group(3));
        double y1 = Double.parseDouble(box.group(4));
        // The absolute difference keeps reversed corners positive, and rounding gives whole
        // points: [0 0 595.3 841.9] becomes 595 by 842.
        return new int[]{(int) Math.round(Math.abs(x1 - x0)), (int) Math.round(Math.abs(y1 - y0))};
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Calls the real Page constructor, which takes the enclosing renderer as its first
        // argument; ShadowPage's constructor runs in its place.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        // The renderer owns its input and closes it.
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Left empty so garbage collection never runs the platform finalizer on a shadowed renderer.
     */
    @Implementation
    protected void finalize() {
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Links to the renderer's shadow to share its page sizes and its open-page slot.
            this.owner = Shadow.extract(renderer);
            this.index = index;
            // Holding the slot makes a second openPage throw until this page is closed.
            owner.currentPage = this;
        }

        @Implementation
        protected int getWidth() {
            return owner.pageSizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return owner.pageSizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Only checks that the page is open; the destination bitmap is left untouched.
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
        }

        @Implementation
        protected void close() {
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
            closed = true;
            // Frees the slot so the renderer can open another page.
            owner.currentPage = null;
        }

        @Implementation
        protected void finalize() {
        }
    }
}
