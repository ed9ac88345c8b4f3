/*
 * Renders one page of a PDF to a JPEG on whichever thread runs the task, then posts a result map
 * to the main handler. The map holds ok true with bytes, width and height, or ok false with a
 * message. Every failure, including a bad page index, ends in that second form rather than
 * escaping run.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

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
		try {
			PdfRenderer pdfRenderer = PdfCacheUtils.openRenderer(this.context, this.path);
			int index = this.pageIndex;
			if (index < 0 || index >= pdfRenderer.getPageCount()) {
				map = Maps.mapOf(new Pair("ok", Boolean.FALSE), new Pair("message", "Invalid page index."));
			} else {
				PdfRenderer.Page page = pdfRenderer.openPage(index);
				Bitmap bitmap = null;
				try {
					// Width stays within 480 to 2600, and height follows the page's aspect ratio
					// within 200 to 4800. For example, a target of 300 on a 612 by 792 page gives
					// 480 by 621.
					int width = Hashing.clamp(this.targetWidth, 480, 2600);
					float pageWidth = page.getWidth();
					// A page with no positive width falls back to a 1.414 ratio.
					float aspectRatio = pageWidth > 0.0f ? page.getHeight() / pageWidth : 1.414f;
					int height = Hashing.clamp((int) (width * aspectRatio), 200, 4800);
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					// Fills the bitmap with opaque white so transparent page areas get a defined
					// colour in the JPEG, which has no alpha.
					new Canvas(bitmap).drawColor(Color.WHITE);
					// Passing null for both clip and transform scales the page to fill the whole
					// bitmap.
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 92, byteArrayOutputStream);
					map = Maps.mapOf(new Pair("ok", Boolean.TRUE), new Pair("bytes", byteArrayOutputStream.toByteArray()), new Pair("width", width), new Pair("height", height));
				} catch (Throwable error) {
					try {
						page.close();
					} catch (Throwable ignored) {
					}
					if (bitmap != null) {
						try {
							bitmap.recycle();
						} catch (Throwable ignored) {
						}
					}
					throw error;
				}
				try {
					page.close();
				} catch (Throwable ignored) {
				}
				try {
					bitmap.recycle();
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable error) {
			map = Maps.mapOf(new Pair("ok", Boolean.FALSE), new Pair("message", error.getMessage() != null ? error.getMessage() : "Failed to render PDF page."));
		}
		PdfCacheUtils.mainHandler.post(new ResultMessage(23, this.resultSink, map));
	}
}
