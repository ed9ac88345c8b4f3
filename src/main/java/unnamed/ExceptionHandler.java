package unnamed;

import java.lang.reflect.InvocationTargetException;

/** Handles an exception no coroutine caught. */
public interface ExceptionHandler {
    void handleException(Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
