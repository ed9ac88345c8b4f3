package unnamed;

import java.util.List;

/** Holds a list with the kind its maker gave it (13 for AppHelper.toImmutableWrapper). */
public final class ListHolder {
    public final int kind;
    public final List list;

    public ListHolder(int kind, List list) {
        this.kind = kind;
        this.list = list;
    }
}
