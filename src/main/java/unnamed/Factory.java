/*
 * Creates RecyclableBase instances, choosing the product by the kind fixed at construction: kind 0
 * yields a FlaggedRecyclable built with true, kind 1 a RecyclableHolder, and any other kind a
 * reflective no-argument instantiation of the requested class.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

public class Factory implements InstanceFactory {
    public static Factory instance;
    /**
     * Selects which product createInstance builds, and cannot change once set.
     */
    public final int kind;

    public Factory(int kind) {
        this.kind = kind;
    }

    @Override // unnamed.InstanceFactory
    public RecyclableBase createInstance(Class cls) {
        int i = this.kind;
        if (i == 0) {
            return new FlaggedRecyclable(true);
        }
        // Any kind other than 0 and 1, such as 2 or -1, goes to reflection; cls is read only on
        // this path.
        if (i != 1) {
            RecyclableBase recyclableBase = null;
            try {
                Object newInstance = cls.getDeclaredConstructor(null).newInstance(null);
                recyclableBase = (RecyclableBase) newInstance;
            } catch (NoSuchMethodException e) {
                Logger.reportError("Cannot create an instance of ", cls, e);
            } catch (InstantiationException e) {
                Logger.reportError("Cannot create an instance of ", cls, e);
            } catch (IllegalAccessException e) {
                Logger.reportError("Cannot create an instance of ", cls, e);
            } catch (InvocationTargetException e) {
                // Constructor failures propagate as the InvocationTargetException itself, not
                // wrapped.
                throw rethrow(e);
            }
            // reportError throws for the three failures above, so this is the new instance.
            return recyclableBase;
        }
        return new RecyclableHolder();
    }

    // Propagates a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
