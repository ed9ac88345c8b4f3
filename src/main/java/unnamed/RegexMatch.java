package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** A found match of a Matcher over input, read as its group values. */
public final class RegexMatch {
    private final Matcher matcher;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    /** The whole match, then each group ("" for a group that took no part). */
    public List groupValues() {
        ArrayList values = new ArrayList(this.matcher.groupCount() + 1);
        for (int i = 0; i <= this.matcher.groupCount(); i++) {
            String group = this.matcher.group(i);
            values.add(group == null ? "" : group);
        }
        return values;
    }
}
