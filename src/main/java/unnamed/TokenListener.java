package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Kind 16 is the boot receiver's token refresh: a non-blank token from the finished request is
 * stored, and the receiver's work is finished whatever the outcome.
 */
public final class TokenListener implements OnCompleteListener {
    public final int kind;
    public final Supplier finish;
    public final Context context;

    public TokenListener(int kind, Supplier finish, Context context) {
        this.kind = kind;
        this.finish = finish;
        this.context = context;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            default:
                try {
                    String token = task.isSuccessful() ? (String) task.getResult() : null;
                    if (token != null && !StringUtils.isBlank(token)) {
                        FcmTokenStore.storeToken(this.context, token);
                    }
                } catch (Throwable ignored) {
                } finally {
                    this.finish.invoke();
                }
        }
    }
}
