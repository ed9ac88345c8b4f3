package unnamed;

import java.io.File;
import java.util.Comparator;

/** Kind 1 orders files by last-modified time, oldest first, so cache trimming drops the oldest. */
public final class SortComparator implements Comparator<File> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
