/*
 * Routes each Flutter method call to one of MainActivity's static dispatch methods, chosen by the
 * kind fixed at construction. The activity, the call and its result object pass through unchanged.
 */
package unnamed;

import com.tellerio.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method-call handler of MainActivity's channels. The kind picks the channel: 0 app update,
 * 1 secure store, 2 deep link, 3 notifications, 4 media download, 5 PDF viewer.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case returns right after its dispatch, so exactly one dispatcher runs per call. The
        // default branch catches every kind outside 0 to 4, not only 5, so an unexpected kind ends
        // up at the PDF viewer.
        switch (this.kind) {
            case 0:
                MainActivity.dispatchAppUpdateCall(this.activity, call, result);
                return;
            case 1:
                MainActivity.dispatchSecureStoreCall(this.activity, call, result);
                return;
            case 2:
                MainActivity.dispatchDeepLinkCall(this.activity, call, result);
                return;
            case 3:
                MainActivity.dispatchNotificationCall(this.activity, call, result);
                return;
            case 4:
                MainActivity.dispatchMediaDownloadCall(this.activity, call, result);
                return;
            default:
                MainActivity.dispatchPdfViewerCall(this.activity, call, result);
        }
    }
}
