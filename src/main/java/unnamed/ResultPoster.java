package unnamed;

import java.util.Map;

/** MainThreadResult as the PDF tasks name it. */
public final class ResultPoster extends MainThreadResult {
    public ResultPoster(ResultSink callback, Map result, int kind) { super(callback, result, kind); }
}
