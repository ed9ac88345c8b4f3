package unnamed;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;

import java.util.Map;

/**
 * Opens a downloaded PDF on the render thread (PdfCacheUtils.cleanupExecutor), where the renderer
 * stays cached for the page renders, and replies on the main handler with "ok", "filePath",
 * "fileSize" and "pageCount", or "ok" false and a "message".
 */
public final class PdfOpenTask implements Runnable {
    public final Context context;
    public final String filePath;
    public final long fileSize;
    public final ResultSink callback;
    public final int kind;

    public PdfOpenTask(Context context, String filePath, long fileSize, ResultSink callback, int kind) {
        this.context = context;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Map result;
        try {
            PdfRenderer renderer = PdfCacheUtils.openRenderer(this.context, this.filePath);
            result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.TRUE), new FileTypeEntry("filePath", this.filePath),
                    new FileTypeEntry("fileSize", Long.valueOf(this.fileSize)), new FileTypeEntry("pageCount", Integer.valueOf(renderer.getPageCount())));
        } catch (Throwable t) {
            result = MapUtils.mapOf(new FileTypeEntry("ok", Boolean.FALSE),
                    new FileTypeEntry("message", t.getMessage() != null ? t.getMessage() : "Failed to open PDF."));
        }
        PdfCacheUtils.mainHandler.post(new ResultPoster(this.callback, result, 0));
    }
}
