package unnamed;

import android.content.Context;

import com.tellerio.app.InboxAlarmReceiver;
import com.tellerio.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Kind 12 runs the receiver's boot work, kind 14 replies that the caches are cleared, kind 23
 * hands a result map to its sink. The two fields hold different types per kind.
 */
public final class ResultMessage implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ResultMessage(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12:
                InboxAlarmReceiver.deliverInbox((Context) this.first, (ReceiverTask) this.second);
                return;
            case 14:
                MainActivity.onUserCachesCleared((MainActivity) this.first, (MethodChannel.Result) this.second);
                return;
            default:
                ((ResultSink) this.first).invoke((Map) this.second);
        }
    }
}
