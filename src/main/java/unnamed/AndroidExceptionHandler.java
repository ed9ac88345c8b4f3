/*
 * Passes an exception to the platform's uncaught-exception pre-handler, which it finds by
 * reflection on Thread, and registers itself as a context element under HandlerKey.KEY. The lookup
 * runs once, and its Method or null is cached in a volatile field for later calls.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class AndroidExceptionHandler extends ContextElement implements ExceptionHandler {
    /**
     * Holds this object until the lookup has run, then the found Method or null; null means later
     * calls skip the lookup.
     */
    private volatile Object _preHandler = this;

    @Override // unnamed.ExceptionHandler
    public final void handleException(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int i = Build.VERSION.SDK_INT;
        // the pre-handler is only looked up on API 26 and 27
        if (26 <= i && i < 28) {
            Object cached = this._preHandler;
            Method method = null;
            if (cached == this) {
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // A method that is not both public and static is treated as absent, because it
                    // is invoked below with a null receiver.
                    method = (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) ? null : declaredMethod;
                } catch (Throwable ignored) {
                }
                this._preHandler = method;
            } else {
                method = (Method) cached;
            }
            Object preHandler = method != null ? method.invoke(null, new Object[0]) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    public AndroidExceptionHandler() {
        super(HandlerKey.KEY);
    }
}
