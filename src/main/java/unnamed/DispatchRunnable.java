package unnamed;

import java.io.File;

/**
 * Runs on the render thread (PdfCacheUtils.cleanupExecutor). Kind 18 closes the cached PDF
 * renderer: whichever is open for a null path, otherwise only the one open on that path.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final String path;

    public DispatchRunnable(int kind, String path) {
        this.kind = kind;
        this.path = path;
    }

    @Override
    public final void run() {
        // The renderer is keyed by absolute path, as openRenderer records it.
        if (this.path == null || EqualityUtils.equal(PdfCacheUtils.cachedPath, new File(this.path).getAbsolutePath()))
            PdfCacheUtils.closeRenderer();
    }
}
