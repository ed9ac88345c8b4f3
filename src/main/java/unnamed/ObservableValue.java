package unnamed;

import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A value observers are told about. version counts the values set; each observer is told a value
 * only once, when its last seen version is behind.
 */
public abstract class ObservableValue {
    public int version = -1;
    public Object data;
    /** Each observer with the last version it was told. */
    private final Map<Consumer<Object>, Integer> observers = new LinkedHashMap<>();

    public static void assertMainThread(String methodName) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background thread");
        }
    }

    /** Adds an observer, which is told the current value at once if there is one. */
    public void observeForever(Consumer<Object> observer) {
        assertMainThread("observeForever");
        observers.put(observer, -1);
        dispatchValue(observer);
    }

    /** Tells the given observer, or every observer when it is null, a value it has not seen. */
    public void dispatchValue(Consumer<Object> only) {
        for (Map.Entry<Consumer<Object>, Integer> entry : observers.entrySet()) {
            if ((only == null || entry.getKey() == only) && entry.getValue() < version) {
                entry.setValue(version);
                entry.getKey().accept(data);
            }
        }
    }
}
