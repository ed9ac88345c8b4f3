package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class PdfPageRenderTask implements Runnable {

	public final Context context;

	public final String path;

	public final int pageIndex;

	public final int targetWidth;

	public final ResultSink resultSink;

	public PdfPageRenderTask(Context context, String path, int pageIndex, int targetWidth, ResultSink resultSink) {
		this.context = context;
		this.path = path;
		this.pageIndex = pageIndex;
		this.targetWidth = targetWidth;
		this.resultSink = resultSink;
	}

	@Override
	public final void run() {
		Map map;
		String path = this.path;
		Context context = this.context;
		int requestedWidth = this.targetWidth;
		ExecutorService executor = PdfCacheUtils.cleanupExecutor;
		try {
			PdfRenderer pdfRenderer = PdfCacheUtils.openRenderer(context, path);
			int index = this.pageIndex;
			// An out-of-range index is reported as ok=false instead of being thrown.
			if (index < 0 || index >= pdfRenderer.getPageCount()) {
				map = Maps.mapOf(new Pair("ok", Boolean.FALSE), new Pair("message", "Invalid page index."));
			} else {
				PdfRenderer.Page openPage = pdfRenderer.openPage(index);
				Bitmap bitmap = null;
				try {
					// The width is kept within 480..2600; for example, a requested 100 becomes
					// 480.
					int width = Hashing.clamp(requestedWidth, 480, 2600);
					float pageWidth = openPage.getWidth();
					// Height over width; a page with zero width falls back to a ratio of 1.414.
					float aspectRatio = pageWidth > 0.0f ? openPage.getHeight() / pageWidth : 1.414f;
					// Example: width 1000 at ratio 1.414 gives 1414, which is then clamped to
					// 200..4800.
					int height = Hashing.clamp((int) (width * aspectRatio), 200, 4800);
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					// Fills the bitmap with opaque white (-1 is 0xFFFFFFFF) so transparent page
					// areas get a defined colour in the JPEG, which has no alpha.
					new Canvas(bitmap).drawColor(-1);
					// Mode 1 is PdfRenderer's render-for-display mode.
					openPage.render(bitmap, null, null, 1);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 92, byteArrayOutputStream);
					map = Maps.mapOf(new Pair("ok", Boolean.TRUE), new Pair("bytes", byteArrayOutputStream.toByteArray()), new Pair("width", width), new Pair("height", height));
				} catch (Throwable th) {
					try {
						openPage.close();
					} catch (Throwable unused) {
					}
					if (bitmap != null) {
						try {
							bitmap.recycle();
						} catch (Throwable unused) {
						}
					}
					throw th;
				}
				try {
					openPage.close();
				} catch (Throwable unused) {
				}
				try {
					bitmap.recycle();
				} catch (Throwable unused) {
				}
			}
		} catch (Throwable th2) {
			// Any failure, including opening the renderer, becomes ok=false with its message or a
			// default text.
			map = Maps.mapOf(new Pair("ok", Boolean.FALSE), new Pair("message", th2.getMessage() != null ? th2.getMessage() : "Failed to render PDF page."));
		}
		// Success and failure results are both delivered on the main handler.
		PdfCacheUtils.mainHandler.post(new ResultMessage(23, this.resultSink, map));
	}
}
