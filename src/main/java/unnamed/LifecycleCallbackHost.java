/*
 * Contract for an object that keeps LifecycleCallback instances under string keys, exposes its
 * Activity and can start another activity for a result.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleCallbackHost {
    public abstract LifecycleCallback getCallback(Class lifecycleCallbackClass, String key);

    public abstract Activity getActivity();

    public abstract void startActivityForResult(Intent intent, int requestCode);

    public abstract void putCallback(String key, LifecycleCallback lifecycleCallback);
}
