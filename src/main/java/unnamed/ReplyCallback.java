package unnamed;

import com.tellerio.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Unit;

/**
 * Answers a channel call with a task's result map. The kind picks the MainActivity handler: 0 PDF
 * prepare, 1 PDF page render, 2 PDF save, 3 media download, 4 document download, 5 cached media
 * save.
 */
public final class ReplyCallback implements ResultSink {
    public final MainActivity activity;
    public final MethodChannel.Result reply;
    public final int kind;

    public ReplyCallback(MainActivity activity, MethodChannel.Result reply, int kind) {
        this.activity = activity;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final Unit invoke(Map result) {
        switch (this.kind) {
            case 0:
                return MainActivity.onPdfPrepareResult(this.activity, this.reply, result);
            case 1:
                return MainActivity.onPdfRenderResult(this.activity, this.reply, result);
            case 2:
                return MainActivity.onPdfSaveResult(this.activity, this.reply, result);
            case 3:
                return MainActivity.onMediaDownloadResult(this.activity, this.reply, result);
            case 4:
                return MainActivity.onDocumentDownloadResult(this.activity, this.reply, result);
            default:
                return MainActivity.onMediaSaveResult(this.activity, this.reply, result);
        }
    }
}
