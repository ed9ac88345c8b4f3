package unnamed;

import com.tellerio.app.MainActivity;

import java.util.Map;

import kotlin.Unit;

/**
 * Answers a download that waited for the storage permission. The kind picks the MainActivity
 * handler: 0 cached PDF save, 1 cached media save, 2 document download, 3 media download.
 */
public final class PendingDownloadReply implements ResultSink {
    public final MainActivity activity;
    public final PendingDownload download;
    public final int kind;

    public PendingDownloadReply(MainActivity activity, PendingDownload download, int kind) {
        this.activity = activity;
        this.download = download;
        this.kind = kind;
    }

    @Override
    public final Unit invoke(Map result) {
        switch (this.kind) {
            case 0:
                return MainActivity.onPendingPdfSaveResult(this.activity, this.download, result);
            case 1:
                return MainActivity.onPendingMediaSaveResult(this.activity, this.download, result);
            case 2:
                return MainActivity.onPendingDocumentDownloadResult(this.activity, this.download, result);
            default:
                return MainActivity.onPendingMediaDownloadResult(this.activity, this.download, result);
        }
    }
}
