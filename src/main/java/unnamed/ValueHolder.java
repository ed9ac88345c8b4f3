package unnamed;

import java.io.Serializable;

/** A mutable slot for one value, shared between a call and the code it defers. */
public final class ValueHolder implements Serializable {
    public Object value;
}
