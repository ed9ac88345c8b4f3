/*
 * Hands a finished Task, with the stored activity and channel reply, to
 * MainActivity.onFcmTokenTask once the task completes.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tellerio.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 14 replies getFcmToken from the finished token request.
 */
public final class TaskCompleteListener implements OnCompleteListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Passed on unchanged with the Task; this listener never answers it itself.
     */
    public final MethodChannel.Result reply;

    public TaskCompleteListener(int kind, MainActivity activity, MethodChannel.Result reply) {
        this.kind = kind;
        this.activity = activity;
        this.reply = reply;
    }

    @Override
    public final void onComplete(Task task) {
        // The kind is not read here: every value, 14 included, reaches onFcmTokenTask.
        switch (this.kind) {
            default:
                MainActivity.onFcmTokenTask(this.activity, this.reply, task);
        }
    }
}
