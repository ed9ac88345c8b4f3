package unnamed;

/** Creates instances of a RecyclableBase class. */
public interface InstanceFactory {
    RecyclableBase createInstance(Class cls);
}
