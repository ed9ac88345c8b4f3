package unnamed;

import kotlinx.coroutines.Job;

/** The context key under which a coroutine's Job is found. */
public final class JobKey {
    public static final Job.Key KEY = Job.Key;

    private JobKey() {
    }
}
